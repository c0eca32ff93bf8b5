/*
 * Inflates fragment_start_config and resolves its loader, its GridLayout, a progress bar and up to
 * eight numbered TextView and RelativeLayout pairs into fields. The first six pairs are required
 * and are checked in order like the other views, so the first one missing aborts bind with
 * NullPointerException naming its id. Pairs seven and eight are looked up without setting id or
 * breaking out, so their fields are simply null when the layout has no such views. Callers must
 * therefore null-check genre7, genre7Cont, genre8 and genre8Cont, while every other field is
 * non-null once bind returns.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class FragmentStartConfigBinding implements ViewBinding {
/**
 * Root of the layout, taken by casting bind's argument to ConstraintLayout.
 */
@NonNull
private final ConstraintLayout rootView;

@NonNull
public final ConstraintLayout contLoader;

/**
 * This is the androidx GridLayout, not the platform one. The generic lookup result is assigned to
 * this type, so a view of another type with this id fails with ClassCastException.
 */
@NonNull
public final GridLayout contMain;

@NonNull
public final TextView genre1;

@NonNull
public final RelativeLayout genre1Cont;

@NonNull
public final TextView genre2;

@NonNull
public final RelativeLayout genre2Cont;

@NonNull
public final TextView genre3;

@NonNull
public final RelativeLayout genre3Cont;

@NonNull
public final TextView genre4;

@NonNull
public final RelativeLayout genre4Cont;

@NonNull
public final TextView genre5;

@NonNull
public final RelativeLayout genre5Cont;

@NonNull
public final TextView genre6;

@NonNull
public final RelativeLayout genre6Cont;

/**
 * Nullable, unlike genres 1 to 6: it stays null when the layout has no genre7 view. The same holds
 * for genre7Cont, genre8 and genre8Cont.
 */
@Nullable
public final TextView genre7;

@Nullable
public final RelativeLayout genre7Cont;

@Nullable
public final TextView genre8;

@Nullable
public final RelativeLayout genre8Cont;

@NonNull
public final ProgressBar progressBarLoading;

private FragmentStartConfigBinding(@NonNull ConstraintLayout rootView,
    @NonNull ConstraintLayout contLoader, @NonNull GridLayout contMain, @NonNull TextView genre1,
    @NonNull RelativeLayout genre1Cont, @NonNull TextView genre2,
    @NonNull RelativeLayout genre2Cont, @NonNull TextView genre3,
    @NonNull RelativeLayout genre3Cont, @NonNull TextView genre4,
    @NonNull RelativeLayout genre4Cont, @NonNull TextView genre5,
    @NonNull RelativeLayout genre5Cont, @NonNull TextView genre6,
    @NonNull RelativeLayout genre6Cont, @Nullable TextView genre7,
    @Nullable RelativeLayout genre7Cont, @Nullable TextView genre8,
    @Nullable RelativeLayout genre8Cont, @NonNull ProgressBar progressBarLoading) {
  this.rootView = rootView;
  this.contLoader = contLoader;
  this.contMain = contMain;
  this.genre1 = genre1;
  this.genre1Cont = genre1Cont;
  this.genre2 = genre2;
  this.genre2Cont = genre2Cont;
  this.genre3 = genre3;
  this.genre3Cont = genre3Cont;
  this.genre4 = genre4;
  this.genre4Cont = genre4Cont;
  this.genre5 = genre5;
  this.genre5Cont = genre5Cont;
  this.genre6 = genre6;
  this.genre6Cont = genre6Cont;
  this.genre7 = genre7;
  this.genre7Cont = genre7Cont;
  this.genre8 = genre8;
  this.genre8Cont = genre8Cont;
  this.progressBarLoading = progressBarLoading;
}

@Override
@NonNull
public ConstraintLayout getRoot() {
  return rootView;
}

@NonNull
public static FragmentStartConfigBinding inflate(@NonNull LayoutInflater inflater) {
  // No parent is given, so the view gets no parent layout params and stays detached.
  return inflate(inflater, null, false);
}

