/*
 * Gives typed access to the fourteen required views of R.layout.fragment_speakerai_haul: six
 * buttons, seven containers and a progress bar. inflate produces the tree and passes it to bind,
 * which resolves each id in a fixed order and stops at the first one it cannot find, so the
 * private constructor runs only when all fourteen exist. The resulting fields are final, so a
 * binding keeps the views found at bind time for its whole life.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class FragmentSpeakeraiHaulBinding implements ViewBinding {
  /**
   * Cast to ConstraintLayout in bind, so the layout's root must be that class.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonLoadRecordings10;

  @NonNull
  public final Button buttonLoadRecordings11;

  @NonNull
  public final Button buttonSpeakers10;

  @NonNull
  public final Button buttonSpeakers2;

  @NonNull
  public final Button buttonTrain1;

  @NonNull
  public final Button buttonTrain2;

  /**
   * Footer and header containers are all LinearLayouts; bind fails if any of the four is absent
   * from the layout.
   */
  @NonNull
  public final LinearLayout contFooter10;

  @NonNull
  public final LinearLayout contFooter11;

  @NonNull
  public final LinearLayout contHaul;

  @NonNull
  public final LinearLayout contHeader1;

  @NonNull
  public final LinearLayout contHeader2;

  @NonNull
  public final ConstraintLayout contLoader;

  @NonNull
  public final LinearLayout contMain;

  @NonNull
  public final ProgressBar progressBarLoading;

  /**
   * Private: instances come only from bind, after every lookup has returned a non-null view.
   */
  private FragmentSpeakeraiHaulBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonLoadRecordings10, @NonNull Button buttonLoadRecordings11,
      @NonNull Button buttonSpeakers10, @NonNull Button buttonSpeakers2,
      @NonNull Button buttonTrain1, @NonNull Button buttonTrain2, @NonNull LinearLayout contFooter10,
      @NonNull LinearLayout contFooter11, @NonNull LinearLayout contHaul,
      @NonNull LinearLayout contHeader1, @NonNull LinearLayout contHeader2,
      @NonNull ConstraintLayout contLoader, @NonNull LinearLayout contMain,
      @NonNull ProgressBar progressBarLoading) {
    this.rootView = rootView;
    this.buttonLoadRecordings10 = buttonLoadRecordings10;
    this.buttonLoadRecordings11 = buttonLoadRecordings11;
    this.buttonSpeakers10 = buttonSpeakers10;
    this.buttonSpeakers2 = buttonSpeakers2;
    this.buttonTrain1 = buttonTrain1;
    this.buttonTrain2 = buttonTrain2;
    this.contFooter10 = contFooter10;
    this.contFooter11 = contFooter11;
    this.contHaul = contHaul;
    this.contHeader1 = contHeader1;
    this.contHeader2 = contHeader2;
    this.contLoader = contLoader;
    this.contMain = contMain;
    this.progressBarLoading = progressBarLoading;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSpeakeraiHaulBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root has no container layout params and is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSpeakeraiHaulBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is fixed at false; a parent only provides layout params, and addView below
    // attaches on request.
    View root = inflater.inflate(R.layout.fragment_speakerai_haul, parent, false);
    // A true flag reaches parent.addView, so callers attaching must pass a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSpeakeraiHaulBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups follow this listed order; with cont_header1 and progress_bar_loading both absent,
      // id is left at R.id.cont_header1 and the exception names it, since later ids are never
      // tried.
      id = R.id.button_load_recordings10;
      Button buttonLoadRecordings10 = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoadRecordings10 == null) {
        break missingId;
      }

      id = R.id.button_load_recordings11;
      Button buttonLoadRecordings11 = ViewBindings.findChildViewById(rootView, id);
      if (buttonLoadRecordings11 == null) {
        break missingId;
      }

      id = R.id.button_speakers10;
      Button buttonSpeakers10 = ViewBindings.findChildViewById(rootView, id);
      if (buttonSpeakers10 == null) {
        break missingId;
      }

      id = R.id.button_speakers2;
      Button buttonSpeakers2 = ViewBindings.findChildViewById(rootView, id);
      if (buttonSpeakers2 == null) {
        break missingId;
      }

      id = R.id.button_train1;
      Button buttonTrain1 = ViewBindings.findChildViewById(rootView, id);
      if (buttonTrain1 == null) {
        break missingId;
      }

      id = R.id.button_train2;
      Button buttonTrain2 = ViewBindings.findChildViewById(rootView, id);
      if (buttonTrain2 == null) {
        break missingId;
      }

      id = R.id.cont_footer10;
      LinearLayout contFooter10 = ViewBindings.findChildViewById(rootView, id);
      if (contFooter10 == null) {
        break missingId;
      }

      id = R.id.cont_footer11;
      LinearLayout contFooter11 = ViewBindings.findChildViewById(rootView, id);
      if (contFooter11 == null) {
        break missingId;
      }

      id = R.id.contHaul;
      LinearLayout contHaul = ViewBindings.findChildViewById(rootView, id);
      if (contHaul == null) {
        break missingId;
      }

      id = R.id.cont_header1;
      LinearLayout contHeader1 = ViewBindings.findChildViewById(rootView, id);
      if (contHeader1 == null) {
        break missingId;
      }

      id = R.id.cont_header2;
      LinearLayout contHeader2 = ViewBindings.findChildViewById(rootView, id);
      if (contHeader2 == null) {
        break missingId;
      }

      // contLoader, contMain and progress_bar_loading share their R.id constants with other
      // layouts bound in this package, but each lookup searches only beneath this rootView.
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

      // Fourteen children follow the constructor's parameter order; swapping two arguments of the
      // same type would still compile but bind the wrong views.
      return new FragmentSpeakeraiHaulBinding((ConstraintLayout) rootView, buttonLoadRecordings10,
          buttonLoadRecordings11, buttonSpeakers10, buttonSpeakers2, buttonTrain1, buttonTrain2,
          contFooter10, contFooter11, contHaul, contHeader1, contHeader2, contLoader, contMain,
          progressBarLoading);
    }
    // Reached only via break; getResourceName renders the unresolved id as package:type/entry for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as a NullPointerException rather than a null field, so callers
    // never see a partially filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
