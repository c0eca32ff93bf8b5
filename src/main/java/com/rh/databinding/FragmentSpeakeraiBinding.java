/*
 * Binds R.layout.fragment_speakerai, whose single required child is the LinearLayout contSpeaker;
 * inflate creates the tree, bind checks that child and pairs it with the LinearLayout root, and
 * getRoot returns that root.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class FragmentSpeakeraiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout contSpeaker;

  private FragmentSpeakeraiBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout contSpeaker) {
    this.rootView = rootView;
    this.contSpeaker = contSpeaker;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSpeakeraiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSpeakeraiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; a parent, if given, supplies only layout params before the optional
    // addView.
    View root = inflater.inflate(R.layout.fragment_speakerai, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSpeakeraiBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // With one lookup, any failure here reports R.id.contSpeaker in the exception message.
      id = R.id.contSpeaker;
      LinearLayout contSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (contSpeaker == null) {
        break missingId;
      }

      // The root itself must also be a LinearLayout, or this cast throws ClassCastException.
      return new FragmentSpeakeraiBinding((LinearLayout) rootView, contSpeaker);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // A missing child surfaces as this exception, so no binding is ever returned without
    // contSpeaker.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
