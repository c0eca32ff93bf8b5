/*
 * Binds the activity_contact_us_response layout, an OK button and a response text under a
 * ConstraintLayout root, in the same inflate-then-bind way as the other binding classes: inflate
 * builds the view tree, and bind finds the two children and either returns a binding or throws
 * naming the missing id.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class ActivityContactUsResponseBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonOk;

  @NonNull
  public final TextView textResponse;

  private ActivityContactUsResponseBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonOk, @NonNull TextView textResponse) {
    this.rootView = rootView;
    this.buttonOk = buttonOk;
    this.textResponse = textResponse;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactUsResponseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactUsResponseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against the parent but not attached, so attachToParent alone decides whether
    // parent.addView runs.
    View root = inflater.inflate(R.layout.activity_contact_us_response, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactUsResponseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // button_ok is checked before text_response, so if both are missing the message names
      // button_ok.
      id = R.id.button_ok;
      Button buttonOk = ViewBindings.findChildViewById(rootView, id);
      if (buttonOk == null) {
        break missingId;
      }

      id = R.id.text_response;
      TextView textResponse = ViewBindings.findChildViewById(rootView, id);
      if (textResponse == null) {
        break missingId;
      }

      return new ActivityContactUsResponseBinding((ConstraintLayout) rootView, buttonOk,
          textResponse);
    }
    // Turns the numeric id into its resource name so the message reads as the id written in the
    // layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
