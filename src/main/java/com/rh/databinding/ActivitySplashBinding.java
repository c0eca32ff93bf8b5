/*
 * Binds the activity_splash layout, a ConstraintLayout root holding a loader container with its
 * progress bar and a container for texts. inflate produces the tree and bind resolves each
 * required child, returning the binding or throwing for the first missing id.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class ActivitySplashBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout contLoader;

  @NonNull
  public final ConstraintLayout contTexts;

  /**
   * Same object as the root from getRoot; bind sets it by casting, not by lookup.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ProgressBar progressBarLoading;

  private ActivitySplashBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout contLoader, @NonNull ConstraintLayout contTexts,
      @NonNull ConstraintLayout container, @NonNull ProgressBar progressBarLoading) {
    this.rootView = rootView;
    this.contLoader = contLoader;
    this.contTexts = contTexts;
    this.container = container;
    this.progressBarLoading = progressBarLoading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so that attachToParent alone controls addView; a true flag with a
    // null parent throws.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.contLoader;
      ConstraintLayout contLoader = ViewBindings.findChildViewById(rootView, id);
      if (contLoader == null) {
        break missingId;
      }

      id = R.id.contTexts;
      ConstraintLayout contTexts = ViewBindings.findChildViewById(rootView, id);
      if (contTexts == null) {
        break missingId;
      }

      // Sits between two lookups but performs no search, so it can never trigger the break; a root
      // that is not a ConstraintLayout throws ClassCastException here, after contLoader and
      // contTexts were found.
      ConstraintLayout container = (ConstraintLayout) rootView;

      id = R.id.progress_bar_loading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      return new ActivitySplashBinding((ConstraintLayout) rootView, contLoader, contTexts,
          container, progressBarLoading);
    }
    // id still holds the last id tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
