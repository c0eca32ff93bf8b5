/*
 * Inflates fragment_alarm, or takes a root that is already inflated, and finds each of its 15
 * required child views by id. It passes them to the private constructor, which keeps them as final
 * fields. Both inflate overloads end in bind, and bind is the only caller of the constructor, so
 * every instance has passed the same lookups. bind checks the views in field order and reports
 * only the first id it cannot find. The object keeps no other state, and getRoot returns the
 * LinearLayout the views were found under.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;

/**
 * Holds the views of fragment_alarm, the alarm editor: time, station, repeat, the on/off switch,
 * the alert text and the delete button. Every view is required, so a layout without one fails in
 * bind.
 */
public final class FragmentAlarmBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot, typed as the LinearLayout that bind casts the root
   * to.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each public field is assigned once, in the constructor, and is never null, because bind builds
   * the object only after every lookup has succeeded.
   */
  @NonNull
  public final Button buttonDelete;

  @NonNull
  public final LinearLayout contAlert;

  @NonNull
  public final LinearLayout contOff;

  @NonNull
  public final LinearLayout contOn;

  @NonNull
  public final LinearLayout contOnOff;

  @NonNull
  public final LinearLayout contRepeat;

  @NonNull
  public final LinearLayout contStation;

  @NonNull
  public final LinearLayout contTime;

  @NonNull
  public final TextView textAlert;

  @NonNull
  public final TextView textOff;

  @NonNull
  public final TextView textOn;

  @NonNull
  public final TextView textRepeat;

  @NonNull
  public final TextView textStation;

  @NonNull
  public final TextView textTime;

  @NonNull
  public final TextView textWhen;

  /**
   * Only bind calls this, and only after each lookup has returned a view, so the references are
   * stored without being checked again.
   */
  private FragmentAlarmBinding(@NonNull LinearLayout rootView, @NonNull Button buttonDelete,
      @NonNull LinearLayout contAlert, @NonNull LinearLayout contOff, @NonNull LinearLayout contOn,
      @NonNull LinearLayout contOnOff, @NonNull LinearLayout contRepeat,
      @NonNull LinearLayout contStation, @NonNull LinearLayout contTime,
      @NonNull TextView textAlert, @NonNull TextView textOff, @NonNull TextView textOn,
      @NonNull TextView textRepeat, @NonNull TextView textStation, @NonNull TextView textTime,
      @NonNull TextView textWhen) {
    this.rootView = rootView;
    this.buttonDelete = buttonDelete;
    this.contAlert = contAlert;
    this.contOff = contOff;
    this.contOn = contOn;
    this.contOnOff = contOnOff;
    this.contRepeat = contRepeat;
    this.contStation = contStation;
    this.contTime = contTime;
    this.textAlert = textAlert;
    this.textOff = textOff;
    this.textOn = textOn;
    this.textRepeat = textRepeat;
    this.textStation = textStation;
    this.textTime = textTime;
    this.textWhen = textWhen;
  }

  /**
   * ViewBinding declares getRoot as returning a View; narrowing it to LinearLayout lets callers
   * use the root without a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlarmBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root gets no LayoutParams from a parent, so any layout_ attributes
    // on the root element are not applied; use the three-argument form when they matter.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAlarmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the parent only supplies LayoutParams; attachToParent true
    // with a null parent throws from addView.
    View root = inflater.inflate(R.layout.fragment_alarm, parent, false);
    // When attaching, the view is added after inflation, so it keeps the LayoutParams that parent
    // produced during inflate.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a view is missing the exception is thrown with the root
    // already attached to parent.
    return bind(root);
  }

  /**
   * Also usable on a root inflated elsewhere; each id is looked up under rootView, and the first
   * null result ends the search.
   */
  @NonNull
  public static FragmentAlarmBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The labeled block lets every failed lookup jump to the same error path below, while the
    // success path returns from inside the block.
    missingId: {
      // id is set before each lookup, so on break it names the view that failed; if contOff is
      // absent, id equals R.id.contOff when the block exits and the views after it are never
      // searched.
      id = R.id.button_delete;
      Button buttonDelete = ViewBindings.findChildViewById(rootView, id);
      if (buttonDelete == null) {
        break missingId;
      }

      id = R.id.contAlert;
      LinearLayout contAlert = ViewBindings.findChildViewById(rootView, id);
      if (contAlert == null) {
        break missingId;
      }

      id = R.id.contOff;
      LinearLayout contOff = ViewBindings.findChildViewById(rootView, id);
      if (contOff == null) {
        break missingId;
      }

      id = R.id.contOn;
      LinearLayout contOn = ViewBindings.findChildViewById(rootView, id);
      if (contOn == null) {
        break missingId;
      }

      id = R.id.contOnOff;
      LinearLayout contOnOff = ViewBindings.findChildViewById(rootView, id);
      if (contOnOff == null) {
        break missingId;
      }

      id = R.id.contRepeat;
      LinearLayout contRepeat = ViewBindings.findChildViewById(rootView, id);
      if (contRepeat == null) {
        break missingId;
      }

      id = R.id.contStation;
      LinearLayout contStation = ViewBindings.findChildViewById(rootView, id);
      if (contStation == null) {
        break missingId;
      }

      id = R.id.contTime;
      LinearLayout contTime = ViewBindings.findChildViewById(rootView, id);
      if (contTime == null) {
        break missingId;
      }

      id = R.id.textAlert;
      TextView textAlert = ViewBindings.findChildViewById(rootView, id);
      if (textAlert == null) {
        break missingId;
      }

      id = R.id.textOff;
      TextView textOff = ViewBindings.findChildViewById(rootView, id);
      if (textOff == null) {
        break missingId;
      }

      id = R.id.textOn;
      TextView textOn = ViewBindings.findChildViewById(rootView, id);
      if (textOn == null) {
        break missingId;
      }

      id = R.id.textRepeat;
      TextView textRepeat = ViewBindings.findChildViewById(rootView, id);
      if (textRepeat == null) {
        break missingId;
      }

      id = R.id.textStation;
      TextView textStation = ViewBindings.findChildViewById(rootView, id);
      if (textStation == null) {
        break missingId;
      }

      id = R.id.textTime;
      TextView textTime = ViewBindings.findChildViewById(rootView, id);
      if (textTime == null) {
        break missingId;
      }

      // This is the last check; only when textWhen is also found does control reach the
      // constructor.
      id = R.id.textWhen;
      TextView textWhen = ViewBindings.findChildViewById(rootView, id);
      if (textWhen == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new FragmentAlarmBinding((LinearLayout) rootView, buttonDelete, contAlert, contOff,
          contOn, contOnOff, contRepeat, contStation, contTime, textAlert, textOff, textOn,
          textRepeat, textStation, textTime, textWhen);
    }
    // getResourceName gives the full name, package:type/entry, so a missing delete button is
    // reported with a name ending in id/button_delete.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
