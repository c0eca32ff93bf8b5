/*
 * Gives typed access to the eleven public view fields of the list_item_favorite layout: dots,
 * media-play and reorder controls, a ConstraintLayout container, a logo, and title and genre text.
 * Callers inflate through either inflate overload or pass an existing root to bind. Every path
 * ends in bind, which alone calls the private constructor. An instance therefore exists only when
 * all ten looked-up views were found.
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

public final class ListItemFavoriteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contDots;

  @NonNull
  public final LinearLayout contMediaPlay;

  /**
   * Not a child: bind stores the root here, so this field and getRoot refer to the same
   * LinearLayout.
   */
  @NonNull
  public final LinearLayout contOuter;

  @NonNull
  public final LinearLayout contReorder;

  /**
   * Typed as ConstraintLayout, so the view with this id must be that class or a subclass, or the
   * assignment from the generic lookup in bind throws ClassCastException.
   */
  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final ImageView imgDots;

  @NonNull
  public final ImageView imgMediaPlay;

  @NonNull
  public final ImageView imgReorder;

  @NonNull
  public final TextView textGenres;

  @NonNull
  public final TextView textTitle;

  private ListItemFavoriteBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contDots,
      @NonNull LinearLayout contMediaPlay, @NonNull LinearLayout contOuter,
      @NonNull LinearLayout contReorder, @NonNull ConstraintLayout container,
      @NonNull ImageView imageLogo, @NonNull ImageView imgDots, @NonNull ImageView imgMediaPlay,
      @NonNull ImageView imgReorder, @NonNull TextView textGenres, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.contDots = contDots;
    this.contMediaPlay = contMediaPlay;
    this.contOuter = contOuter;
    this.contReorder = contReorder;
    this.container = container;
    this.imageLogo = imageLogo;
    this.imgDots = imgDots;
    this.imgMediaPlay = imgMediaPlay;
    this.imgReorder = imgReorder;
    this.textGenres = textGenres;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemFavoriteBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the new root detached and without parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemFavoriteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params for that parent
    // while still returning the layout root itself, which bind expects.
    View root = inflater.inflate(R.layout.list_item_favorite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemFavoriteBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in field order and each sets id first, so the first null breaks out with id
    // still naming that view. Example: with cont_dots and cont_media_play present but cont_reorder
    // absent, the message names cont_reorder and no later lookup runs.
    missingId: {
      id = R.id.cont_dots;
      LinearLayout contDots = ViewBindings.findChildViewById(rootView, id);
      if (contDots == null) {
        break missingId;
      }

      id = R.id.cont_media_play;
      LinearLayout contMediaPlay = ViewBindings.findChildViewById(rootView, id);
      if (contMediaPlay == null) {
        break missingId;
      }

      // Taken from the root rather than looked up, and placed mid-sequence without touching id, so
      // a missing view is never reported as the root.
      LinearLayout contOuter = (LinearLayout) rootView;

      id = R.id.cont_reorder;
      LinearLayout contReorder = ViewBindings.findChildViewById(rootView, id);
      if (contReorder == null) {
        break missingId;
      }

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

      id = R.id.img_media_play;
      ImageView imgMediaPlay = ViewBindings.findChildViewById(rootView, id);
      if (imgMediaPlay == null) {
        break missingId;
      }

      id = R.id.img_reorder;
      ImageView imgReorder = ViewBindings.findChildViewById(rootView, id);
      if (imgReorder == null) {
        break missingId;
      }

      id = R.id.text_genres;
      TextView textGenres = ViewBindings.findChildViewById(rootView, id);
      if (textGenres == null) {
        break missingId;
      }

      id = R.id.text_title;
      TextView textTitle = ViewBindings.findChildViewById(rootView, id);
      if (textTitle == null) {
        break missingId;
      }

      return new ListItemFavoriteBinding((LinearLayout) rootView, contDots, contMediaPlay, contOuter,
          contReorder, container, imageLogo, imgDots, imgMediaPlay, imgReorder, textGenres,
          textTitle);
    }
    // Reached only through a break; the resource name, in package:type/entry form, turns the
    // numeric id into a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
