/*
 * Gives typed access to the eight required views of R.layout.fragment_speakerai_candidates: two
 * buttons, three containers, two text views and a progress bar. Both inflate overloads end in
 * bind, which can also be called on an existing tree; it resolves the ids in a fixed order and
 * either builds the binding with all eight or throws naming the first that is absent. getRoot
 * returns the ConstraintLayout that bind cast from the given root.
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

public final class FragmentSpeakeraiCandidatesBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonCancel;

  @NonNull
  public final LinearLayout candidatesCont;

  @NonNull
  public final ConstraintLayout contLoader;

  @NonNull
  public final LinearLayout contMain;

  @NonNull
  public final TextView howManySpeakers;

  @NonNull
  public final ProgressBar progressBarLoading;

  @NonNull
  public final TextView textCaution;

  private FragmentSpeakeraiCandidatesBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonBack, @NonNull Button buttonCancel,
      @NonNull LinearLayout candidatesCont, @NonNull ConstraintLayout contLoader,
      @NonNull LinearLayout contMain, @NonNull TextView howManySpeakers,
      @NonNull ProgressBar progressBarLoading, @NonNull TextView textCaution) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonCancel = buttonCancel;
    this.candidatesCont = candidatesCont;
    this.contLoader = contLoader;
    this.contMain = contMain;
    this.howManySpeakers = howManySpeakers;
    this.progressBarLoading = progressBarLoading;
    this.textCaution = textCaution;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSpeakeraiCandidatesBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: no parent, so no container layout params and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSpeakeraiCandidatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated detached; whether it joins parent is decided only by attachToParent below.
    View root = inflater.inflate(R.layout.fragment_speakerai_candidates, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSpeakeraiCandidatesBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Order matters for the message: if button_back and text_caution are both absent, the
      // exception names button_back, the first checked.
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

      id = R.id.candidatesCont;
      LinearLayout candidatesCont = ViewBindings.findChildViewById(rootView, id);
      if (candidatesCont == null) {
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

      id = R.id.how_many_speakers;
      TextView howManySpeakers = ViewBindings.findChildViewById(rootView, id);
      if (howManySpeakers == null) {
        break missingId;
      }

      // R.id.progress_bar_loading is the same constant used by other layouts bound here, but the
      // lookup searches only beneath this rootView, so it finds this layout's bar.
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

      // The ConstraintLayout cast needs the layout's root to be that class; the eight children
      // follow the constructor's parameter order.
      return new FragmentSpeakeraiCandidatesBinding((ConstraintLayout) rootView, buttonBack,
          buttonCancel, candidatesCont, contLoader, contMain, howManySpeakers, progressBarLoading,
          textCaution);
    }
    // id still holds the constant set just before the failing lookup, which getResourceName
    // renders as a package:type/entry string.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
