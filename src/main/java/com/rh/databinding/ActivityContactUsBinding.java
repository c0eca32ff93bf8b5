/*
 * Binds the views of the activity_contact_us layout to typed fields: inflate builds the layout and
 * hands its root to bind, which looks up each required child by id and either returns the filled
 * binding or throws. The fields are final and set only through the private constructor, so a
 * binding, once made, keeps referring to the same view objects.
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

/**
 * Holds a send button, a message input, a loader container with its progress bar, and a response
 * container with its text; the class itself shows or hides none of them.
 */
public final class ActivityContactUsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonSend;

  @NonNull
  public final ConstraintLayout contLoader;

  @NonNull
  public final LinearLayout contResponse;

  @NonNull
  public final EditText messageInput;

  @NonNull
  public final ProgressBar progressBarLoading;

  @NonNull
  public final TextView textResponse;

  private ActivityContactUsBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonSend,
      @NonNull ConstraintLayout contLoader, @NonNull LinearLayout contResponse,
      @NonNull EditText messageInput, @NonNull ProgressBar progressBarLoading,
      @NonNull TextView textResponse) {
    this.rootView = rootView;
    this.buttonSend = buttonSend;
    this.contLoader = contLoader;
    this.contResponse = contResponse;
    this.messageInput = messageInput;
    this.progressBarLoading = progressBarLoading;
    this.textResponse = textResponse;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContactUsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContactUsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets the inflater size the root's layout params from the
    // parent without attaching it; attaching is then done by hand. With attachToParent true and a
    // null parent, parent.addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_contact_us, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContactUsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id in id before searching, so when a child is null the break leaves
    // id naming the first missing view, in the order checked here.
    missingId: {
      id = R.id.button_send;
      Button buttonSend = ViewBindings.findChildViewById(rootView, id);
      if (buttonSend == null) {
        break missingId;
      }

      id = R.id.contLoader;
      ConstraintLayout contLoader = ViewBindings.findChildViewById(rootView, id);
      if (contLoader == null) {
        break missingId;
      }

      id = R.id.cont_response;
      LinearLayout contResponse = ViewBindings.findChildViewById(rootView, id);
      if (contResponse == null) {
        break missingId;
      }

      id = R.id.message_input;
      EditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.progress_bar_loading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      id = R.id.text_response;
      TextView textResponse = ViewBindings.findChildViewById(rootView, id);
      if (textResponse == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new ActivityContactUsBinding((ConstraintLayout) rootView, buttonSend, contLoader,
          contResponse, messageInput, progressBarLoading, textResponse);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
