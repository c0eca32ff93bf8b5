/*
 * Binds the activity_main layout: a toolbar with its container, title and subtitle, a bottom
 * navigation view, a background filler and three container layouts for notification-permission,
 * player and webpage content. inflate produces the view tree and passes its root to bind, which
 * resolves every required child or throws. The resulting fields are final and fixed for the
 * binding's life.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rh.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the same object as the root returned by getRoot, since bind fills it by casting the
   * root view.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final LinearLayout fillerBackground;

  @NonNull
  public final LinearLayout fragmentNotificationPermissionCont;

  @NonNull
  public final LinearLayout fragmentPlayerCont;

  @NonNull
  public final LinearLayout fragmentWebpageCont;

  @NonNull
  public final BottomNavigationView navView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout toolbarCont;

  @NonNull
  public final TextView toolbarSubtitle;

  @NonNull
  public final TextView toolbarTitle;

  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout container, @NonNull LinearLayout fillerBackground,
      @NonNull LinearLayout fragmentNotificationPermissionCont,
      @NonNull LinearLayout fragmentPlayerCont, @NonNull LinearLayout fragmentWebpageCont,
      @NonNull BottomNavigationView navView, @NonNull Toolbar toolbar,
      @NonNull LinearLayout toolbarCont, @NonNull TextView toolbarSubtitle,
      @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.container = container;
    this.fillerBackground = fillerBackground;
    this.fragmentNotificationPermissionCont = fragmentNotificationPermissionCont;
    this.fragmentPlayerCont = fragmentPlayerCont;
    this.fragmentWebpageCont = fragmentWebpageCont;
    this.navView = navView;
    this.toolbar = toolbar;
    this.toolbarCont = toolbarCont;
    this.toolbarSubtitle = toolbarSubtitle;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching; the manual addView below keeps the layout params computed
    // from parent while letting the caller choose. A null parent with attachToParent true fails at
    // addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // The root is itself the container view, so it is taken by cast rather than by lookup, and
      // no id check guards it; a root that is not a ConstraintLayout throws ClassCastException
      // here, before any child is searched.
      ConstraintLayout container = (ConstraintLayout) rootView;

      // From here each of the nine child ids is stored before its lookup so that, on the first
      // null, the break carries that id to the error below.
      id = R.id.fillerBackground;
      LinearLayout fillerBackground = ViewBindings.findChildViewById(rootView, id);
      if (fillerBackground == null) {
        break missingId;
      }

      id = R.id.fragment_notification_permission_cont;
      LinearLayout fragmentNotificationPermissionCont = ViewBindings.findChildViewById(rootView, id);
      if (fragmentNotificationPermissionCont == null) {
        break missingId;
      }

      id = R.id.fragment_player_cont;
      LinearLayout fragmentPlayerCont = ViewBindings.findChildViewById(rootView, id);
      if (fragmentPlayerCont == null) {
        break missingId;
      }

      id = R.id.fragment_webpage_cont;
      LinearLayout fragmentWebpageCont = ViewBindings.findChildViewById(rootView, id);
      if (fragmentWebpageCont == null) {
        break missingId;
      }

      id = R.id.nav_view;
      BottomNavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_cont;
      LinearLayout toolbarCont = ViewBindings.findChildViewById(rootView, id);
      if (toolbarCont == null) {
        break missingId;
      }

      id = R.id.toolbar_subtitle;
      TextView toolbarSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarSubtitle == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; rootView is passed twice, once as the root
      // and once as container.
      return new ActivityMainBinding((ConstraintLayout) rootView, container, fillerBackground,
          fragmentNotificationPermissionCont, fragmentPlayerCont, fragmentWebpageCont, navView,
          toolbar, toolbarCont, toolbarSubtitle, toolbarTitle);
    }
    // Only reached by a break, so id holds the missing view's id; the message gives its resource
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
