/*
 * Inflates the fragment_start layout and resolves its ViewPager2 and TabLayout into fields.
 * inflate delegates to bind, which throws NullPointerException naming the first of the two ids it
 * cannot find.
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
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.rh.R;

public final class FragmentStartBinding implements ViewBinding {
/**
 * The root is a LinearLayout here, unlike most of the other bindings, and bind's cast depends on
 * that.
 */
@NonNull
private final LinearLayout rootView;

@NonNull
public final ViewPager2 pager;

@NonNull
public final TabLayout tabLayout;

private FragmentStartBinding(@NonNull LinearLayout rootView, @NonNull ViewPager2 pager,
    @NonNull TabLayout tabLayout) {
  this.rootView = rootView;
  this.pager = pager;
  this.tabLayout = tabLayout;
}

@Override
@NonNull
public LinearLayout getRoot() {
  return rootView;
}

@NonNull
public static FragmentStartBinding inflate(@NonNull LayoutInflater inflater) {
  return inflate(inflater, null, false);
}

@NonNull
public static FragmentStartBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // The parent only supplies layout params, and attaching is done below when requested.
  View root = inflater.inflate(R.layout.fragment_start, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static FragmentStartBinding bind(@NonNull View rootView) {
  // Each lookup records its id first so a missing view can be reported by name.
  int id;
  // pager is checked before tab_layout, so if both are missing only pager is named.
  missingId: {
    id = R.id.pager;
    ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
    if (pager == null) {
      break missingId;
    }

    id = R.id.tab_layout;
    TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
    if (tabLayout == null) {
      break missingId;
    }

    // Both views were found. The root is cast to LinearLayout, which fails with ClassCastException
    // if the layout's top view has another type.
    return new FragmentStartBinding((LinearLayout) rootView, pager, tabLayout);
  }
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
