/*
 * Inflates fragment_speakerai_youtube_info and resolves eleven child views into final fields.
 * Seven of them share names with the other speakerai binding, which also has a link EditText that
 * this one lacks, and four are extra TextViews: verdict, videoLength, waitCaution and
 * youtubeTitle. The inflate overloads funnel into bind, which can also wrap a view inflated
 * elsewhere. bind checks each id in declaration order and stops at the first lookup that returns
 * null, throwing NullPointerException with that id's resource name; otherwise it builds the
 * binding with every field non-null. Fields are final and set once in the private constructor, so
 * a binding always reflects the views found when bind ran.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class FragmentSpeakeraiYoutubeInfoBinding implements ViewBinding {
/**
 * Root of the layout. bind casts its argument to ConstraintLayout, so a layout whose top view has
 * another type fails with ClassCastException.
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

/**
 * Like the three fields after it, this is a plain TextView that the binding never writes to. bind
 * still requires all four to exist in the layout.
 */
@NonNull
public final TextView verdict;

@NonNull
public final TextView videoLength;

@NonNull
public final TextView waitCaution;

@NonNull
public final TextView youtubeTitle;

private FragmentSpeakeraiYoutubeInfoBinding(@NonNull ConstraintLayout rootView,
    @NonNull Button buttonBack, @NonNull Button buttonCancel, @NonNull Button buttonSubmit,
    @NonNull ConstraintLayout contLoader, @NonNull LinearLayout contMain,
    @NonNull ProgressBar progressBarLoading, @NonNull TextView textCaution,
    @NonNull TextView verdict, @NonNull TextView videoLength, @NonNull TextView waitCaution,
    @NonNull TextView youtubeTitle) {
  this.rootView = rootView;
  this.buttonBack = buttonBack;
  this.buttonCancel = buttonCancel;
  this.buttonSubmit = buttonSubmit;
  this.contLoader = contLoader;
  this.contMain = contMain;
  this.progressBarLoading = progressBarLoading;
  this.textCaution = textCaution;
  this.verdict = verdict;
  this.videoLength = videoLength;
  this.waitCaution = waitCaution;
  this.youtubeTitle = youtubeTitle;
}

@Override
@NonNull
public ConstraintLayout getRoot() {
  return rootView;
}

@NonNull
public static FragmentSpeakeraiYoutubeInfoBinding inflate(@NonNull LayoutInflater inflater) {
  // No parent is given, so the view is inflated without parent layout params and stays detached.
  return inflate(inflater, null, false);
}

@NonNull
public static FragmentSpeakeraiYoutubeInfoBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // The parent only supplies layout params here, because the inflater is told not to attach.
  // Attaching happens below, which means attachToParent true requires a non-null parent.
  View root = inflater.inflate(R.layout.fragment_speakerai_youtube_info, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static FragmentSpeakeraiYoutubeInfoBinding bind(@NonNull View rootView) {
  // Each lookup records its id first so a missing view can be reported by name.
  int id;
  // Any break leaves this block before the return, so the code after it runs only for a missing
  // view.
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

    id = R.id.verdict;
    TextView verdict = ViewBindings.findChildViewById(rootView, id);
    if (verdict == null) {
      break missingId;
    }

    id = R.id.video_length;
    TextView videoLength = ViewBindings.findChildViewById(rootView, id);
    if (videoLength == null) {
      break missingId;
    }

    id = R.id.wait_caution;
    TextView waitCaution = ViewBindings.findChildViewById(rootView, id);
    if (waitCaution == null) {
      break missingId;
    }

    id = R.id.youtube_title;
    TextView youtubeTitle = ViewBindings.findChildViewById(rootView, id);
    if (youtubeTitle == null) {
      break missingId;
    }

    // Reached only when all eleven lookups returned non-null, which is what lets the fields be
    // marked @NonNull.
    return new FragmentSpeakeraiYoutubeInfoBinding((ConstraintLayout) rootView, buttonBack,
        buttonCancel, buttonSubmit, contLoader, contMain, progressBarLoading, textCaution, verdict,
        videoLength, waitCaution, youtubeTitle);
  }
  // If verdict is absent, id equals R.id.verdict here and the message ends with that id's full
  // resource name in package:id/verdict form.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
