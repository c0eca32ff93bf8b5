/*
 * Wraps one inflated list_item_speaker layout in typed, final view references so callers reach its
 * views without repeated id lookups. Both inflate overloads end in bind, which resolves every
 * required child once, in a fixed order, and builds the instance only when all of them are found.
 * The root LinearLayout is both the value of getRoot and contOuter, so the outer container is
 * never searched for by id. Because the fields are final, a binding stays tied to the one view
 * tree it was built from.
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

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.rh.R;

public final class ListItemSpeakerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contDots;

  @NonNull
  public final LinearLayout contOuter;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final ImageView imgDots;

  @NonNull
  public final ImageView imgEye;

  @NonNull
  public final LinearProgressIndicator progress;

  @NonNull
  public final TextView textStatus;

  @NonNull
  public final TextView textTitle;

  private ListItemSpeakerBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contDots,
      @NonNull LinearLayout contOuter, @NonNull ConstraintLayout container,
      @NonNull ImageView imageLogo, @NonNull ImageView imgDots, @NonNull ImageView imgEye,
      @NonNull LinearProgressIndicator progress, @NonNull TextView textStatus,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.contDots = contDots;
    this.contOuter = contOuter;
    this.container = container;
    this.imageLogo = imageLogo;
    this.imgDots = imgDots;
    this.imgEye = imgEye;
    this.progress = progress;
    this.textStatus = textStatus;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSpeakerBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root gets no parent layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSpeakerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the call returns the layout's own root rather than the
    // parent. Attaching is then done by hand, and a given parent still supplies layout params.
    View root = inflater.inflate(R.layout.list_item_speaker, parent, false);
    if (attachToParent) {
      // A true flag with a null parent fails here with NullPointerException, so attaching requires
      // a parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSpeakerBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Lookups stop at the first absent view. For example, if cont_dots is found but container is
    // not, id holds R.id.container when the block is left, and the later views are never checked.
    missingId: {
      id = R.id.cont_dots;
      LinearLayout contDots = ViewBindings.findChildViewById(rootView, id);
      if (contDots == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after cont_dots has
      // already been found.
      LinearLayout contOuter = (LinearLayout) rootView;

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.image_logo;
      ImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageLogo == null) {
        break missingId;
      }

      id = R.id.img_dots;
      ImageView imgDots = ViewBindings.findChildViewById(rootView, id);
      if (imgDots == null) {
        break missingId;
      }

      id = R.id.img_eye;
      ImageView imgEye = ViewBindings.findChildViewById(rootView, id);
      if (imgEye == null) {
        break missingId;
      }

      id = R.id.progress;
      LinearProgressIndicator progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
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

      return new ListItemSpeakerBinding((LinearLayout) rootView, contDots, contOuter, container,
          imageLogo, imgDots, imgEye, progress, textStatus, textTitle);
    }
    // The name comes from the id left by the failed lookup, in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
