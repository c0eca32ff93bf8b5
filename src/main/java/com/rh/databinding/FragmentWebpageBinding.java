/*
 * Inflates fragment_webpage and resolves its single WebView. bind throws NullPointerException
 * naming the webview id if the layout lacks that view.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class FragmentWebpageBinding implements ViewBinding {
/**
 * Root of the layout. bind casts its argument to ConstraintLayout, so any other root type fails
 * there.
 */
@NonNull
private final ConstraintLayout rootView;

@NonNull
public final WebView webview;

private FragmentWebpageBinding(@NonNull ConstraintLayout rootView, @NonNull WebView webview) {
  this.rootView = rootView;
  this.webview = webview;
}

@Override
@NonNull
public ConstraintLayout getRoot() {
  return rootView;
}

@NonNull
public static FragmentWebpageBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static FragmentWebpageBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // The parent only supplies layout params, and attaching happens below when attachToParent is
  // true.
  View root = inflater.inflate(R.layout.fragment_webpage, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static FragmentWebpageBinding bind(@NonNull View rootView) {
  // Records the id of the missing view so it can be reported by name.
  int id;
  // Unlike the multi-view bindings, id is assigned only on the failing branch. Java's
  // definite-assignment check is satisfied because the only way past this block is that break.
  missingId: {
    WebView webview = ViewBindings.findChildViewById(rootView, R.id.webview);
    if (webview == null) {
      id = R.id.webview;
      break missingId;
    }

    // The root is cast to ConstraintLayout, so a layout with another top view type fails here
    // instead.
    return new FragmentWebpageBinding((ConstraintLayout) rootView, webview);
  }
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
