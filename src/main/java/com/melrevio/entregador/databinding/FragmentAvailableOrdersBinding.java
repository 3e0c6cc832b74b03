/*
 * Wraps the fragment_available_orders layout under a FrameLayout root, exposing a progress bar, a
 * RecyclerView, a SwipeRefreshLayout and two text views. inflate builds the tree and hands it to
 * bind. bind looks up the five views in declaration order and stops at the first absent id,
 * throwing a NullPointerException that names it by resource name. Only when all five are found
 * does the private constructor store them, so no field of a returned binding is null.
 */
package com.melrevio.entregador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrevio.entregador.R;

public final class FragmentAvailableOrdersBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvError;

  private FragmentAvailableOrdersBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView recyclerView,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull TextView tvEmpty,
      @NonNull TextView tvError) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.tvEmpty = tvEmpty;
    this.tvError = tvError;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAvailableOrdersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAvailableOrdersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches to the parent. The parent, when given, only provides layout params
    // for the returned root.
    View root = inflater.inflate(R.layout.fragment_available_orders, parent, false);
    if (attachToParent) {
      // attachToParent true requires a non-null parent, or this call throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAvailableOrdersBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The views are checked in this order: progressBar, recyclerView, swipeRefresh, tvEmpty,
    // tvError. With only tvEmpty and tvError missing, tvEmpty is the id reported.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout. Any other root type throws
      // ClassCastException here.
      return new FragmentAvailableOrdersBinding((FrameLayout) rootView, progressBar, recyclerView,
          swipeRefresh, tvEmpty, tvError);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the full resource name of the missing id, in package:type/entry form.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
