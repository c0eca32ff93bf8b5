/*
 * Gives typed access to the ten required views of R.layout.fragment_search_config: a search
 * button, a text input, four spinners, a city label, two containers and a progress bar. inflate
 * builds the tree and passes it to bind, which looks up each id in turn and stops at the first
 * absent one, so only a complete set reaches the private constructor. Every field is final and set
 * once, so an instance keeps the views found when bind ran.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

public final class FragmentSearchConfigBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button buttonSearch;

  @NonNull
  public final ConstraintLayout contLoader;

  @NonNull
  public final LinearLayout contMain;

  @NonNull
  public final TextView labelCity;

  @NonNull
  public final ProgressBar progressBarLoading;

  @NonNull
  public final Spinner spinnerCity;

  @NonNull
  public final Spinner spinnerCountry;

  @NonNull
  public final Spinner spinnerGenre;

  @NonNull
  public final Spinner spinnerLang;

  @NonNull
  public final EditText textInput;

  private FragmentSearchConfigBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button buttonSearch, @NonNull ConstraintLayout contLoader,
      @NonNull LinearLayout contMain, @NonNull TextView labelCity,
      @NonNull ProgressBar progressBarLoading, @NonNull Spinner spinnerCity,
      @NonNull Spinner spinnerCountry, @NonNull Spinner spinnerGenre, @NonNull Spinner spinnerLang,
      @NonNull EditText textInput) {
    this.rootView = rootView;
    this.buttonSearch = buttonSearch;
    this.contLoader = contLoader;
    this.contMain = contMain;
    this.labelCity = labelCity;
    this.progressBarLoading = progressBarLoading;
    this.spinnerCity = spinnerCity;
    this.spinnerCountry = spinnerCountry;
    this.spinnerGenre = spinnerGenre;
    this.spinnerLang = spinnerLang;
    this.textInput = textInput;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and stays detached
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is left to the addView below.
    View root = inflater.inflate(R.layout.fragment_search_config, parent, false);
    // Asking to attach calls parent.addView, so a caller passing true must also pass a non-null
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchConfigBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.button_search;
      Button buttonSearch = ViewBindings.findChildViewById(rootView, id);
      if (buttonSearch == null) {
        break missingId;
      }

      // Each lookup must succeed before the next runs; with spinner_city absent, id stays
      // R.id.spinner_city, the later spinners and text_input are never checked, and the
      // constructor is not reached.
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

      id = R.id.label_city;
      TextView labelCity = ViewBindings.findChildViewById(rootView, id);
      if (labelCity == null) {
        break missingId;
      }

      id = R.id.progress_bar_loading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      id = R.id.spinner_city;
      Spinner spinnerCity = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCity == null) {
        break missingId;
      }

      id = R.id.spinner_country;
      Spinner spinnerCountry = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCountry == null) {
        break missingId;
      }

      id = R.id.spinner_genre;
      Spinner spinnerGenre = ViewBindings.findChildViewById(rootView, id);
      if (spinnerGenre == null) {
        break missingId;
      }

      id = R.id.spinner_lang;
      Spinner spinnerLang = ViewBindings.findChildViewById(rootView, id);
      if (spinnerLang == null) {
        break missingId;
      }

      id = R.id.text_input;
      EditText textInput = ViewBindings.findChildViewById(rootView, id);
      if (textInput == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed; the ten child views are
      // passed in the constructor's parameter order.
      return new FragmentSearchConfigBinding((ConstraintLayout) rootView, buttonSearch, contLoader,
          contMain, labelCity, progressBarLoading, spinnerCity, spinnerCountry, spinnerGenre,
          spinnerLang, textInput);
    }
    // getResourceName turns the numeric id back into its package:type/entry form so the message
    // shows a readable name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
