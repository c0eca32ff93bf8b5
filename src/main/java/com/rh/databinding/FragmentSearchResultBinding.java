/*
 * Binds R.layout.fragment_search_result, exposing a RecyclerView of stations and a TextView with
 * the no_stations id; both are required. inflate builds the tree and delegates to bind, which
 * throws a NullPointerException naming the first absent id rather than return a binding with a
 * null field.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class FragmentSearchResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView noStations;

  @NonNull
  public final RecyclerView stationList;

  private FragmentSearchResultBinding(@NonNull LinearLayout rootView,
      @NonNull TextView noStations, @NonNull RecyclerView stationList) {
    this.rootView = rootView;
    this.noStations = noStations;
    this.stationList = stationList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the inflated root has no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_search_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchResultBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // no_stations is checked first, so if both views are absent the message names no_stations.
      id = R.id.no_stations;
      TextView noStations = ViewBindings.findChildViewById(rootView, id);
      if (noStations == null) {
        break missingId;
      }

      id = R.id.station_list;
      RecyclerView stationList = ViewBindings.findChildViewById(rootView, id);
      if (stationList == null) {
        break missingId;
      }

      // Succeeds only when the layout's root is a LinearLayout, matching the rootView field type.
      return new FragmentSearchResultBinding((LinearLayout) rootView, noStations, stationList);
    }
    // Reached only through a break, when id holds the first unresolved child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
