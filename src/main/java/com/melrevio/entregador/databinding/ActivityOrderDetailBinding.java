/*
 * Wraps the activity_order_detail layout, whose root is a FrameLayout, and exposes 33 of its
 * descendant views as public fields. The path is always inflate, then bind, then the private
 * constructor. bind looks up each view by id in the same order as the fields are declared and
 * constructs the binding only when every lookup succeeds. On the first absent id it stops, turns
 * that id into its resource name and throws a NullPointerException naming it. A caller therefore
 * either gets a binding in which every field is usable, or no binding at all.
 */
package com.melrevio.entregador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melrevio.entregador.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import org.maplibre.android.maps.MapView;

public final class ActivityOrderDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout arrivalBanner;

  @NonNull
  public final MaterialButton btnAiRoute;

  @NonNull
  public final MaterialButton btnArrivalFinish;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnCall;

  @NonNull
  public final MaterialButton btnDetails;

  @NonNull
  public final MaterialButton btnOpenMap;

  @NonNull
  public final MaterialButton btnProof;

  @NonNull
  public final ImageButton btnRecenter;

  @NonNull
  public final MaterialButton btnSpeak;

  @NonNull
  public final MaterialButton btnUpdateStatus;

  @NonNull
  public final MaterialButton btnWhatsApp;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar progressStatus;

  @NonNull
  public final MaterialCardView routeBottomCard;

  @NonNull
  public final MaterialCardView routeMetricCard;

  @NonNull
  public final TextView tvAddress;

  @NonNull
  public final TextView tvAiAdvice;

  @NonNull
  public final TextView tvArrivalDistance;

  @NonNull
  public final TextView tvArrivalTitle;

  @NonNull
  public final TextView tvCustomerName;

  @NonNull
  public final TextView tvDistance;

  @NonNull
  public final TextView tvDistanceMetric;

  @NonNull
  public final TextView tvEarning;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvEta;

  @NonNull
  public final TextView tvNavigationInstruction;

  @NonNull
  public final TextView tvNavigationTarget;

  @NonNull
  public final TextView tvOrderNumber;

  @NonNull
  public final TextView tvPayment;

  @NonNull
  public final TextView tvProofStatus;

  @NonNull
  public final TextView tvStatus;

  /**
   * The constructor is private, so bind is the only way to get an instance. Its 34 parameters are
   * positional and many share a type, so a swapped argument still compiles: the order here, at the
   * call in bind and in the assignments must stay the same.
   */
  private ActivityOrderDetailBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout arrivalBanner, @NonNull MaterialButton btnAiRoute,
      @NonNull MaterialButton btnArrivalFinish, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnCall, @NonNull MaterialButton btnDetails,
      @NonNull MaterialButton btnOpenMap, @NonNull MaterialButton btnProof,
      @NonNull ImageButton btnRecenter, @NonNull MaterialButton btnSpeak,
      @NonNull MaterialButton btnUpdateStatus, @NonNull MaterialButton btnWhatsApp,
      @NonNull MapView mapView, @NonNull ProgressBar progressBar,
      @NonNull ProgressBar progressStatus, @NonNull MaterialCardView routeBottomCard,
      @NonNull MaterialCardView routeMetricCard, @NonNull TextView tvAddress,
      @NonNull TextView tvAiAdvice, @NonNull TextView tvArrivalDistance,
      @NonNull TextView tvArrivalTitle, @NonNull TextView tvCustomerName,
      @NonNull TextView tvDistance, @NonNull TextView tvDistanceMetric, @NonNull TextView tvEarning,
      @NonNull TextView tvError, @NonNull TextView tvEta,
      @NonNull TextView tvNavigationInstruction, @NonNull TextView tvNavigationTarget,
      @NonNull TextView tvOrderNumber, @NonNull TextView tvPayment, @NonNull TextView tvProofStatus,
      @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.arrivalBanner = arrivalBanner;
    this.btnAiRoute = btnAiRoute;
    this.btnArrivalFinish = btnArrivalFinish;
    this.btnBack = btnBack;
    this.btnCall = btnCall;
    this.btnDetails = btnDetails;
    this.btnOpenMap = btnOpenMap;
    this.btnProof = btnProof;
    this.btnRecenter = btnRecenter;
    this.btnSpeak = btnSpeak;
    this.btnUpdateStatus = btnUpdateStatus;
    this.btnWhatsApp = btnWhatsApp;
    this.mapView = mapView;
    this.progressBar = progressBar;
    this.progressStatus = progressStatus;
    this.routeBottomCard = routeBottomCard;
    this.routeMetricCard = routeMetricCard;
    this.tvAddress = tvAddress;
    this.tvAiAdvice = tvAiAdvice;
    this.tvArrivalDistance = tvArrivalDistance;
    this.tvArrivalTitle = tvArrivalTitle;
    this.tvCustomerName = tvCustomerName;
    this.tvDistance = tvDistance;
    this.tvDistanceMetric = tvDistanceMetric;
    this.tvEarning = tvEarning;
    this.tvError = tvError;
    this.tvEta = tvEta;
    this.tvNavigationInstruction = tvNavigationInstruction;
    this.tvNavigationTarget = tvNavigationTarget;
    this.tvOrderNumber = tvOrderNumber;
    this.tvPayment = tvPayment;
    this.tvProofStatus = tvProofStatus;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOrderDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout attributes are not turned into layout params at
    // inflation. The view comes back detached, for example for setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOrderDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout root itself rather than the
    // parent. bind then receives the FrameLayout it expects.
    View root = inflater.inflate(R.layout.activity_order_detail, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent throws NullPointerException here, before bind runs.
      parent.addView(root);
    }
    // bind runs in both cases, so an attached root that lacks a required view still throws after
    // it has been added to the parent.
    return bind(root);
  }

  @NonNull
  public static ActivityOrderDetailBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, so after a break id holds exactly the view that was
    // absent. If both btnCall and tvEta are missing, btnCall is reported, because it is checked
    // earlier.
    missingId: {
      id = R.id.arrivalBanner;
      // findChildViewById searches the root's descendants, not the root itself, and returns null
      // when no view has this id. Its generic result is cast to the declared type on assignment,
      // so a view of another type throws ClassCastException instead of returning null.
      LinearLayout arrivalBanner = ViewBindings.findChildViewById(rootView, id);
      if (arrivalBanner == null) {
        break missingId;
      }

      id = R.id.btnAiRoute;
      MaterialButton btnAiRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnAiRoute == null) {
        break missingId;
      }

      id = R.id.btnArrivalFinish;
      MaterialButton btnArrivalFinish = ViewBindings.findChildViewById(rootView, id);
      if (btnArrivalFinish == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCall;
      MaterialButton btnCall = ViewBindings.findChildViewById(rootView, id);
      if (btnCall == null) {
        break missingId;
      }

      id = R.id.btnDetails;
      MaterialButton btnDetails = ViewBindings.findChildViewById(rootView, id);
      if (btnDetails == null) {
        break missingId;
      }

      id = R.id.btnOpenMap;
      MaterialButton btnOpenMap = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenMap == null) {
        break missingId;
      }

      id = R.id.btnProof;
      MaterialButton btnProof = ViewBindings.findChildViewById(rootView, id);
      if (btnProof == null) {
        break missingId;
      }

      id = R.id.btnRecenter;
      ImageButton btnRecenter = ViewBindings.findChildViewById(rootView, id);
      if (btnRecenter == null) {
        break missingId;
      }

      id = R.id.btnSpeak;
      MaterialButton btnSpeak = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeak == null) {
        break missingId;
      }

      id = R.id.btnUpdateStatus;
      MaterialButton btnUpdateStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateStatus == null) {
        break missingId;
      }

      id = R.id.btnWhatsApp;
      MaterialButton btnWhatsApp = ViewBindings.findChildViewById(rootView, id);
      if (btnWhatsApp == null) {
        break missingId;
      }

      id = R.id.mapView;
      // The MapView lookup uses the same null check as the plain widgets. A map that failed to
      // inflate never reaches this line, because inflation would have thrown already.
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressStatus;
      ProgressBar progressStatus = ViewBindings.findChildViewById(rootView, id);
      if (progressStatus == null) {
        break missingId;
      }

      id = R.id.routeBottomCard;
      MaterialCardView routeBottomCard = ViewBindings.findChildViewById(rootView, id);
      if (routeBottomCard == null) {
        break missingId;
      }

      id = R.id.routeMetricCard;
      MaterialCardView routeMetricCard = ViewBindings.findChildViewById(rootView, id);
      if (routeMetricCard == null) {
        break missingId;
      }

      id = R.id.tvAddress;
      TextView tvAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvAddress == null) {
        break missingId;
      }

      id = R.id.tvAiAdvice;
      TextView tvAiAdvice = ViewBindings.findChildViewById(rootView, id);
      if (tvAiAdvice == null) {
        break missingId;
      }

      id = R.id.tvArrivalDistance;
      TextView tvArrivalDistance = ViewBindings.findChildViewById(rootView, id);
      if (tvArrivalDistance == null) {
        break missingId;
      }

      id = R.id.tvArrivalTitle;
      TextView tvArrivalTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvArrivalTitle == null) {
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

      id = R.id.tvDistanceMetric;
      TextView tvDistanceMetric = ViewBindings.findChildViewById(rootView, id);
      if (tvDistanceMetric == null) {
        break missingId;
      }

      id = R.id.tvEarning;
      TextView tvEarning = ViewBindings.findChildViewById(rootView, id);
      if (tvEarning == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvEta;
      TextView tvEta = ViewBindings.findChildViewById(rootView, id);
      if (tvEta == null) {
        break missingId;
      }

      id = R.id.tvNavigationInstruction;
      TextView tvNavigationInstruction = ViewBindings.findChildViewById(rootView, id);
      if (tvNavigationInstruction == null) {
        break missingId;
      }

      id = R.id.tvNavigationTarget;
      TextView tvNavigationTarget = ViewBindings.findChildViewById(rootView, id);
      if (tvNavigationTarget == null) {
        break missingId;
      }

      id = R.id.tvOrderNumber;
      TextView tvOrderNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvOrderNumber == null) {
        break missingId;
      }

      id = R.id.tvPayment;
      TextView tvPayment = ViewBindings.findChildViewById(rootView, id);
      if (tvPayment == null) {
        break missingId;
      }

      id = R.id.tvProofStatus;
      TextView tvProofStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvProofStatus == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // The arguments follow field order. The cast to FrameLayout throws ClassCastException if the
      // layout root has another type, even though every child was found.
      return new ActivityOrderDetailBinding((FrameLayout) rootView, arrivalBanner, btnAiRoute,
          btnArrivalFinish, btnBack, btnCall, btnDetails, btnOpenMap, btnProof, btnRecenter,
          btnSpeak, btnUpdateStatus, btnWhatsApp, mapView, progressBar, progressStatus,
          routeBottomCard, routeMetricCard, tvAddress, tvAiAdvice, tvArrivalDistance,
          tvArrivalTitle, tvCustomerName, tvDistance, tvDistanceMetric, tvEarning, tvError, tvEta,
          tvNavigationInstruction, tvNavigationTarget, tvOrderNumber, tvPayment, tvProofStatus,
          tvStatus);
    }
    // Gives the full resource name in "package:type/entry" form, for example
    // com.melrevio.entregador:id/tvEta for the tvEta id. An id unknown to these resources throws
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // With tvEta missing, the message reads: Missing required view with ID:
    // com.melrevio.entregador:id/tvEta. The type is NullPointerException, so code that wants to
    // catch this failure has to catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
