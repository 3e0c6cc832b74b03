/*
 * Wraps a dialog layout whose root is a ScrollView. inflate builds the tree, bind finds one
 * checkbox, four TextInputEditText fields and two TextInputLayout containers inside it, and the
 * private constructor stores them. A binding is created only when all seven lookups succeed.
 * Otherwise the first absent id in lookup order is named in a NullPointerException.
 */
package com.melrevio.entregador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrevio.entregador.R;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class DialogIfoodRouteBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCheckBox checkPickedUp;

  @NonNull
  public final TextInputEditText etAddress;

  @NonNull
  public final TextInputEditText etCustomer;

  @NonNull
  public final TextInputEditText etPayment;

  @NonNull
  public final TextInputEditText etReference;

  @NonNull
  public final TextInputLayout tilAddress;

  @NonNull
  public final TextInputLayout tilReference;

  private DialogIfoodRouteBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCheckBox checkPickedUp, @NonNull TextInputEditText etAddress,
      @NonNull TextInputEditText etCustomer, @NonNull TextInputEditText etPayment,
      @NonNull TextInputEditText etReference, @NonNull TextInputLayout tilAddress,
      @NonNull TextInputLayout tilReference) {
    this.rootView = rootView;
    this.checkPickedUp = checkPickedUp;
    this.etAddress = etAddress;
    this.etCustomer = etCustomer;
    this.etPayment = etPayment;
    this.etReference = etReference;
    this.tilAddress = tilAddress;
    this.tilReference = tilReference;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogIfoodRouteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogIfoodRouteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the layout root itself is returned. The parent, when given, only
    // supplies layout params for it.
    View root = inflater.inflate(R.layout.dialog_ifood_route, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogIfoodRouteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // The lookup order decides which id is reported. If etPayment and tilAddress are both missing,
    // etPayment is named, because it is checked first.
    missingId: {
      id = R.id.checkPickedUp;
      MaterialCheckBox checkPickedUp = ViewBindings.findChildViewById(rootView, id);
      if (checkPickedUp == null) {
        break missingId;
      }

      id = R.id.etAddress;
      TextInputEditText etAddress = ViewBindings.findChildViewById(rootView, id);
      if (etAddress == null) {
        break missingId;
      }

      id = R.id.etCustomer;
      TextInputEditText etCustomer = ViewBindings.findChildViewById(rootView, id);
      if (etCustomer == null) {
        break missingId;
      }

      id = R.id.etPayment;
      TextInputEditText etPayment = ViewBindings.findChildViewById(rootView, id);
      if (etPayment == null) {
        break missingId;
      }

      id = R.id.etReference;
      TextInputEditText etReference = ViewBindings.findChildViewById(rootView, id);
      if (etReference == null) {
        break missingId;
      }

      id = R.id.tilAddress;
      TextInputLayout tilAddress = ViewBindings.findChildViewById(rootView, id);
      if (tilAddress == null) {
        break missingId;
      }

      id = R.id.tilReference;
      TextInputLayout tilReference = ViewBindings.findChildViewById(rootView, id);
      if (tilReference == null) {
        break missingId;
      }

      // The cast to ScrollView throws ClassCastException if the layout root has another type,
      // after all seven views were found.
      return new DialogIfoodRouteBinding((ScrollView) rootView, checkPickedUp, etAddress,
          etCustomer, etPayment, etReference, tilAddress, tilReference);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // getResourceName turns the numeric id into its package:type/entry name for the message. An id
    // unknown to the resources throws Resources.NotFoundException instead.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
