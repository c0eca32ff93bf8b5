package com.rh.utils;

import android.app.Activity;
import android.app.Service;

import androidx.fragment.app.Fragment;

/**
 * Checks made before async callbacks touch a screen or service that may already be gone.
 */
public class UIUtils {

  /**
   * True for a null fragment, one that is not added, detached or being removed, one without an
   * activity, and one whose activity is finishing or destroyed.
   */
  public static boolean isFragmentInactive(Fragment fragment) {
    if (fragment == null) {
      return true;
    }
    if (!fragment.isAdded() || fragment.isDetached() || fragment.isRemoving()) {
      return true;
    }
    return isActivityInactive(fragment.getActivity());
  }

  public static boolean isActivityInactive(Activity activity) {
    return activity == null || activity.isFinishing() || activity.isDestroyed();
  }

  /**
   * A Service cannot be asked whether it was destroyed, so only a missing one counts as inactive.
   */
  public static boolean isServiceInactive(Service service) {
    return service == null;
  }

  /**
   * View.animate().cancel() exists on every supported API level (minSdk 24).
   */
  public static boolean canCancelAnimation() {
    return true;
  }
}