@NonNull
public static FragmentStartConfigBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // The parent only supplies layout params. Attaching is done below, so attachToParent true needs
  // a non-null parent.
  View root = inflater.inflate(R.layout.fragment_start_config, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static FragmentStartConfigBinding bind(@NonNull View rootView) {
  // Each lookup records its id first so a missing view can be reported by name.
  int id;
  // Every break jumps to the error path after this block, so the return inside it is reached only
  // when all required views exist.
  missingId: {
    id = R.id.contLoader;
    ConstraintLayout contLoader = ViewBindings.findChildViewById(rootView, id);
    if (contLoader == null) {
      break missingId;
    }

    id = R.id.contMain;
    GridLayout contMain = ViewBindings.findChildViewById(rootView, id);
    if (contMain == null) {
      break missingId;
    }

    id = R.id.genre1;
    TextView genre1 = ViewBindings.findChildViewById(rootView, id);
    if (genre1 == null) {
      break missingId;
    }

    // Each text view is paired with its container and both are required. For example, a layout
    // with genre1 but no genre1Cont fails here with genre1Cont named.
    id = R.id.genre1Cont;
    RelativeLayout genre1Cont = ViewBindings.findChildViewById(rootView, id);
    if (genre1Cont == null) {
      break missingId;
    }

    id = R.id.genre2;
    TextView genre2 = ViewBindings.findChildViewById(rootView, id);
    if (genre2 == null) {
      break missingId;
    }

    id = R.id.genre2Cont;
    RelativeLayout genre2Cont = ViewBindings.findChildViewById(rootView, id);
    if (genre2Cont == null) {
      break missingId;
    }

    id = R.id.genre3;
    TextView genre3 = ViewBindings.findChildViewById(rootView, id);
    if (genre3 == null) {
      break missingId;
    }

    id = R.id.genre3Cont;
    RelativeLayout genre3Cont = ViewBindings.findChildViewById(rootView, id);
    if (genre3Cont == null) {
      break missingId;
    }

    id = R.id.genre4;
    TextView genre4 = ViewBindings.findChildViewById(rootView, id);
    if (genre4 == null) {
      break missingId;
    }

    id = R.id.genre4Cont;
    RelativeLayout genre4Cont = ViewBindings.findChildViewById(rootView, id);
    if (genre4Cont == null) {
      break missingId;
    }

    id = R.id.genre5;
    TextView genre5 = ViewBindings.findChildViewById(rootView, id);
    if (genre5 == null) {
      break missingId;
    }

    id = R.id.genre5Cont;
    RelativeLayout genre5Cont = ViewBindings.findChildViewById(rootView, id);
    if (genre5Cont == null) {
      break missingId;
    }

    id = R.id.genre6;
    TextView genre6 = ViewBindings.findChildViewById(rootView, id);
    if (genre6 == null) {
      break missingId;
    }

    id = R.id.genre6Cont;
    RelativeLayout genre6Cont = ViewBindings.findChildViewById(rootView, id);
    if (genre6Cont == null) {
      break missingId;
    }

    // Genres 7 and 8 are optional and may be absent from the layout.
    TextView genre7 = ViewBindings.findChildViewById(rootView, R.id.genre7);

    // Each optional lookup is independent, so a layout may have genre7 without genre7Cont and only
    // the missing one ends up null.
    RelativeLayout genre7Cont = ViewBindings.findChildViewById(rootView, R.id.genre7Cont);

    TextView genre8 = ViewBindings.findChildViewById(rootView, R.id.genre8);

    RelativeLayout genre8Cont = ViewBindings.findChildViewById(rootView, R.id.genre8Cont);

    // id was last set for genre6Cont. It is reassigned here so that a missing progress bar is not
    // reported under that earlier id.
    id = R.id.progress_bar_loading;
    ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
    if (progressBarLoading == null) {
      break missingId;
    }

    // For example, with a six-genre layout all required lookups pass, and this builds the binding
    // with the last four genre arguments null.
    return new FragmentStartConfigBinding((ConstraintLayout) rootView, contLoader, contMain,
        genre1, genre1Cont, genre2, genre2Cont, genre3, genre3Cont, genre4, genre4Cont, genre5,
        genre5Cont, genre6, genre6Cont, genre7, genre7Cont, genre8, genre8Cont, progressBarLoading);
  }
  // id names the failed lookup, and getResourceName turns it into package:id/name form for the
  // message.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
