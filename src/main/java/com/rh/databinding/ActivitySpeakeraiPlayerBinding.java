/*
 * Binds the activity_speakerai_player layout, whose root is a RelativeLayout, to fifteen typed
 * child views: playback buttons, a seek bar, position and time texts, speaker and station texts,
 * images and a ProbabilityView. inflate builds the tree and hands its root to bind; bind checks
 * every child id in a fixed order and either returns the binding with all fields set or throws for
 * the first id it cannot find. Unlike the ConstraintLayout bindings, getRoot here returns a
 * RelativeLayout.
 */
package com.rh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.rh.R;
import com.rh.ui.view.ProbabilityView;

/**
 * Fields are final and non-null after construction, so callers can use them without null checks
 * for the binding's lifetime; the class adds no listeners or state of its own.
 */
public final class ActivitySpeakeraiPlayerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final TextView fileCompletePosition;

  @NonNull
  public final TextView fileCurrentPosition;

  @NonNull
  public final ImageView imgSpeaker;

  @NonNull
  public final ImageView nextSong;

  @NonNull
  public final RelativeLayout playerBg;

  @NonNull
  public final ImageView playerCenterIcon;

  /**
   * A view class from this app rather than the platform; if the layout declares another type under
   * player_probabilities, the assignment in bind fails with ClassCastException instead of the
   * missing-id error.
   */
  @NonNull
  public final ProbabilityView playerProbabilities;

  @NonNull
  public final SeekBar playerSeekbar;

  @NonNull
  public final ImageView previousSong;

  @NonNull
  public final ImageView repeatButton;

  @NonNull
  public final ImageView shuffleButton;

  @NonNull
  public final TextView speakerTitle;

  @NonNull
  public final TextView stationTitle;

  @NonNull
  public final TextView time;

  private ActivitySpeakeraiPlayerBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout controls, @NonNull TextView fileCompletePosition,
      @NonNull TextView fileCurrentPosition, @NonNull ImageView imgSpeaker,
      @NonNull ImageView nextSong, @NonNull RelativeLayout playerBg,
      @NonNull ImageView playerCenterIcon, @NonNull ProbabilityView playerProbabilities,
      @NonNull SeekBar playerSeekbar, @NonNull ImageView previousSong,
      @NonNull ImageView repeatButton, @NonNull ImageView shuffleButton,
      @NonNull TextView speakerTitle, @NonNull TextView stationTitle, @NonNull TextView time) {
    this.rootView = rootView;
    this.controls = controls;
    this.fileCompletePosition = fileCompletePosition;
    this.fileCurrentPosition = fileCurrentPosition;
    this.imgSpeaker = imgSpeaker;
    this.nextSong = nextSong;
    this.playerBg = playerBg;
    this.playerCenterIcon = playerCenterIcon;
    this.playerProbabilities = playerProbabilities;
    this.playerSeekbar = playerSeekbar;
    this.previousSong = previousSong;
    this.repeatButton = repeatButton;
    this.shuffleButton = shuffleButton;
    this.speakerTitle = speakerTitle;
    this.stationTitle = stationTitle;
    this.time = time;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySpeakeraiPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form: with no parent the root gets no parent-derived layout params, and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySpeakeraiPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only for layout params; attaching happens below when asked, and with a
    // null parent that addView call throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_speakerai_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySpeakeraiPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labeled block lets any failed lookup jump straight to the error code with id still set;
    // execution cannot fall off the end of the block, since its last statement returns.
    missingId: {
      // Order matters only for the error: with several views missing, the first id in this
      // sequence is the one reported.
      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.file_complete_position;
      TextView fileCompletePosition = ViewBindings.findChildViewById(rootView, id);
      if (fileCompletePosition == null) {
        break missingId;
      }

      id = R.id.file_current_position;
      TextView fileCurrentPosition = ViewBindings.findChildViewById(rootView, id);
      if (fileCurrentPosition == null) {
        break missingId;
      }

      id = R.id.img_speaker;
      ImageView imgSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (imgSpeaker == null) {
        break missingId;
      }

      id = R.id.next_song;
      ImageView nextSong = ViewBindings.findChildViewById(rootView, id);
      if (nextSong == null) {
        break missingId;
      }

      id = R.id.player_bg;
      RelativeLayout playerBg = ViewBindings.findChildViewById(rootView, id);
      if (playerBg == null) {
        break missingId;
      }

      id = R.id.player_center_icon;
      ImageView playerCenterIcon = ViewBindings.findChildViewById(rootView, id);
      if (playerCenterIcon == null) {
        break missingId;
      }

      id = R.id.player_probabilities;
      ProbabilityView playerProbabilities = ViewBindings.findChildViewById(rootView, id);
      if (playerProbabilities == null) {
        break missingId;
      }

      id = R.id.player_seekbar;
      SeekBar playerSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (playerSeekbar == null) {
        break missingId;
      }

      id = R.id.previous_song;
      ImageView previousSong = ViewBindings.findChildViewById(rootView, id);
      if (previousSong == null) {
        break missingId;
      }

      id = R.id.repeat_button;
      ImageView repeatButton = ViewBindings.findChildViewById(rootView, id);
      if (repeatButton == null) {
        break missingId;
      }

      id = R.id.shuffle_button;
      ImageView shuffleButton = ViewBindings.findChildViewById(rootView, id);
      if (shuffleButton == null) {
        break missingId;
      }

      id = R.id.speaker_title;
      TextView speakerTitle = ViewBindings.findChildViewById(rootView, id);
      if (speakerTitle == null) {
        break missingId;
      }

      id = R.id.station_title;
      TextView stationTitle = ViewBindings.findChildViewById(rootView, id);
      if (stationTitle == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      // The cast needs the layout root to be a RelativeLayout; otherwise ClassCastException is
      // thrown after all lookups have passed.
      return new ActivitySpeakeraiPlayerBinding((RelativeLayout) rootView, controls,
          fileCompletePosition, fileCurrentPosition, imgSpeaker, nextSong, playerBg,
          playerCenterIcon, playerProbabilities, playerSeekbar, previousSong, repeatButton,
          shuffleButton, speakerTitle, stationTitle, time);
    }
    // getResourceName maps the numeric id back to its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
