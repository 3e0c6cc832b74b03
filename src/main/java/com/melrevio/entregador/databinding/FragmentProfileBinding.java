/*
 * Binds this layout's views to typed fields that are never null. Callers either inflate the layout
 * or pass an existing root to bind. bind looks up each of the ten child ids in a fixed order and
 * throws at the first absent one, naming it. The constructor runs only after all ten are found.
 */
package com.melrevio.entregador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrevio.entregador.R;
import com.google.android.material.button.MaterialButton;

/**
 * Binding for R.layout.fragment_profile: a ScrollView root with the driver's data, the totals and the
 * logout button, all required.
 */
public final class FragmentProfileBinding implements ViewBinding {
  /**
   * A ScrollView allows one direct child, so every field below is found inside that child's
   * subtree.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogout;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvDriverName;

  @NonNull
  public final TextView tvDriverPhone;

  @NonNull
  public final TextView tvDriverVehicle;

  @NonNull
  public final TextView tvProofMode;

  @NonNull
  public final TextView tvStore;

  @NonNull
  public final TextView tvTotalDays;

  @NonNull
  public final TextView tvTotalDeliveries;

  @NonNull
  public final TextView tvTotalEarnings;

  /**
   * Private and used only by bind. Nine TextView parameters sit side by side, so swapping two in
   * the call compiles and wires the wrong text to a field.
   */
  private FragmentProfileBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogout,
      @NonNull TextView tvAppVersion, @NonNull TextView tvDriverName,
      @NonNull TextView tvDriverPhone, @NonNull TextView tvDriverVehicle,
      @NonNull TextView tvProofMode, @NonNull TextView tvStore, @NonNull TextView tvTotalDays,
      @NonNull TextView tvTotalDeliveries, @NonNull TextView tvTotalEarnings) {
    this.rootView = rootView;
    this.btnLogout = btnLogout;
    this.tvAppVersion = tvAppVersion;
    this.tvDriverName = tvDriverName;
    this.tvDriverPhone = tvDriverPhone;
    this.tvDriverVehicle = tvDriverVehicle;
    this.tvProofMode = tvProofMode;
    this.tvStore = tvStore;
    this.tvTotalDays = tvTotalDays;
    this.tvTotalDeliveries = tvTotalDeliveries;
    this.tvTotalEarnings = tvTotalEarnings;
  }

  /**
   * Returns the ScrollView type itself, sparing callers a cast from View.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Null parent, so the root's layout_ attributes are not turned into LayoutParams.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A parent supplies LayoutParams for the root even when attachToParent is false; the caller then
   * adds the view.
   */
  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    // Attached before bind runs; if a child is missing, the view is already in parent when the
    // exception is thrown.
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each failing check breaks to the code after this block, bypassing the return, with id naming
    // the view not found.
    missingId: {
      id = R.id.btnLogout;
      // findChildViewById never matches the root and returns null for a root that is not a
      // ViewGroup, so such a root fails here and the message names btnLogout.
      MaterialButton btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.tvAppVersion;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tvDriverName;
      // The variable's type drives the generic cast, so a view that is not a TextView under this
      // id throws ClassCastException rather than breaking out.
      TextView tvDriverName = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverName == null) {
        break missingId;
      }

      id = R.id.tvDriverPhone;
      TextView tvDriverPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverPhone == null) {
        break missingId;
      }

      id = R.id.tvDriverVehicle;
      TextView tvDriverVehicle = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverVehicle == null) {
        break missingId;
      }

      id = R.id.tvProofMode;
      TextView tvProofMode = ViewBindings.findChildViewById(rootView, id);
      if (tvProofMode == null) {
        break missingId;
      }

      id = R.id.tvStore;
      TextView tvStore = ViewBindings.findChildViewById(rootView, id);
      if (tvStore == null) {
        break missingId;
      }

      id = R.id.tvTotalDays;
      TextView tvTotalDays = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalDays == null) {
        break missingId;
      }

      id = R.id.tvTotalDeliveries;
      TextView tvTotalDeliveries = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalDeliveries == null) {
        break missingId;
      }

      // Final check; with both tvStore and tvTotalEarnings missing, the message would name
      // tvStore, which is checked earlier.
      id = R.id.tvTotalEarnings;
      TextView tvTotalEarnings = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalEarnings == null) {
        break missingId;
      }

      // The cast runs only after every child is found. A root of another class throws
      // ClassCastException here instead of the missing-view message.
      return new FragmentProfileBinding((ScrollView) rootView, btnLogout, tvAppVersion,
          tvDriverName, tvDriverPhone, tvDriverVehicle, tvProofMode, tvStore, tvTotalDays,
          tvTotalDeliveries, tvTotalEarnings);
    }
    // getResourceName gives package:type/entry, for example a name ending in :id/tvStore.
    String missingId = rootView.getResources().getResourceName(id);
    // The throw replaces a null return, so callers never see a binding with missing views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
