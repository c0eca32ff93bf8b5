package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

/**
 * Holds the two views of fragment_favorites; favoriteList and noFavorites are both required, so a
 * layout without either fails in bind.
 */
public final class FragmentFavoritesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView favoriteList;

  @NonNull
  public final TextView noFavorites;

  private FragmentFavoritesBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView favoriteList, @NonNull TextView noFavorites) {
    this.rootView = rootView;
    this.favoriteList = favoriteList;
    this.noFavorites = noFavorites;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFavoritesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFavoritesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the parent only supplies LayoutParams; attachToParent true
    // with a null parent throws from addView.
    View root = inflater.inflate(R.layout.fragment_favorites, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFavoritesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.favorite_list;
      RecyclerView favoriteList = ViewBindings.findChildViewById(rootView, id);
      if (favoriteList == null) {
        break missingId;
      }

      id = R.id.no_favorites;
      TextView noFavorites = ViewBindings.findChildViewById(rootView, id);
      if (noFavorites == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new FragmentFavoritesBinding((LinearLayout) rootView, favoriteList, noFavorites);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
