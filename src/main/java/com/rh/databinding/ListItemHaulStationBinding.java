/*
 * Gives typed access to the views of the list_item_haul_station layout: haste and download
 * containers with their icons, a ConstraintLayout container and a title. Both inflate overloads
 * end in bind, the only caller of the private constructor. An instance therefore holds all six
 * looked-up children plus the LinearLayout root, which is also exposed as contOuter.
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

public final class ListItemHaulStationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contHaste;

  @NonNull
  public final LinearLayout contMediaDownload;

  /**
   * Same object as the root; bind assigns it without a lookup.
   */
  @NonNull
  public final LinearLayout contOuter;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imgHaste;

  @NonNull
  public final ImageView imgMediaDownload;

  @NonNull
  public final TextView textTitle;

  private ListItemHaulStationBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contHaste, @NonNull LinearLayout contMediaDownload,
      @NonNull LinearLayout contOuter, @NonNull ConstraintLayout container,
      @NonNull ImageView imgHaste, @NonNull ImageView imgMediaDownload,
      @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.contHaste = contHaste;
    this.contMediaDownload = contMediaDownload;
    this.contOuter = contOuter;
    this.container = container;
    this.imgHaste = imgHaste;
    this.imgMediaDownload = imgMediaDownload;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemHaulStationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemHaulStationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout root itself, which bind needs; parent,
    // when given, still shapes the root's layout params.
    View root = inflater.inflate(R.layout.list_item_haul_station, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemHaulStationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is written before each lookup, so a break leaves it on the first missing view. Example:
    // if cont_haste is absent, the block exits at once with id equal to R.id.cont_haste and none
    // of the other five lookups runs.
    missingId: {
      id = R.id.cont_haste;
      LinearLayout contHaste = ViewBindings.findChildViewById(rootView, id);
      if (contHaste == null) {
        break missingId;
      }

      id = R.id.cont_media_download;
      LinearLayout contMediaDownload = ViewBindings.findChildViewById(rootView, id);
      if (contMediaDownload == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here; id is not changed by
      // this step.
      LinearLayout contOuter = (LinearLayout) rootView;

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.img_haste;
      ImageView imgHaste = ViewBindings.findChildViewById(rootView, id);
      if (imgHaste == null) {
        break missingId;
      }

      id = R.id.img_media_download;
      ImageView imgMediaDownload = ViewBindings.findChildViewById(rootView, id);
      if (imgMediaDownload == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new ListItemHaulStationBinding((LinearLayout) rootView, contHaste, contMediaDownload,
          contOuter, container, imgHaste, imgMediaDownload, textTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message names
    // the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
