/*
 * Gives callers typed, non-null handles on this layout's views. inflate builds the view tree and
 * hands its root to bind, which checks each child id in alphabetical order and throws on the first
 * one absent, naming it. Only when all are present does bind call the private constructor. The
 * fields are final, so the binding keeps pointing at the views found at bind time.
 */
package com.melrevio.entregador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrevio.entregador.R;

/**
 * Binding for R.layout.activity_earnings_day_detail: a LinearLayout root with the day's totals, the
 * optional rows and the orders list, all required.
 */
public final class ActivityEarningsDayDetailBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * A RecyclerView shows nothing until a LayoutManager and an adapter are set on it.
   */
  @NonNull
  public final RecyclerView recyclerView;

  /**
   * The row is held as its LinearLayout, so visibility can be set on the whole row at once.
   */
  @NonNull
  public final LinearLayout rowAdjustments;

  @NonNull
  public final LinearLayout rowCash;

  @NonNull
  public final LinearLayout rowDaily;

  @NonNull
  public final TextView tvAdjustments;

  @NonNull
  public final TextView tvCash;

  @NonNull
  public final TextView tvDaily;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDeliveriesCount;

  @NonNull
  public final TextView tvEmptyOrders;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvFees;

  @NonNull
  public final TextView tvTotalEarnings;

  /**
   * Called only from bind, with arguments in the same alphabetical order as the lookups; the rows
   * and the TextViews are runs of same-type parameters, so an argument swap still compiles.
   */
  private ActivityEarningsDayDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerView, @NonNull LinearLayout rowAdjustments,
      @NonNull LinearLayout rowCash, @NonNull LinearLayout rowDaily,
      @NonNull TextView tvAdjustments, @NonNull TextView tvCash, @NonNull TextView tvDaily,
      @NonNull TextView tvDate, @NonNull TextView tvDeliveriesCount,
      @NonNull TextView tvEmptyOrders, @NonNull TextView tvError, @NonNull TextView tvFees,
      @NonNull TextView tvTotalEarnings) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.progressBar = progressBar;
    this.recyclerView = recyclerView;
    this.rowAdjustments = rowAdjustments;
    this.rowCash = rowCash;
    this.rowDaily = rowDaily;
    this.tvAdjustments = tvAdjustments;
    this.tvCash = tvCash;
    this.tvDaily = tvDaily;
    this.tvDate = tvDate;
    this.tvDeliveriesCount = tvDeliveriesCount;
    this.tvEmptyOrders = tvEmptyOrders;
    this.tvError = tvError;
    this.tvFees = tvFees;
    this.tvTotalEarnings = tvTotalEarnings;
  }

  /**
   * Returns the concrete LinearLayout rather than the View the interface declares.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the root's layout_width and layout_height are not applied, because
   * LayoutInflater has no parent to make LayoutParams from.
   */
  @NonNull
  public static ActivityEarningsDayDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When parent is given but attachToParent is false, the caller must add getRoot itself; the
   * inflater has still built its LayoutParams from parent.
   */
  @NonNull
  public static ActivityEarningsDayDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.activity_earnings_day_detail, parent, false);
    // Attaching happens before bind, so a missing child throws after the view is already in
    // parent.
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEarningsDayDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each failed lookup breaks out here, skipping the return and reaching the throw with id
    // unchanged.
    missingId: {
      id = R.id.btnBack;
      // Only descendants of the root are searched; a root that is not a ViewGroup makes this
      // lookup fail first, and the message names btnBack.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      // A view of another class under this id throws ClassCastException on this assignment, since
      // the generic result type comes from the variable.
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.rowAdjustments;
      LinearLayout rowAdjustments = ViewBindings.findChildViewById(rootView, id);
      if (rowAdjustments == null) {
        break missingId;
      }

      id = R.id.rowCash;
      LinearLayout rowCash = ViewBindings.findChildViewById(rootView, id);
      if (rowCash == null) {
        break missingId;
      }

      id = R.id.rowDaily;
      LinearLayout rowDaily = ViewBindings.findChildViewById(rootView, id);
      if (rowDaily == null) {
        break missingId;
      }

      id = R.id.tvAdjustments;
      TextView tvAdjustments = ViewBindings.findChildViewById(rootView, id);
      if (tvAdjustments == null) {
        break missingId;
      }

      id = R.id.tvCash;
      TextView tvCash = ViewBindings.findChildViewById(rootView, id);
      if (tvCash == null) {
        break missingId;
      }

      id = R.id.tvDaily;
      TextView tvDaily = ViewBindings.findChildViewById(rootView, id);
      if (tvDaily == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvDeliveriesCount;
      TextView tvDeliveriesCount = ViewBindings.findChildViewById(rootView, id);
      if (tvDeliveriesCount == null) {
        break missingId;
      }

      // If tvEmptyOrders and tvFees were both missing, the message would name tvEmptyOrders, since
      // only the first failure is reported.
      id = R.id.tvEmptyOrders;
      TextView tvEmptyOrders = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyOrders == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvFees;
      TextView tvFees = ViewBindings.findChildViewById(rootView, id);
      if (tvFees == null) {
        break missingId;
      }

      id = R.id.tvTotalEarnings;
      TextView tvTotalEarnings = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalEarnings == null) {
        break missingId;
      }

      // The cast runs only after every child is found. A root of another class throws
      // ClassCastException here instead of the missing-view message.
      return new ActivityEarningsDayDetailBinding((LinearLayout) rootView, btnBack, progressBar,
          recyclerView, rowAdjustments, rowCash, rowDaily, tvAdjustments, tvCash, tvDaily, tvDate,
          tvDeliveriesCount, tvEmptyOrders, tvError, tvFees, tvTotalEarnings);
    }
    // Resources.getResourceName yields package:type/entry, for example a name ending in :id/tvDate
    // for a missing tvDate.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception replaces a null return, so a caller can never get a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
