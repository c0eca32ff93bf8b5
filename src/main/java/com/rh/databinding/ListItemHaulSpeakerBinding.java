/*
 * Gives typed access to the views of the list_item_haul_speaker layout: expand and shrink
 * containers and icons, a cont_shrink_expand container, a ConstraintLayout container, a logo and a
 * title. Each inflate overload ends in bind, the sole caller of the private constructor. An
 * instance therefore exists only once all eight looked-up children were found under a LinearLayout
 * root.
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

public final class ListItemHaulSpeakerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contExpand;

  /**
   * Holds the root itself, assigned by bind without a lookup, so it equals getRoot().
   */
  @NonNull
  public final LinearLayout contOuter;

  @NonNull
  public final LinearLayout contShrink;

  @NonNull
  public final LinearLayout contShrinkExpand;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final ImageView imgExpand;

  @NonNull
  public final ImageView imgShrink;

  @NonNull
  public final TextView textTitle;

  private ListItemHaulSpeakerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contExpand, @NonNull LinearLayout contOuter,
      @NonNull LinearLayout contShrink, @NonNull LinearLayout contShrinkExpand,
      @NonNull ConstraintLayout container, @NonNull ImageView imageLogo,
      @NonNull ImageView imgExpand, @NonNull ImageView imgShrink, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.contExpand = contExpand;
    this.contOuter = contOuter;
    this.contShrink = contShrink;
    this.contShrinkExpand = contShrinkExpand;
    this.container = container;
    this.imageLogo = imageLogo;
    this.imgExpand = imgExpand;
    this.imgShrink = imgShrink;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemHaulSpeakerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means no parent layout params and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemHaulSpeakerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed to false so the call returns the layout root for bind; attaching is
    // done by hand only when attachToParent is true.
    View root = inflater.inflate(R.layout.list_item_haul_speaker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemHaulSpeakerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every lookup sets id first, so a break carries the id of the first missing view. Example:
    // with cont_expand found, contOuter taken from the root, and cont_shrink missing, id equals
    // R.id.cont_shrink at the break and the message names it.
    missingId: {
      id = R.id.cont_expand;
      LinearLayout contExpand = ViewBindings.findChildViewById(rootView, id);
      if (contExpand == null) {
        break missingId;
      }

      // Taken before cont_shrink is checked; a root that is not a LinearLayout throws
      // ClassCastException here, before any later lookup.
      LinearLayout contOuter = (LinearLayout) rootView;

      id = R.id.cont_shrink;
      LinearLayout contShrink = ViewBindings.findChildViewById(rootView, id);
      if (contShrink == null) {
        break missingId;
      }

      id = R.id.cont_shrink_expand;
      LinearLayout contShrinkExpand = ViewBindings.findChildViewById(rootView, id);
      if (contShrinkExpand == null) {
        break missingId;
      }

      id = R.id.container;
      // The generic lookup is assigned to a ConstraintLayout, so a view of another class under
      // this id fails with ClassCastException instead of a null break.
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.image_logo;
      ImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageLogo == null) {
        break missingId;
      }

      id = R.id.img_expand;
      ImageView imgExpand = ViewBindings.findChildViewById(rootView, id);
      if (imgExpand == null) {
        break missingId;
      }

      id = R.id.img_shrink;
      ImageView imgShrink = ViewBindings.findChildViewById(rootView, id);
      if (imgShrink == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new ListItemHaulSpeakerBinding((LinearLayout) rootView, contExpand, contOuter,
          contShrink, contShrinkExpand, container, imageLogo, imgExpand, imgShrink, textTitle);
    }
    // Only reached through a break; the resource name, in package:type/entry form, makes the
    // numeric id readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
