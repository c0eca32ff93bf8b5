/*
 * Wraps a layout with a LinearLayout root and one required TextView. inflate loads the layout,
 * attaching it only when asked, and passes the root to bind. bind finds the text view by ID, or
 * throws naming the missing ID. getRoot returns the root held by the binding.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class ToolbarAlarmsAlarmBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView toolbarAlarmText;

  private ToolbarAlarmsAlarmBinding(@NonNull LinearLayout rootView,
      @NonNull TextView toolbarAlarmText) {
    this.rootView = rootView;
    this.toolbarAlarmText = toolbarAlarmText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarAlarmsAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToolbarAlarmsAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.toolbar_alarms_alarm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarAlarmsAlarmBinding bind(@NonNull View rootView) {
    // The lookup uses the same ID that the error message below resolves, so a failure names
    // exactly this view.
    TextView toolbarAlarmText = ViewBindings.findChildViewById(rootView, R.id.toolbar_alarm_text);
    if (toolbarAlarmText == null) {
      // The numeric ID is resolved to its resource name only on this failure path.
      String missingId =
          rootView.getResources().getResourceName(R.id.toolbar_alarm_text);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // Requires the given root to be a LinearLayout; any other type raises ClassCastException.
    return new ToolbarAlarmsAlarmBinding((LinearLayout) rootView, toolbarAlarmText);
  }
}
