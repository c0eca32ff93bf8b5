/*
 * Inflates list_item_alarm and resolves a container, an ImageView and two TextViews into fields,
 * alongside contOuter, which is the root view itself. inflate hands the new view to bind. bind
 * checks the four child ids in order and throws NullPointerException naming the first one that is
 * absent.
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

public final class ListItemAlarmBinding implements ViewBinding {
@NonNull
private final LinearLayout rootView;

/**
 * Same object as rootView and getRoot(), not a separate child. bind fills it by casting the root
 * rather than looking it up.
 */
@NonNull
public final LinearLayout contOuter;

@NonNull
public final ConstraintLayout container;

@NonNull
public final ImageView imageLogo;

@NonNull
public final TextView textGenres;

@NonNull
public final TextView textTitle;

private ListItemAlarmBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contOuter,
    @NonNull ConstraintLayout container, @NonNull ImageView imageLogo,
    @NonNull TextView textGenres, @NonNull TextView textTitle) {
  this.rootView = rootView;
  this.contOuter = contOuter;
  this.container = container;
  this.imageLogo = imageLogo;
  this.textGenres = textGenres;
  this.textTitle = textTitle;
}

@Override
@NonNull
public LinearLayout getRoot() {
  return rootView;
}

@NonNull
public static ListItemAlarmBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static ListItemAlarmBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // The parent only supplies layout params here. With attachToParent false the caller adds the
  // view itself, and with true the parent must be non-null.
  View root = inflater.inflate(R.layout.list_item_alarm, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static ListItemAlarmBinding bind(@NonNull View rootView) {
  // Each lookup records its id first so a missing view can be reported by name.
  int id;
  missingId: {
    // Taken from the root by cast, so it needs no id check and can never be the missing view. If
    // the root is not a LinearLayout, the cast fails with ClassCastException.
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

    return new ListItemAlarmBinding((LinearLayout) rootView, contOuter, container, imageLogo,
        textGenres, textTitle);
  }
  // If text_title is missing, id holds R.id.text_title and the message reads the fixed prefix
  // followed by that id's package:id/text_title name.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
