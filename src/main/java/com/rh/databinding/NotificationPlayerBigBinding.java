/*
 * Wraps the notification_player_big layout in typed, final references to its close, media and
 * shuffle containers, an inner container, play and stop images and two text views. Both inflate
 * overloads hand the new tree to bind, which searches for eight children in a fixed order and
 * constructs the binding only when every one is found. The root is kept as a LinearLayout rather
 * than searched for, and getRoot returns it unchanged.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class NotificationPlayerBigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contClose;

  @NonNull
  public final LinearLayout contMedia;

  @NonNull
  public final LinearLayout contShuffle;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ImageView imgMediaPlay;

  @NonNull
  public final ImageView imgMediaStop;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textTitle;

  private NotificationPlayerBigBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contClose, @NonNull LinearLayout contMedia,
      @NonNull LinearLayout contShuffle, @NonNull LinearLayout container,
      @NonNull ImageView imgMediaPlay, @NonNull ImageView imgMediaStop, @NonNull TextView textStatus,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.contClose = contClose;
    this.contMedia = contMedia;
    this.contShuffle = contShuffle;
    this.container = container;
    this.imgMediaPlay = imgMediaPlay;
    this.imgMediaStop = imgMediaStop;
    this.textStatus = textStatus;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NotificationPlayerBigBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, leaving the root detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationPlayerBigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached every time, so the result is the layout root, not the parent; attaching
    // happens by hand just below.
    View root = inflater.inflate(R.layout.notification_player_big, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, which therefore requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationPlayerBigBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Order matters for the message. If cont_close and cont_media exist but cont_shuffle does not,
    // id is R.id.cont_shuffle on exit, and the five later views are never checked.
    missingId: {
      id = R.id.cont_close;
      LinearLayout contClose = ViewBindings.findChildViewById(rootView, id);
      if (contClose == null) {
        break missingId;
      }

      id = R.id.cont_media;
      LinearLayout contMedia = ViewBindings.findChildViewById(rootView, id);
      if (contMedia == null) {
        break missingId;
      }

      id = R.id.cont_shuffle;
      LinearLayout contShuffle = ViewBindings.findChildViewById(rootView, id);
      if (contShuffle == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.img_media_play;
      ImageView imgMediaPlay = ViewBindings.findChildViewById(rootView, id);
      if (imgMediaPlay == null) {
        break missingId;
      }

      id = R.id.img_media_stop;
      ImageView imgMediaStop = ViewBindings.findChildViewById(rootView, id);
      if (imgMediaStop == null) {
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

      // All eight lookups succeeded. The root cast throws ClassCastException if the layout root is
      // not a LinearLayout.
      return new NotificationPlayerBigBinding((LinearLayout) rootView, contClose, contMedia,
          contShuffle, container, imgMediaPlay, imgMediaStop, textStatus, textTitle);
    }
    // Resolves the last assigned id to its package:type/entry name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
