/*
 * Gives typed access to the views of the list_item_candidate layout: a train button, two text
 * views, and the play-image container and icon. Both inflate overloads end in bind, which is the
 * only caller of the private constructor, so every instance holds non-null views found under one
 * LinearLayout root. Nothing is held besides these fixed references.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class ListItemCandidateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonTrain;

  @NonNull
  public final TextView candidateDuration;

  @NonNull
  public final TextView candidateId;

  @NonNull
  public final LinearLayout contImagePlay;

  /**
   * Assigned the root itself by bind, so it is the same object that getRoot returns.
   */
  @NonNull
  public final LinearLayout contOuter;

  @NonNull
  public final ImageView imagePlay;

  private ListItemCandidateBinding(@NonNull LinearLayout rootView, @NonNull Button buttonTrain,
      @NonNull TextView candidateDuration, @NonNull TextView candidateId,
      @NonNull LinearLayout contImagePlay, @NonNull LinearLayout contOuter,
      @NonNull ImageView imagePlay) {
    this.rootView = rootView;
    this.buttonTrain = buttonTrain;
    this.candidateDuration = candidateDuration;
    this.candidateId = candidateId;
    this.contImagePlay = contImagePlay;
    this.contOuter = contOuter;
    this.imagePlay = imagePlay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListItemCandidateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListItemCandidateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the call returns the layout root that bind needs; attaching,
    // when asked, is done separately below.
    View root = inflater.inflate(R.layout.list_item_candidate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ListItemCandidateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is set before each lookup, so after a break it names the first missing view. Example: if
    // button_train is found but candidate_duration is not, the break happens with id equal to
    // R.id.candidate_duration, and the exception names that resource.
    missingId: {
      id = R.id.button_train;
      Button buttonTrain = ViewBindings.findChildViewById(rootView, id);
      if (buttonTrain == null) {
        break missingId;
      }

      id = R.id.candidate_duration;
      TextView candidateDuration = ViewBindings.findChildViewById(rootView, id);
      if (candidateDuration == null) {
        break missingId;
      }

      id = R.id.candidate_id;
      TextView candidateId = ViewBindings.findChildViewById(rootView, id);
      if (candidateId == null) {
        break missingId;
      }

      id = R.id.cont_image_play;
      LinearLayout contImagePlay = ViewBindings.findChildViewById(rootView, id);
      if (contImagePlay == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException.
      LinearLayout contOuter = (LinearLayout) rootView;

      id = R.id.image_play;
      ImageView imagePlay = ViewBindings.findChildViewById(rootView, id);
      if (imagePlay == null) {
        break missingId;
      }

      return new ListItemCandidateBinding((LinearLayout) rootView, buttonTrain, candidateDuration,
          candidateId, contImagePlay, contOuter, imagePlay);
    }
    // getResourceName turns the numeric id into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
