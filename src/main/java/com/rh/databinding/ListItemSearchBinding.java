/*
 * Gives typed access to the views of the list_item_search layout: a favorite container and two
 * favorite icons, a media-play container and icon, a ConstraintLayout container, a logo, and title
 * and genre text. No field aliases the root, so the LinearLayout root is reachable only through
 * getRoot. Both inflate overloads end in bind, which alone calls the private constructor, so an
 * instance exists only when all nine children were found.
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

public final class ListItemSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contFavorite;

  @NonNull
  public final LinearLayout contMediaPlay;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final ImageView imageLogo;

  @NonNull
  public final ImageView imgFavoriteNo;

  /**
   * Both favorite icons are looked up and required, so removing either from the layout makes bind
   * throw.
   */
  @NonNull
  public final ImageView imgFavoriteYes;

  @NonNull
  public final ImageView imgMediaPlay;

  @NonNull
  public final TextView textGenres;

  @NonNull
  public final TextView textTitle;

  private ListItemSearchBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contFavorite,
      @NonNull LinearLayout contMediaPlay, @NonNull ConstraintLayout container,
      @NonNull ImageView imageLogo, @NonNull ImageView imgFavoriteNo,
      @NonNull ImageView imgFavoriteYes, @NonNull ImageView imgMediaPlay,
      @NonNull TextView textGenres, @NonNull TextView textTitle) {
    this.rootView = rootView;
    this.contFavorite = contFavorite;
    this.contMediaPlay = contMediaPlay;
    this.container = container;
    this.imageLogo = imageLogo;
    this.imgFavoriteNo = imgFavoriteNo;
    this.imgFavoriteYes = imgFavoriteYes;
    this.imgMediaPlay = imgMediaPlay;
    this.textGenres = textGenres;
    this.textTitle = textTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is neither attached nor given parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout root for bind; attaching happens
    // separately and only when asked.
    View root = inflater.inflate(R.layout.list_item_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemSearchBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Nine lookups run in field order, each setting id first, so a break leaves id on the first
    // missing view. Example: with the first four found but img_favorite_no missing, the message
    // names img_favorite_no and img_favorite_yes is never checked.
    missingId: {
      id = R.id.cont_favorite;
      LinearLayout contFavorite = ViewBindings.findChildViewById(rootView, id);
      if (contFavorite == null) {
        break missingId;
      }

      id = R.id.cont_media_play;
      LinearLayout contMediaPlay = ViewBindings.findChildViewById(rootView, id);
      if (contMediaPlay == null) {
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

      id = R.id.img_favorite_no;
      ImageView imgFavoriteNo = ViewBindings.findChildViewById(rootView, id);
      if (imgFavoriteNo == null) {
        break missingId;
      }

      id = R.id.img_favorite_yes;
      ImageView imgFavoriteYes = ViewBindings.findChildViewById(rootView, id);
      if (imgFavoriteYes == null) {
        break missingId;
      }

      id = R.id.img_media_play;
      ImageView imgMediaPlay = ViewBindings.findChildViewById(rootView, id);
      if (imgMediaPlay == null) {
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

      // With no field aliasing the root, this cast is the only type check on it; a
      // non-LinearLayout root throws ClassCastException only after all nine lookups succeed.
      return new ListItemSearchBinding((LinearLayout) rootView, contFavorite, contMediaPlay,
          container, imageLogo, imgFavoriteNo, imgFavoriteYes, imgMediaPlay, textGenres, textTitle);
    }
    // The resource name, in package:type/entry form, turns the numeric id into a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
