package com.melrevio.entregador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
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

/**
 * Binding for R.layout.fragment_routes: a FrameLayout root with the map and the route summary card,
 * all required.
 */
public final class FragmentRoutesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnAddIfood;

  @NonNull
  public final ImageButton btnRecenter;

  @NonNull
  public final MaterialButton btnStartRoute;

  @NonNull
  public final MapView mapView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialCardView routeSummaryCard;

  @NonNull
  public final TextView tvRouteMetric;

  @NonNull
  public final TextView tvRouteSubtitle;

  @NonNull
  public final TextView tvRouteTitle;

  private FragmentRoutesBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnAddIfood,
      @NonNull ImageButton btnRecenter, @NonNull MaterialButton btnStartRoute,
      @NonNull MapView mapView, @NonNull ProgressBar progressBar,
      @NonNull MaterialCardView routeSummaryCard, @NonNull TextView tvRouteMetric,
      @NonNull TextView tvRouteSubtitle, @NonNull TextView tvRouteTitle) {
    this.rootView = rootView;
    this.btnAddIfood = btnAddIfood;
    this.btnRecenter = btnRecenter;
    this.btnStartRoute = btnStartRoute;
    this.mapView = mapView;
    this.progressBar = progressBar;
    this.routeSummaryCard = routeSummaryCard;
    this.tvRouteMetric = tvRouteMetric;
    this.tvRouteSubtitle = tvRouteSubtitle;
    this.tvRouteTitle = tvRouteTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRoutesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRoutesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.fragment_routes, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRoutesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.btnAddIfood;
      MaterialButton btnAddIfood = ViewBindings.findChildViewById(rootView, id);
      if (btnAddIfood == null) {
        break missingId;
      }

      id = R.id.btnRecenter;
      ImageButton btnRecenter = ViewBindings.findChildViewById(rootView, id);
      if (btnRecenter == null) {
        break missingId;
      }

      id = R.id.btnStartRoute;
      MaterialButton btnStartRoute = ViewBindings.findChildViewById(rootView, id);
      if (btnStartRoute == null) {
        break missingId;
      }

      id = R.id.mapView;
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.routeSummaryCard;
      MaterialCardView routeSummaryCard = ViewBindings.findChildViewById(rootView, id);
      if (routeSummaryCard == null) {
        break missingId;
      }

      id = R.id.tvRouteMetric;
      TextView tvRouteMetric = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteMetric == null) {
        break missingId;
      }

      id = R.id.tvRouteSubtitle;
      TextView tvRouteSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteSubtitle == null) {
        break missingId;
      }

      id = R.id.tvRouteTitle;
      TextView tvRouteTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvRouteTitle == null) {
        break missingId;
      }

      // The cast runs only after every child is found. A root of another class throws
      // ClassCastException here instead of the missing-view message.
      return new FragmentRoutesBinding((FrameLayout) rootView, btnAddIfood, btnRecenter,
          btnStartRoute, mapView, progressBar, routeSummaryCard, tvRouteMetric, tvRouteSubtitle,
          tvRouteTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
