/*
 * Binds the notification_speakerai_player_big layout to typed, final references: close and media
 * containers, an inner container, play and stop images and two text views. Both inflate overloads
 * end in bind, which looks up these seven children once, in a fixed order, and builds the binding
 * only when all are found. The root must be a LinearLayout; it is cast and returned by getRoot,
 * not searched for by id.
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

public final class NotificationSpeakeraiPlayerBigBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contClose;

  @NonNull
  public final LinearLayout contMedia;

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

  private NotificationSpeakeraiPlayerBigBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contClose, @NonNull LinearLayout contMedia,
      @NonNull LinearLayout container, @NonNull ImageView imgMediaPlay,
      @NonNull ImageView imgMediaStop, @NonNull TextView textStatus, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.contClose = contClose;
    this.contMedia = contMedia;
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
  public static NotificationSpeakeraiPlayerBigBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attach, so the root stays detached without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationSpeakeraiPlayerBigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view the layout root, whatever parent
    // is given.
    View root = inflater.inflate(R.layout.notification_speakerai_player_big, parent, false);
    if (attachToParent) {
      // Runs only when attachToParent is true, and throws NullPointerException if parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationSpeakeraiPlayerBigBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // On the first null result the block ends with id holding that view's id. If text_title alone
    // were missing, every other view would be found first and id would be R.id.text_title.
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

      // All seven views exist here; a root that is not a LinearLayout fails this cast with
      // ClassCastException.
      return new NotificationSpeakeraiPlayerBigBinding((LinearLayout) rootView, contClose, contMedia,
          container, imgMediaPlay, imgMediaStop, textStatus, textTitle);
    }
    // Only the first missing id is reported, resolved to its full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
