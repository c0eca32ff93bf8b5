/*
 * Gives typed access to the six required views of R.layout.fragment_speakerai_speakers: a back
 * button, a header container, a loader container, a RecyclerView of speakers, a TextView with the
 * no_speakers id and a progress bar. inflate builds the tree and hands it to bind, which checks
 * each id in order and throws naming the first absent one, so a returned binding never has a null
 * field.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class FragmentSpeakeraiSpeakersBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final LinearLayout contHeader;

  @NonNull
  public final ConstraintLayout contLoader;

  @NonNull
  public final TextView noSpeakers;

  @NonNull
  public final ProgressBar progressBarLoading;

  @NonNull
  public final RecyclerView speakersList;

  /**
   * Only bind calls this, once all six lookups have succeeded.
   */
  private FragmentSpeakeraiSpeakersBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonBack, @NonNull LinearLayout contHeader,
      @NonNull ConstraintLayout contLoader, @NonNull TextView noSpeakers,
      @NonNull ProgressBar progressBarLoading, @NonNull RecyclerView speakersList) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.contHeader = contHeader;
    this.contLoader = contLoader;
    this.noSpeakers = noSpeakers;
    this.progressBarLoading = progressBarLoading;
    this.speakersList = speakersList;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSpeakeraiSpeakersBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root is left detached and without container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSpeakeraiSpeakersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false; parent contributes layout params, and the flag below alone
    // decides attaching.
    View root = inflater.inflate(R.layout.fragment_speakerai_speakers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSpeakeraiSpeakersBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // button_back comes first, so when it and speakers_list are both missing the message names
      // button_back.
      id = R.id.button_back;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.cont_header;
      LinearLayout contHeader = ViewBindings.findChildViewById(rootView, id);
      if (contHeader == null) {
        break missingId;
      }

      id = R.id.contLoader;
      ConstraintLayout contLoader = ViewBindings.findChildViewById(rootView, id);
      if (contLoader == null) {
        break missingId;
      }

      id = R.id.no_speakers;
      TextView noSpeakers = ViewBindings.findChildViewById(rootView, id);
      if (noSpeakers == null) {
        break missingId;
      }

      id = R.id.progress_bar_loading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      // speakers_list is checked last, so its absence is reported only when the five earlier views
      // all exist.
      id = R.id.speakers_list;
      RecyclerView speakersList = ViewBindings.findChildViewById(rootView, id);
      if (speakersList == null) {
        break missingId;
      }

      // Needs the root to be a ConstraintLayout; a LinearLayout root, as in some sibling layouts,
      // would throw ClassCastException here.
      return new FragmentSpeakeraiSpeakersBinding((ConstraintLayout) rootView, buttonBack,
          contHeader, contLoader, noSpeakers, progressBarLoading, speakersList);
    }
    // getResourceName maps the int id to its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
