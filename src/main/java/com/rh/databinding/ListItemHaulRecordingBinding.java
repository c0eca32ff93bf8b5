/*
 * Gives typed access to the views of the list_item_haul_recording layout: download and play
 * containers with their icons, a ConstraintLayout container, and probability and time text views.
 * Each inflate overload ends in bind, the only caller of the private constructor, so an instance
 * always holds all seven looked-up children plus the root. The root doubles as contOuter, so both
 * names refer to one LinearLayout.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class ListItemHaulRecordingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contMediaDownload;

  @NonNull
  public final LinearLayout contMediaPlay;

  /**
   * Same object as the root; bind assigns it without a lookup.
   */
  @NonNull
  public final LinearLayout contOuter;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imgMediaDownload;

  @NonNull
  public final ImageView imgMediaPlay;

  @NonNull
  public final TextView textProbability;

  @NonNull
  public final TextView textTime;

  private ListItemHaulRecordingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contMediaDownload, @NonNull LinearLayout contMediaPlay,
      @NonNull LinearLayout contOuter, @NonNull ConstraintLayout container,
      @NonNull ImageView imgMediaDownload, @NonNull ImageView imgMediaPlay,
      @NonNull TextView textProbability, @NonNull TextView textTime) {
    this.rootView = rootView;
    this.contMediaDownload = contMediaDownload;
    this.contMediaPlay = contMediaPlay;
    this.contOuter = contOuter;
    this.container = container;
    this.imgMediaDownload = imgMediaDownload;
    this.imgMediaPlay = imgMediaPlay;
    this.textProbability = textProbability;
    this.textTime = textTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemHaulRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemHaulRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so the layout root, not the parent, is returned and
    // passed to bind; the attach step below is separate.
    View root = inflater.inflate(R.layout.list_item_haul_recording, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemHaulRecordingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step records the id before looking it up, so a break leaves id on the first view not
    // found. Example: if cont_media_download and cont_media_play are found but container is
    // missing, the exception names container and the four later lookups are skipped.
    missingId: {
      id = R.id.cont_media_download;
      LinearLayout contMediaDownload = ViewBindings.findChildViewById(rootView, id);
      if (contMediaDownload == null) {
        break missingId;
      }

      id = R.id.cont_media_play;
      LinearLayout contMediaPlay = ViewBindings.findChildViewById(rootView, id);
      if (contMediaPlay == null) {
        break missingId;
      }

      // Casts the root, throwing ClassCastException if it is not a LinearLayout; id is untouched
      // so error messages stay tied to lookups.
      LinearLayout contOuter = (LinearLayout) rootView;

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.img_media_download;
      ImageView imgMediaDownload = ViewBindings.findChildViewById(rootView, id);
      if (imgMediaDownload == null) {
        break missingId;
      }

      id = R.id.img_media_play;
      ImageView imgMediaPlay = ViewBindings.findChildViewById(rootView, id);
      if (imgMediaPlay == null) {
        break missingId;
      }

      id = R.id.text_probability;
      TextView textProbability = ViewBindings.findChildViewById(rootView, id);
      if (textProbability == null) {
        break missingId;
      }

      id = R.id.text_time;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      return new ListItemHaulRecordingBinding((LinearLayout) rootView, contMediaDownload,
          contMediaPlay, contOuter, container, imgMediaDownload, imgMediaPlay, textProbability,
          textTime);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
