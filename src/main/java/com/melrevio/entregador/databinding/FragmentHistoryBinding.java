/*
 * Maps the history layout's views to typed, non-null fields. inflate builds the tree and hands its
 * root to bind, which resolves the seven child ids in order and throws on the first one missing.
 * The private constructor runs only after all seven are found, so the fields are final and never
 * null.
 */
package com.melrevio.entregador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrevio.entregador.R;

/**
 * Binding for R.layout.fragment_history: a LinearLayout root with the week and month totals and the
 * list of days, all required.
 */
public final class FragmentHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Needs a LayoutManager and an adapter before any row appears.
   */
  @NonNull
  public final RecyclerView recyclerView;

  /**
   * SwipeRefreshLayout shows its own pull indicator, separate from progressBar.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvMonthEarnings;

  @NonNull
  public final TextView tvWeekEarnings;

  /**
   * Only bind calls this; the four TextView parameters are adjacent, so a swapped pair would
   * compile.
   */
  private FragmentHistoryBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tvEmpty, @NonNull TextView tvError, @NonNull TextView tvMonthEarnings,
      @NonNull TextView tvWeekEarnings) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
    this.tvEmpty = tvEmpty;
    this.tvError = tvError;
    this.tvMonthEarnings = tvMonthEarnings;
    this.tvWeekEarnings = tvWeekEarnings;
  }

  /**
   * Narrows the interface's View return type to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_width and layout_height go unused.
   */
  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With a parent but attachToParent false, the inflater still derives LayoutParams from parent,
   * and adding the view is left to the caller.
   */
  @NonNull
  public static FragmentHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.fragment_history, parent, false);
    // The view is attached before bind, so it stays in parent if bind throws.
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHistoryBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Every failed lookup breaks to the throw below, with id holding that lookup's id.
    missingId: {
      id = R.id.progressBar;
      // Searches below the root only; with a root that is not a ViewGroup, this first lookup fails
      // and the message names progressBar.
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

      id = R.id.tvMonthEarnings;
      // A class mismatch under this id throws ClassCastException at the assignment, since the
      // variable fixes the expected type.
      TextView tvMonthEarnings = ViewBindings.findChildViewById(rootView, id);
      if (tvMonthEarnings == null) {
        break missingId;
      }

      id = R.id.tvWeekEarnings;
      TextView tvWeekEarnings = ViewBindings.findChildViewById(rootView, id);
      if (tvWeekEarnings == null) {
        break missingId;
      }

      // The cast runs only after every child is found. A root of another class throws
      // ClassCastException here instead of the missing-view message.
      return new FragmentHistoryBinding((LinearLayout) rootView, progressBar, recyclerView,
          swipeRefresh, tvEmpty, tvError, tvMonthEarnings, tvWeekEarnings);
    }
    // Turns the int id into a package:type/entry string, such as a name ending in :id/tvEmpty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
