/*
 * Inflates the fragment_speakerai_youtube layout and resolves eight child views into final fields,
 * so callers reach them without their own findViewById calls. Both inflate overloads end in bind,
 * which can also be used on its own with a view that was inflated elsewhere. bind looks the views
 * up in a fixed order. It either builds the binding from all of them or throws
 * NullPointerException naming the first id it could not find. getRoot hands back the same root
 * view that bind received.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class FragmentSpeakeraiYoutubeBinding implements ViewBinding {
/**
 * Root of the layout. bind casts its argument to ConstraintLayout, so a root of another type fails
 * there with ClassCastException rather than with the missing-view error.
 */
@NonNull
private final ConstraintLayout rootView;

@NonNull
public final Button buttonBack;

@NonNull
public final Button buttonCancel;

@NonNull
public final Button buttonSubmit;

@NonNull
public final ConstraintLayout contLoader;

@NonNull
public final LinearLayout contMain;

@NonNull
public final ProgressBar progressBarLoading;

@NonNull
public final TextView textCaution;

@NonNull
public final EditText textYoutubeLink;

private FragmentSpeakeraiYoutubeBinding(@NonNull ConstraintLayout rootView,
    @NonNull Button buttonBack, @NonNull Button buttonCancel, @NonNull Button buttonSubmit,
    @NonNull ConstraintLayout contLoader, @NonNull LinearLayout contMain,
    @NonNull ProgressBar progressBarLoading, @NonNull TextView textCaution,
    @NonNull EditText textYoutubeLink) {
  this.rootView = rootView;
  this.buttonBack = buttonBack;
  this.buttonCancel = buttonCancel;
  this.buttonSubmit = buttonSubmit;
  this.contLoader = contLoader;
  this.contMain = contMain;
  this.progressBarLoading = progressBarLoading;
  this.textCaution = textCaution;
  this.textYoutubeLink = textYoutubeLink;
}

@Override
@NonNull
public ConstraintLayout getRoot() {
  return rootView;
}

@NonNull
public static FragmentSpeakeraiYoutubeBinding inflate(@NonNull LayoutInflater inflater) {
  // Short form with no parent, so the view gets no layout params from a parent and is left
  // detached.
  return inflate(inflater, null, false);
}

@NonNull
public static FragmentSpeakeraiYoutubeBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // The parent is passed only so the inflater can build layout params for it. Attaching is always
  // false here and is handled by the branch below, so attachToParent true with a null parent
  // throws at addView.
  View root = inflater.inflate(R.layout.fragment_speakerai_youtube, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static FragmentSpeakeraiYoutubeBinding bind(@NonNull View rootView) {
  // Each lookup records its id first so a missing view can be reported by name.
  int id;
  // A break out of this labelled block skips the return and falls through to the error path, so
  // the block ends normally only when every view was found.
  missingId: {
    id = R.id.button_back;
    Button buttonBack = ViewBindings.findChildViewById(rootView, id);
    if (buttonBack == null) {
      break missingId;
    }

    id = R.id.button_cancel;
    Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
    if (buttonCancel == null) {
      break missingId;
    }

    id = R.id.button_submit;
    Button buttonSubmit = ViewBindings.findChildViewById(rootView, id);
    if (buttonSubmit == null) {
      break missingId;
    }

    id = R.id.contLoader;
    ConstraintLayout contLoader = ViewBindings.findChildViewById(rootView, id);
    if (contLoader == null) {
      break missingId;
    }

    id = R.id.contMain;
    LinearLayout contMain = ViewBindings.findChildViewById(rootView, id);
    if (contMain == null) {
      break missingId;
    }

    id = R.id.progress_bar_loading;
    ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
    if (progressBarLoading == null) {
      break missingId;
    }

    id = R.id.text_caution;
    TextView textCaution = ViewBindings.findChildViewById(rootView, id);
    if (textCaution == null) {
      break missingId;
    }

    id = R.id.text_youtube_link;
    EditText textYoutubeLink = ViewBindings.findChildViewById(rootView, id);
    if (textYoutubeLink == null) {
      break missingId;
    }

    return new FragmentSpeakeraiYoutubeBinding((ConstraintLayout) rootView, buttonBack,
        buttonCancel, buttonSubmit, contLoader, contMain, progressBarLoading, textCaution,
        textYoutubeLink);
  }
  // id still holds the value set just before the failed lookup. getResourceName turns it into
  // package:id/name form, so for example a missing button_cancel is reported by its full resource
  // name after the fixed message.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
