/*
 * Wraps the notification_diarization_small layout in typed references to its container and two
 * text views. The inflate overloads build the tree and pass it to bind, which finds the three
 * children in order and builds the binding only when all exist. The root must be a LinearLayout
 * and is kept as is rather than looked up.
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

public final class NotificationDiarizationSmallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textTitle;

  private NotificationDiarizationSmallBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout container, @NonNull TextView textStatus, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.container = container;
    this.textStatus = textStatus;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationDiarizationSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationDiarizationSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and attaches below, so the returned root is the layout's own root;
    // the parent only lends layout params.
    View root = inflater.inflate(R.layout.notification_diarization_small, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationDiarizationSmallBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The first null lookup exits with id still naming that view, skipping the later lookups and
    // the constructor.
    missingId: {
      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.text_status;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root is not a LinearLayout.
      return new NotificationDiarizationSmallBinding((LinearLayout) rootView, container, textStatus,
          textTitle);
    }
    // Reports only the first missing view, by its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
