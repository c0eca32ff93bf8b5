/*
 * Inflates fragment_player, or takes a root that is already inflated, and looks up its eight
 * required child views by id before storing them as final fields. Both inflate overloads lead into
 * bind, which is the only place the private constructor is called. bind stops at the first id it
 * cannot find and throws with that id's resource name. The object keeps no other state; getRoot
 * hands back the LinearLayout that was searched.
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

/**
 * Holds the views of fragment_player, the mini player bar: the station logo, title and status, the
 * play and stop buttons and the snooze button. Every view is required, so a layout without one
 * fails in bind.
 */
public final class FragmentPlayerBinding implements ViewBinding {
  /**
   * Returned by getRoot as a LinearLayout, the type bind casts the root to.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contMedia;

  @NonNull
  public final LinearLayout contSnooze;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final ImageView imgMediaPlay;

  @NonNull
  public final ImageView imgMediaStop;

  @NonNull
  public final ImageView imgSnooze;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textTitle;

  /**
   * Reached only from bind once all eight lookups have succeeded, so none of the stored views is
   * null.
   */
  private FragmentPlayerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contMedia,
      @NonNull LinearLayout contSnooze, @NonNull ImageView imageLogo,
      @NonNull ImageView imgMediaPlay, @NonNull ImageView imgMediaStop,
      @NonNull ImageView imgSnooze, @NonNull TextView textStatus, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.contMedia = contMedia;
    this.contSnooze = contSnooze;
    this.imageLogo = imageLogo;
    this.imgMediaPlay = imgMediaPlay;
    this.imgMediaStop = imgMediaStop;
    this.imgSnooze = imgSnooze;
    this.textStatus = textStatus;
    this.textTitle = textTitle;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes are not applied, since no parent supplies
    // LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the parent only supplies LayoutParams; attachToParent true
    // with a null parent throws from addView.
    View root = inflater.inflate(R.layout.fragment_player, parent, false);
    // The parent is used twice: first to build LayoutParams during inflate, then, only when
    // attaching, to receive the view.
    if (attachToParent) {
      parent.addView(root);
    }
    // A missing view throws here, after any addView above has already attached the root.
    return bind(root);
  }

  /**
   * Works on any root holding these ids, not only one made by inflate here.
   */
  @NonNull
  public static FragmentPlayerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // id is updated before every lookup, so after a break it holds the failing view's id; if
      // img_snooze is missing, the error names img_snooze, and text_status and text_title are not
      // searched.
      id = R.id.cont_media;
      LinearLayout contMedia = ViewBindings.findChildViewById(rootView, id);
      if (contMedia == null) {
        break missingId;
      }

      id = R.id.cont_snooze;
      LinearLayout contSnooze = ViewBindings.findChildViewById(rootView, id);
      if (contSnooze == null) {
        break missingId;
      }

      id = R.id.image_logo;
      ImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageLogo == null) {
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

      id = R.id.img_snooze;
      ImageView imgSnooze = ViewBindings.findChildViewById(rootView, id);
      if (imgSnooze == null) {
        break missingId;
      }

      id = R.id.text_status;
      TextView textStatus = ViewBindings.findChildViewById(rootView, id);
      if (textStatus == null) {
        break missingId;
      }

      // This is the last lookup; passing it is the only way to reach the constructor.
      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new FragmentPlayerBinding((LinearLayout) rootView, contMedia, contSnooze, imageLogo,
          imgMediaPlay, imgMediaStop, imgSnooze, textStatus, textTitle);
    }
    // The message uses the full package:type/entry resource name of the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
