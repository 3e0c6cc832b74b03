package com.melrevio.entregador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrevio.entregador.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for R.layout.item_available_order: one row of the available orders list, a LinearLayout
 * root with its texts and the accept button, all required.
 */
public final class ItemAvailableOrderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnAccept;

  @NonNull
  public final TextView tvAddress;

  @NonNull
  public final TextView tvCustomerName;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvEarning;

  @NonNull
  public final TextView tvOrderNumber;

  @NonNull
  public final TextView tvTotal;

  private ItemAvailableOrderBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnAccept, @NonNull TextView tvAddress,
      @NonNull TextView tvCustomerName, @NonNull TextView tvDistance, @NonNull TextView tvEarning,
      @NonNull TextView tvOrderNumber, @NonNull TextView tvTotal) {
    this.rootView = rootView;
    this.btnAccept = btnAccept;
    this.tvAddress = tvAddress;
    this.tvCustomerName = tvCustomerName;
    this.tvDistance = tvDistance;
    this.tvEarning = tvEarning;
    this.tvOrderNumber = tvOrderNumber;
    this.tvTotal = tvTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAvailableOrderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAvailableOrderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.item_available_order, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAvailableOrderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnAccept;
      MaterialButton btnAccept = ViewBindings.findChildViewById(rootView, id);
      if (btnAccept == null) {
        break missingId;
      }

      id = R.id.tvAddress;
      TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress == null) {
        break missingId;
      }

      id = R.id.tvCustomerName;
      TextView tvCustomerName = ViewBindings.findChildViewById(rootView, id);
      if (tvCustomerName == null) {
        break missingId;
      }

      id = R.id.tvDistance;
      TextView tvDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvDistance == null) {
        break missingId;
      }

      id = R.id.tvEarning;
      TextView tvEarning = ViewBindings.findChildViewById(rootView, id);
      if (tvEarning == null) {
        break missingId;
      }

      id = R.id.tvOrderNumber;
      TextView tvOrderNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderNumber == null) {
        break missingId;
      }

      id = R.id.tvTotal;
      TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvTotal == null) {
        break missingId;
      }

      // The cast runs only after every child is found. A root of another class throws
      // ClassCastException here instead of the missing-view message.
      return new ItemAvailableOrderBinding((LinearLayout) rootView, btnAccept, tvAddress,
          tvCustomerName, tvDistance, tvEarning, tvOrderNumber, tvTotal);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
