/*
 * Gives callers typed, non-null handles on the dashboard layout's views, so no findViewById calls
 * or casts are needed elsewhere. Both inflate overloads end in bind, which looks up each child id
 * in a fixed order and stops at the first lookup that finds nothing. That id's resource name
 * becomes the exception message, so a layout change that drops or renames one of these views fails
 * on the first bind rather than later, when the view is used. Only bind calls the private
 * constructor, and every field is final, so a binding never changes after it is built.
 */
package com.melrevio.entregador.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Binding for R.layout.activity_dashboard: a LinearLayout root with the home screen, the fragment
 * container and the bottom navigation, all required.
 */
public final class ActivityDashboardBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, which hands it out already typed as LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout availableSection;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final MaterialButton btnAi;

  @NonNull
  public final MaterialButton btnRefreshOrders;

  /**
   * Typed FrameLayout because bind expects that class under this id; any other class there fails
   * bind with ClassCastException.
   */
  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final LinearLayout homeContainer;

  /**
   * Declared as plain View, so the layout may put any view class under this id without breaking
   * bind, but callers get only View methods.
   */
  @NonNull
  public final View onlineDot;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * recyclerAvailable and recyclerOrders are separate lists; each shows nothing until it has its
   * own LayoutManager and adapter.
   */
  @NonNull
  public final RecyclerView recyclerAvailable;

  @NonNull
  public final RecyclerView recyclerOrders;

  /**
   * SwipeRefreshLayout draws its own refresh indicator, independent of progressBar.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final SwitchMaterial switchOnline;

  @NonNull
  public final TextView tvAppTagline;

  @NonNull
  public final TextView tvAvailableEmpty;

  @NonNull
  public final TextView tvDriverName;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvOnlineStatus;

  @NonNull
  public final TextView tvOnlineTitle;

  @NonNull
  public final TextView tvStoreName;

  @NonNull
  public final TextView tvTodayDeliveries;

  @NonNull
  public final TextView tvTodayEarnings;

  @NonNull
  public final TextView tvTodayOnline;

  /**
   * Parameters follow the same alphabetical-by-id order as the fields and bind's lookups. Many
   * adjacent TextView parameters share one type, so swapping two in the call compiles and silently
   * wires the wrong view to a field.
   */
  private ActivityDashboardBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout availableSection, @NonNull BottomNavigationView bottomNavigation,
      @NonNull MaterialButton btnAi, @NonNull MaterialButton btnRefreshOrders,
      @NonNull FrameLayout fragmentContainer, @NonNull LinearLayout homeContainer,
      @NonNull View onlineDot, @NonNull ProgressBar progressBar,
      @NonNull RecyclerView recyclerAvailable, @NonNull RecyclerView recyclerOrders,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull SwitchMaterial switchOnline,
      @NonNull TextView tvAppTagline, @NonNull TextView tvAvailableEmpty,
      @NonNull TextView tvDriverName, @NonNull TextView tvEmpty, @NonNull TextView tvError,
      @NonNull TextView tvOnlineStatus, @NonNull TextView tvOnlineTitle,
      @NonNull TextView tvStoreName, @NonNull TextView tvTodayDeliveries,
      @NonNull TextView tvTodayEarnings, @NonNull TextView tvTodayOnline) {
    this.rootView = rootView;
    this.availableSection = availableSection;
    this.bottomNavigation = bottomNavigation;
    this.btnAi = btnAi;
    this.btnRefreshOrders = btnRefreshOrders;
    this.fragmentContainer = fragmentContainer;
    this.homeContainer = homeContainer;
    this.onlineDot = onlineDot;
    this.progressBar = progressBar;
    this.recyclerAvailable = recyclerAvailable;
    this.recyclerOrders = recyclerOrders;
    this.swipeRefresh = swipeRefresh;
    this.switchOnline = switchOnline;
    this.tvAppTagline = tvAppTagline;
    this.tvAvailableEmpty = tvAvailableEmpty;
    this.tvDriverName = tvDriverName;
    this.tvEmpty = tvEmpty;
    this.tvError = tvError;
    this.tvOnlineStatus = tvOnlineStatus;
    this.tvOnlineTitle = tvOnlineTitle;
    this.tvStoreName = tvStoreName;
    this.tvTodayDeliveries = tvTodayDeliveries;
    this.tvTodayEarnings = tvTodayEarnings;
    this.tvTodayOnline = tvTodayOnline;
  }

  /**
   * Covariant override of ViewBinding.getRoot: the interface promises a View, and this returns the
   * LinearLayout so callers skip a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, LayoutInflater has nothing to build LayoutParams from, so the root
   * element's layout_width and layout_height are dropped.
   */
  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent lets the inflater build LayoutParams from the root's layout attributes even
   * when attachToParent is false, so they survive a later addView.
   */
  @NonNull
  public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so bind always receives the layout's own root.
    View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
    // The view is added before bind runs, so if a child is missing the exception is thrown with
    // the root already inside parent.
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any view, not only one from inflate, provided it is a LinearLayout whose descendants
   * carry every id below.
   */
  @NonNull
  public static ActivityDashboardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    // A labeled block gives all checks one exit: each break jumps past the return to the shared
    // throw, with id still holding the failed id.
    missingId: {
      id = R.id.availableSection;
      // findChildViewById searches the root's children and their subtrees, never the root itself,
      // and returns null when the root is not a ViewGroup; in that case this first lookup fails
      // and the message names availableSection.
      LinearLayout availableSection = ViewBindings.findChildViewById(rootView, id);
      if (availableSection == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      // The result type is inferred from the variable, so a view of another class under this id
      // throws ClassCastException at this assignment instead of yielding null.
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btnAi;
      MaterialButton btnAi = ViewBindings.findChildViewById(rootView, id);
      if (btnAi == null) {
        break missingId;
      }

      id = R.id.btnRefreshOrders;
      MaterialButton btnRefreshOrders = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshOrders == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.homeContainer;
      LinearLayout homeContainer = ViewBindings.findChildViewById(rootView, id);
      if (homeContainer == null) {
        break missingId;
      }

      id = R.id.onlineDot;
      View onlineDot = ViewBindings.findChildViewById(rootView, id);
      if (onlineDot == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Lookup order decides only what is reported: with both recyclerAvailable and tvError
      // absent, the message names recyclerAvailable, the earlier check.
      id = R.id.recyclerAvailable;
      RecyclerView recyclerAvailable = ViewBindings.findChildViewById(rootView, id);
      if (recyclerAvailable == null) {
        break missingId;
      }

      id = R.id.recyclerOrders;
      RecyclerView recyclerOrders = ViewBindings.findChildViewById(rootView, id);
      if (recyclerOrders == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.switchOnline;
      SwitchMaterial switchOnline = ViewBindings.findChildViewById(rootView, id);
      if (switchOnline == null) {
        break missingId;
      }

      id = R.id.tvAppTagline;
      TextView tvAppTagline = ViewBindings.findChildViewById(rootView, id);
      if (tvAppTagline == null) {
        break missingId;
      }

      id = R.id.tvAvailableEmpty;
      TextView tvAvailableEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvAvailableEmpty == null) {
        break missingId;
      }

      id = R.id.tvDriverName;
      TextView tvDriverName = ViewBindings.findChildViewById(rootView, id);
      if (tvDriverName == null) {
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

      id = R.id.tvOnlineStatus;
      TextView tvOnlineStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineStatus == null) {
        break missingId;
      }

      id = R.id.tvOnlineTitle;
      TextView tvOnlineTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvOnlineTitle == null) {
        break missingId;
      }

      id = R.id.tvStoreName;
      TextView tvStoreName = ViewBindings.findChildViewById(rootView, id);
      if (tvStoreName == null) {
        break missingId;
      }

      id = R.id.tvTodayDeliveries;
      TextView tvTodayDeliveries = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayDeliveries == null) {
        break missingId;
      }

      id = R.id.tvTodayEarnings;
      TextView tvTodayEarnings = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayEarnings == null) {
        break missingId;
      }

      // Last required id; once it is found, control falls through to the constructor call.
      id = R.id.tvTodayOnline;
      TextView tvTodayOnline = ViewBindings.findChildViewById(rootView, id);
      if (tvTodayOnline == null) {
        break missingId;
      }

      // The cast runs only after every child is found. A root of another class throws
      // ClassCastException here instead of the missing-view message.
      return new ActivityDashboardBinding((LinearLayout) rootView, availableSection,
          bottomNavigation, btnAi, btnRefreshOrders, fragmentContainer, homeContainer, onlineDot,
          progressBar, recyclerAvailable, recyclerOrders, swipeRefresh, switchOnline, tvAppTagline,
          tvAvailableEmpty, tvDriverName, tvEmpty, tvError, tvOnlineStatus, tvOnlineTitle,
          tvStoreName, tvTodayDeliveries, tvTodayEarnings, tvTodayOnline);
    }
    // getResourceName returns a package:type/entry string, so a missing btnAi gives a message
    // ending in :id/btnAi.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing rather than returning null means no caller ever holds a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
