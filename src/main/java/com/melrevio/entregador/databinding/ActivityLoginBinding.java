/*
 * Holds typed, non-null references to the login layout's views, so callers need no lookups or
 * casts. inflate creates the tree and passes its root to bind, which searches for each id in turn
 * and throws on the first one that is absent, naming it in the message. Only when every lookup
 * succeeds is the private constructor called, so the fields are never null and never reassigned.
 */
package com.melrevio.entregador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrevio.entregador.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Binding for R.layout.activity_login: a ScrollView root with the mode toggle, the phone, code and PIN
 * inputs and their buttons, all required.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLoginPin;

  @NonNull
  public final MaterialButton btnSendOtp;

  @NonNull
  public final MaterialButton btnVerifyOtp;

  /**
   * TextInputEditText is an EditText, so getText returns an Editable that reflects what the user
   * typed.
   */
  @NonNull
  public final TextInputEditText etOtp;

  @NonNull
  public final TextInputEditText etPhone;

  @NonNull
  public final TextInputEditText etPin;

  /**
   * MaterialButtonToggleGroup tracks which of its buttons are checked, by view id.
   */
  @NonNull
  public final MaterialButtonToggleGroup loginModeGroup;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * TextInputLayout carries the hint and error display; the text itself lives in the EditText it
   * wraps.
   */
  @NonNull
  public final TextInputLayout tilOtp;

  @NonNull
  public final TextInputLayout tilPhone;

  @NonNull
  public final TextInputLayout tilPin;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvSubtitle;

  /**
   * Private and called only by bind; the three buttons, the three edit texts and the three input
   * layouts arrive as runs of same-type parameters, so a swapped argument would compile.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLoginPin,
      @NonNull MaterialButton btnSendOtp, @NonNull MaterialButton btnVerifyOtp,
      @NonNull TextInputEditText etOtp, @NonNull TextInputEditText etPhone,
      @NonNull TextInputEditText etPin, @NonNull MaterialButtonToggleGroup loginModeGroup,
      @NonNull ProgressBar progressBar, @NonNull TextInputLayout tilOtp,
      @NonNull TextInputLayout tilPhone, @NonNull TextInputLayout tilPin, @NonNull TextView tvError,
      @NonNull TextView tvSubtitle) {
    this.rootView = rootView;
    this.btnLoginPin = btnLoginPin;
    this.btnSendOtp = btnSendOtp;
    this.btnVerifyOtp = btnVerifyOtp;
    this.etOtp = etOtp;
    this.etPhone = etPhone;
    this.etPin = etPin;
    this.loginModeGroup = loginModeGroup;
    this.progressBar = progressBar;
    this.tilOtp = tilOtp;
    this.tilPhone = tilPhone;
    this.tilPin = tilPin;
    this.tvError = tvError;
    this.tvSubtitle = tvSubtitle;
  }

  /**
   * Gives the ScrollView type, not just View, so scroll methods are reachable without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * A null parent means the root's layout_ attributes are dropped, since there is nothing to
   * create LayoutParams from.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent keeps the root's layout attributes even when not attaching; the caller then
   * has to add the view itself.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // Adding precedes bind, so on a missing child the view stays attached to parent when the
    // exception leaves.
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // One exit for every failed check: a break skips the return and falls to the throw with id
    // still set.
    missingId: {
      id = R.id.btnLoginPin;
      // A ScrollView holds one direct child, so this search and each later one runs within that
      // child's subtree; the root itself is never matched.
      MaterialButton btnLoginPin = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginPin == null) {
        break missingId;
      }

      id = R.id.btnSendOtp;
      MaterialButton btnSendOtp = ViewBindings.findChildViewById(rootView, id);
      if (btnSendOtp == null) {
        break missingId;
      }

      id = R.id.btnVerifyOtp;
      MaterialButton btnVerifyOtp = ViewBindings.findChildViewById(rootView, id);
      if (btnVerifyOtp == null) {
        break missingId;
      }

      id = R.id.etOtp;
      TextInputEditText etOtp = ViewBindings.findChildViewById(rootView, id);
      if (etOtp == null) {
        break missingId;
      }

      id = R.id.etPhone;
      TextInputEditText etPhone = ViewBindings.findChildViewById(rootView, id);
      if (etPhone == null) {
        break missingId;
      }

      id = R.id.etPin;
      TextInputEditText etPin = ViewBindings.findChildViewById(rootView, id);
      if (etPin == null) {
        break missingId;
      }

      id = R.id.loginModeGroup;
      // The variable sets the expected type, so a view of a different class under loginModeGroup
      // throws ClassCastException here rather than the missing-view error.
      MaterialButtonToggleGroup loginModeGroup = ViewBindings.findChildViewById(rootView, id);
      if (loginModeGroup == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tilOtp;
      TextInputLayout tilOtp = ViewBindings.findChildViewById(rootView, id);
      if (tilOtp == null) {
        break missingId;
      }

      id = R.id.tilPhone;
      TextInputLayout tilPhone = ViewBindings.findChildViewById(rootView, id);
      if (tilPhone == null) {
        break missingId;
      }

      id = R.id.tilPin;
      TextInputLayout tilPin = ViewBindings.findChildViewById(rootView, id);
      if (tilPin == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      // Last id in the order; if both it and btnLoginPin were absent, only btnLoginPin would be
      // reported.
      id = R.id.tvSubtitle;
      TextView tvSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSubtitle == null) {
        break missingId;
      }

      // The cast runs only after every child is found. A root of another class throws
      // ClassCastException here instead of the missing-view message.
      return new ActivityLoginBinding((ScrollView) rootView, btnLoginPin, btnSendOtp, btnVerifyOtp,
          etOtp, etPhone, etPin, loginModeGroup, progressBar, tilOtp, tilPhone, tilPin, tvError,
          tvSubtitle);
    }
    // For a missing etPin this gives a package:type/entry name ending in :id/etPin.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of a null return, so no half-built binding escapes.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
