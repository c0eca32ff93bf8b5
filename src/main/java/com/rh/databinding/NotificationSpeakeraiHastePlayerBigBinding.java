/*
 * Wraps the notification_speakerai_haste_player_big layout in typed, final references to its
 * close, media, next and previous containers, an inner container, play and stop images and two
 * text views. Either inflate overload hands the new tree to bind, which searches for nine children
 * in a fixed order and builds the binding only if every one is found. The root is used as is, as a
 * LinearLayout, and getRoot returns it. The fields never change after construction.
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

public final class NotificationSpeakeraiHastePlayerBigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contClose;

  @NonNull
  public final LinearLayout contMedia;

  /**
   * cont_next and cont_prev are both required, so a layout missing either one fails bind.
   */
  @NonNull
  public final LinearLayout contNext;

  @NonNull
  public final LinearLayout contPrev;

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

  private NotificationSpeakeraiHastePlayerBigBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contClose, @NonNull LinearLayout contMedia,
      @NonNull LinearLayout contNext, @NonNull LinearLayout contPrev,
      @NonNull LinearLayout container, @NonNull ImageView imgMediaPlay,
      @NonNull ImageView imgMediaStop, @NonNull TextView textStatus, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.contClose = contClose;
    this.contMedia = contMedia;
    this.contNext = contNext;
    this.contPrev = contPrev;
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
  public static NotificationSpeakeraiHastePlayerBigBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is inflated detached and without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationSpeakeraiHastePlayerBigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the call returns the layout root; attaching, when asked for, is
    // done on the next lines.
    View root = inflater.inflate(R.layout.notification_speakerai_haste_player_big, parent, false);
    if (attachToParent) {
      // Requires a non-null parent; a true flag with a null parent throws NullPointerException
      // here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationSpeakeraiHastePlayerBigBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Searches stop at the first absent view. If cont_next is missing, id is R.id.cont_next on
    // exit, and cont_prev and the five views after it are never looked up.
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

      id = R.id.cont_next;
      LinearLayout contNext = ViewBindings.findChildViewById(rootView, id);
      if (contNext == null) {
        break missingId;
      }

      id = R.id.cont_prev;
      LinearLayout contPrev = ViewBindings.findChildViewById(rootView, id);
      if (contPrev == null) {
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

      // Reached only after all nine lookups succeed. The root cast throws ClassCastException if
      // the root is not a LinearLayout.
      return new NotificationSpeakeraiHastePlayerBigBinding((LinearLayout) rootView, contClose,
          contMedia, contNext, contPrev, container, imgMediaPlay, imgMediaStop, textStatus,
          textTitle);
    }
    // Builds the message from the full resource name of the one id that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
