/*
 * Wraps a layout whose root LinearLayout holds one required nested LinearLayout. inflate loads the
 * layout, adds it to the parent only when attachToParent is true, and passes the root to bind.
 * bind finds the child by ID or throws naming the missing ID. getRoot returns the root.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class ToolbarAlarmsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout toolbarAlarmAlarmsCont;

  private ToolbarAlarmsBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout toolbarAlarmAlarmsCont) {
    this.rootView = rootView;
    this.toolbarAlarmAlarmsCont = toolbarAlarmAlarmsCont;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarAlarmsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarAlarmsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent=false here keeps adding under the caller's control; the addView below does it
    // only on request.
    View root = inflater.inflate(R.layout.toolbar_alarms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarAlarmsBinding bind(@NonNull View rootView) {
    // The found child must be a LinearLayout; the generic lookup casts to the declared type.
    LinearLayout toolbarAlarmAlarmsCont = ViewBindings.findChildViewById(rootView, R.id.toolbar_alarm_alarms_cont);
    if (toolbarAlarmAlarmsCont == null) {
      String missingId =
          rootView.getResources().getResourceName(R.id.toolbar_alarm_alarms_cont);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root cast assumes the layout's top element is a LinearLayout.
    return new ToolbarAlarmsBinding((LinearLayout) rootView, toolbarAlarmAlarmsCont);
  }
}
