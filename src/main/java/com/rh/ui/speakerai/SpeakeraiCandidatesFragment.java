/*
 * Builds one row per stored diarization candidate, lets the user play each candidate's audio
 * sample and, after a confirmation, posts a training request for one of them. Everything the
 * screen shows comes from the "rhpreferences" SharedPreferences, which refreshUI reads again on
 * every resume. Playing a sample marks it as listened, and the train button requires that mark.
 * Playback runs through requestAudioFocus, playAudio and stopMedia, which share the ExoPlayer, the
 * focus flags and playingCandidateId. The training reply reaches UpdateModelTrainStart, which
 * clears the same candidate keys that the cancel button clears and sends the parent back to the
 * "haul" page.
 */
package com.rh.ui.speakerai;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.databinding.FragmentSpeakeraiCandidatesBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.ModelTrainRequest;
import com.rh.pojo.model.speaker.SpeakersInfo;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.Logger;
import com.rh.utils.UIUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Lists the speaker candidates stored under "rhpreferences". The user can play each candidate's
 * audio sample and start model training for one of them. speakeraiFragment is set by the
 * one-argument constructor; after the no-argument one, onCreateView finds it through
 * SpeakeraiFragment.from.
 */
public class SpeakeraiCandidatesFragment extends Fragment {

    private FragmentSpeakeraiCandidatesBinding binding;
    private SpeakeraiFragment speakeraiFragment;

    private Button buttonBack;
    private Button buttonCancel;
    private TextView howManySpeakers;
    private LinearLayout candidatesCont;
    private TextView textCaution;
    private ConstraintLayout contLoader;
    private ProgressBar progressBarLoading;

    private LayoutInflater inflater;

    /**
     * Maps each candidate id to its row's play icon so the click handler and stopMedia can repaint
     * every icon; it is rebuilt on each refreshUI.
     */
    private Map<String, ImageView> candidatePlayViews;
    /**
     * Id of the candidate whose sample is loaded in the player, or null when nothing is playing;
     * the click handler compares against it to choose between stop and play.
     */
    private String playingCandidateId = null;

    private ExoPlayer exoPlayer;
    private Player.Listener exoPlayerListener;

    /**
     * Only the listener stored here reacts to focus changes, because each requestAudioFocus call
     * makes a new listener and older ones must be ignored.
     */
    private AudioManager.OnAudioFocusChangeListener activeAfChangeListener;

    // audio focus
    private AudioFocusRequest focusRequest;
    /**
     * Guards the two flags below while requestAudioFocus turns the request result into them.
     */
    private Object focusLock = new Object();
    /**
     * Set when the system answers a focus request with "delayed"; the click handler also starts
     * playback in that case.
     */
    private boolean playbackDelayed = false;
    private boolean playbackNowAuthorized = false;

    public SpeakeraiCandidatesFragment() {
        super();
    }

    public SpeakeraiCandidatesFragment(SpeakeraiFragment speakeraiFragment) {
        this.speakeraiFragment = speakeraiFragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        Logger.info("SpeakeraiCandidatesFragment", "onCreateView()");
        if (speakeraiFragment == null) {
            // With the no-argument constructor the parent is not passed in, so it is looked up
            // from the host activity instead.
            speakeraiFragment = SpeakeraiFragment.from(getActivity());
        }

        // Kept because refreshUI inflates the candidate rows later, outside this method.
        this.inflater = inflater;

        binding = FragmentSpeakeraiCandidatesBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        buttonBack = binding.buttonBack;
        buttonCancel = binding.buttonCancel;

        howManySpeakers = binding.howManySpeakers;
        candidatesCont = binding.candidatesCont;

        textCaution = binding.textCaution;

        contLoader = binding.contLoader;
        progressBarLoading = binding.progressBarLoading;

        Spanned spanned = Html.fromHtml("Restrictions:<br/>" +
                "<ul>" +
                "<li>&nbsp;&nbsp;&nbsp;the feature is available after 1 week of the app usage</li>" +
                "<li>&nbsp;&nbsp;&nbsp;you may track 1 speaker simultaneously</li>" +
                "<li>&nbsp;&nbsp;&nbsp;you may train 3 AI models (prepare everything for speaker tracking) per month</li>" +
                "<li>&nbsp;&nbsp;&nbsp;you may verify 5 youtube videos before AI model training per day</li>" +
                "<li>&nbsp;&nbsp;&nbsp;we have only 1,000 free slots for speakers' tracking</li>" +
                "</ul>"
        );
        textCaution.setText(spanned);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("SpeakeraiCandidatesFragment", "buttonBack");

                // Only the start page is switched back to "haul"; unlike the cancel button, the
                // stored candidates and video data stay in place.
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("initPageSpeakerai", "haul");
                editor.commit();

                // The parent redraws and picks its page from the "initPageSpeakerai" value
                // committed just above.
                speakeraiFragment.refreshUI();
            }
        });

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("SpeakeraiCandidatesFragment", "buttonCancel");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("initPageSpeakerai", "haul");
                editor.remove("speakeraiYoutubeYid");
                editor.remove("speakeraiYoutubeTitle");
                editor.remove("speakeraiYoutubeImageUrl");
                editor.remove("speakeraiYoutubeLength");
                editor.remove("speakeraiYoutubeVerdict");
                editor.remove("speakeraiYoutubeIsAcceptable");
                editor.remove("speakeraiDiarizationStartSpeakerId");

                // The set is read from pref and not from the editor, so it still holds every id
                // even though its key is removed below before commit.
                Set<String> candidates = pref.getStringSet("speakeraiDiarizationCandidates", new HashSet<>());
                // Each candidate has its own URL, duration and listened keys, named by appending
                // the candidate id, so they are removed one by one.
                for (String candidateId : candidates) {
                    try {
                        editor.remove("speakeraiDiarizationCandidateUrl" + candidateId);
                        editor.remove("speakeraiDiarizationCandidateDuration" + candidateId);
                        editor.remove("speakeraiDiarizationCandidateListened" + candidateId);
                    } catch (Exception e) {
                        ;
                    }
                }

                editor.remove("speakeraiDiarizationCandidatesSpeakerId");
                editor.remove("speakeraiDiarizationCandidates");
                editor.remove("speakeraiDiarizationCandidatesCount");
                // commit writes synchronously, so the parent's refreshUI on the next line already
                // sees the cleared keys.
                editor.commit();

                speakeraiFragment.refreshUI();
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info("SpeakeraiCandidatesFragment", "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rows are rebuilt from preferences each time the fragment returns to the foreground,
        // which picks up any candidate data written while it was hidden.
        refreshUI();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.info("SpeakeraiCandidatesFragment", "onPause()");
        // Releases the player and audio focus so that no sample keeps playing once the screen is
        // no longer in front.
        stopMedia();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the binding so the view hierarchy it holds is not kept past the view's life.
        binding = null;
        Logger.info("SpeakeraiCandidatesFragment", "onDestroyView()");
    }

    /**
     * Rebuilds the whole list from preferences: it hides the loader, writes the speaker-count
     * line, clears the container and adds one inflated row per candidate id. Each row holds its
     * own play and train click handlers.
     */
    public void refreshUI() {
        Logger.info("SpeakeraiCandidatesFragment", "refreshUI()");

        // Hides the loader that showLoading shows while a training request is running;
        // UpdateModelTrainStart calls this method when the reply arrives.
        contLoader.setVisibility(View.GONE);

        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        // This one editor is shared by every row's play handler, which commits through it each
        // time a sample is marked as listened.
        SharedPreferences.Editor editor = pref.edit();

        // -1 when no speaker id is stored; that value is still sent in the training request.
        Integer speakerId = pref.getInt("speakeraiDiarizationCandidatesSpeakerId", -1);
        Integer candidatesCount = pref.getInt("speakeraiDiarizationCandidatesCount", -1);
        // Any count of 1 or less, including the -1 default when the key is missing, shows the
        // singular text; a count of 3 gives "3 speakers are recognized in the video".
        String howManySpeakersText = candidatesCount > 1 ?
                candidatesCount + " speakers are recognized in the video" : "1 speaker is recognized in the video";
        howManySpeakers.setText(howManySpeakersText);

        // String order is used, so for example "SPEAKER_00" comes before "SPEAKER_01", and the
        // rows appear in the same order on every refresh.
        List<String> candidateIds = pref.getStringSet("speakeraiDiarizationCandidates", new HashSet<>()).stream()
                .sorted().collect(Collectors.toList());

        candidatePlayViews = new HashMap<>();
        candidatesCont.removeAllViews();
        for (String candidateId : candidateIds) {
            // The row is inflated with no parent and attached by addView at the end of the loop.
            View rowView = inflater.inflate(R.layout.list_item_candidate, null);

            TextView candidateIdView = rowView.findViewById(R.id.candidate_id);

            LinearLayout contImagePlay = rowView.findViewById(R.id.cont_image_play);
            TextView candidateDurationView = rowView.findViewById(R.id.candidate_duration);
            ImageView imagePlay= rowView.findViewById(R.id.image_play);
            Button buttonTrain = rowView.findViewById(R.id.button_train);

            candidatePlayViews.put(candidateId, imagePlay);

            // A missing duration defaults to 0 and shows as "0:00".
            Integer candidateDuration = pref.getInt("speakeraiDiarizationCandidateDuration" + candidateId, 0);

            // Turns the stored id into a label, for example "SPEAKER_01" becomes "Speaker 1".
            candidateIdView.setText(candidateId.replace("SPEAKER_0", "Speaker "));
            // Shows minutes and zero-padded seconds; a duration of 125 gives 2 and 5, shown as
            // "2:05".
            candidateDurationView.setText((candidateDuration / 60) + ":" + String.format("%02d", candidateDuration % 60));

            contImagePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already playing stops it; tapping any other row
                    // starts that row's sample in the same player.
                    if (candidateId.equals(playingCandidateId)) {
                        stopMedia();
                    } else {
                        String audioUrl = pref.getString("speakeraiDiarizationCandidateUrl" + candidateId, null);
                        Logger.info("SpeakeraiCandidatesFragment", "play " + audioUrl);
                        // The Handler is created on the thread running this click, and focus
                        // callbacks and playback steps are later posted back onto it.
                        requestAudioFocus(new Handler());
                        // Playback starts when focus was granted and also when it was only
                        // delayed; after a refused request nothing is played.
                        if (playbackDelayed || playbackNowAuthorized) {
                            playAudio(audioUrl, new Handler(), candidateId);
                        }

                        // The listened flag is set on every play attempt, whether or not focus was
                        // granted; the train button checks this flag.
                        editor.putBoolean("speakeraiDiarizationCandidateListened" + candidateId, true);
                        editor.commit();
                    }

                    // change play icons
                    Iterator it = candidatePlayViews.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry) it.next();
                        String pairCandidateId = (String) pair.getKey();
                        ImageView pairImagePlay = (ImageView) pair.getValue();
                        pairImagePlay.setImageDrawable(pairCandidateId.equals(playingCandidateId) ?
                                getResources().getDrawable(R.drawable.volume_high_purple)
                                : getResources().getDrawable(R.drawable.volume_high));
                    }
                }
            });

            // Training needs a listened sample and an explicit confirmation, because the dialog
            // states that it spends a training quota.
            buttonTrain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.info("SpeakeraiCandidatesFragment", "train speakerId = " +
                            speakerId + ", candidateId = " + candidateId);

                    // The flag is read from preferences when the button is clicked, so a sample
                    // played after the last refresh still counts.
                    Boolean listened = pref.getBoolean("speakeraiDiarizationCandidateListened" + candidateId, false);
                    if (!listened) {
                        Toast.makeText(getActivity().getApplicationContext(), "You didn't listen to audio sample",
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle("Confirmation");
                    builder.setMessage("Are you sure to spend a quota for new AI model training?");

                    builder.setIcon(android.R.drawable.ic_dialog_info);

                    builder.setCancelable(true);

                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Playback is stopped before the request is sent.
                                    stopMedia();

                                    final SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                                    // The reply is handed to UpdateModelTrainStart, which also
                                    // receives the parent fragment and a Handler made on the
                                    // thread that runs this click.
                                    OkHttpHandler<SpeakersInfo> okHttpHandler = new OkHttpHandler<SpeakersInfo>(
                                            getActivity(),
                                            pref,
                                            new UpdateModelTrainStart(SpeakeraiCandidatesFragment.this,
                                                    speakeraiFragment, new Handler()),
                                            new TypeReference<SpeakersInfo>() {}, SpeakersInfo.class);

                                    // The request body pairs the stored speaker id with this row's
                                    // candidate id.
                                    ModelTrainRequest modelTrainRequest = ModelTrainRequest.builder()
                                            .speakerId(speakerId)
                                            .candidateId(candidateId)
                                            .build();

                                    String url = "https://api.audiostation.example/v1/speaker/models/train";
                                    Logger.info("SpeakeraiCandidatesFragment", "train(), url=" + url);
                                    // The request runs on AsyncTask's shared thread pool, so it is
                                    // not queued behind other tasks that use the default serial
                                    // executor.
                                    okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, OkHttpParams.<ModelTrainRequest>builder()
                                            .method(Method.POST)
                                            .url(url)
                                            .postBody(modelTrainRequest)
                                            .isAuth(true)
                                            .build());

                                    dialog.cancel();
                                    // The loader stays visible until refreshUI hides it again when
                                    // the reply arrives.
                                    showLoading();
                                }
                            });

                    builder.show();
                }
            });

            candidatesCont.addView(rowView);
        }
    }

    private void showLoading() {
        contLoader.setVisibility(View.VISIBLE);
    }

    /**
     * Makes a new focus listener, marks it active, requests media-type focus that accepts a
     * delayed gain (on Android O and later), and stores the result in the two playback flags for
     * the caller to check right after the call.
     */
    private void requestAudioFocus(final Handler handler) {

        AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                // Do nothing if not the active listener
                if (this != activeAfChangeListener) return;

                // The stop is posted to the caller's Handler instead of being run on the thread
                // that delivers the callback.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Stop playback on focus loss
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            stopMedia();
                        }
                    }
                });
            }

        };

        activeAfChangeListener = afChangeListener;

        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        Integer result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(
                                    afChangeListener, new Handler())
                            .build();

            result = am.requestAudioFocus(focusRequest);
        } else {
            result = am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        // A granted result sets playbackNowAuthorized but leaves playbackDelayed unchanged; a
        // failed result clears both flags.
        synchronized(focusLock) {
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                playbackNowAuthorized = false;
                playbackDelayed = false;
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                playbackNowAuthorized = true;
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                playbackDelayed = true;
                playbackNowAuthorized = false;
            }
        }

    }

    /**
     * Gives focus back the same way it was asked for: on Android O and later through the stored
     * request, otherwise through the active listener.
     */
    private void releaseAudioFocus() {
        AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.focusRequest != null) {
                am.abandonAudioFocusRequest(this.focusRequest);
            } else {
                // When no request was stored, an equivalent request with a no-op listener is built
                // and abandoned instead.
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                am.abandonAudioFocusRequest(
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(playbackAttributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener(
                                        new AudioManager.OnAudioFocusChangeListener() {
                                            public void onAudioFocusChange(int focusChange) {
                                                ;
                                            }
                                        },
                                        new Handler())
                                .build());
            }
        } else {

            am.abandonAudioFocus(activeAfChangeListener);
        }
    }

    /**
     * Creates the player and its end-of-playback listener the first time, or again after stopMedia
     * has released them, then posts the load-and-play steps to the handler and records the
     * candidate as playing.
     */
    private void playAudio(String audioUrl, Handler handler, String candidateId) {
        Logger.info("SpeakeraiCandidatesFragment", "playAudio()");

        if (exoPlayer == null) {
            exoPlayer = new ExoPlayer.Builder(getActivity()).build();
            exoPlayerListener = new Player.Listener() {
                public void onPlaybackStateChanged(int playbackState) {
                    Player.Listener.super.onPlaybackStateChanged(playbackState);

                    Logger.info("SpeakeraiCandidatesFragment", "onPlaybackStateChanged(), playbackState = " +
                            playbackState);

                    // When a sample finishes, the posted stopMedia releases the player and focus
                    // and resets the icons, just like a manual stop.
                    if (playbackState == Player.STATE_ENDED)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopMedia();
                            }
                        });
                }
            };
            exoPlayer.addListener(exoPlayerListener);
        }
        Logger.info("SpeakeraiCandidatesFragment", "playAudio() 2");

        try {
            MediaItem mediaItem = MediaItem.fromUri(audioUrl);

            // The media source is built here, while the set, prepare and play calls are posted to
            // the handler to run later.
            MediaSource mediaSourceFinal =  new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(getActivity()))
                    .createMediaSource(mediaItem);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // stopMedia may release the player before this posted step runs; in that case
                    // the source is dropped instead of being set on a released player.
                    if (exoPlayer == null) return;

                    exoPlayer.setMediaSource(mediaSourceFinal);
                    exoPlayer.prepare();
                    exoPlayer.play();
                    Logger.info("SpeakeraiCandidatesFragment", "playAudio() 10");
                }
            });

            // This is set right away, before the posted step runs, so the click handler's icon
            // loop already sees the new id.
            playingCandidateId = candidateId;
        } catch (Exception e) {
            Logger.error(getActivity(), "SpeakeraiCandidatesFragment", e.getMessage(), e);
        }
    }

    /**
     * Releases audio focus, detaches the listener, stops and releases the player, clears the
     * playing id and resets every play icon. It returns at once when UIUtils reports the activity
     * inactive.
     */
    public void stopMedia() {
        Logger.info("SpeakeraiCandidatesFragment", "stopMedia()");

        if (UIUtils.isActivityInactive(getActivity())) return;

        releaseAudioFocus();
        try {
            // The listener is removed before stop and release, so nothing that follows reaches
            // this fragment.
            if (exoPlayer != null)
                exoPlayer.removeListener(exoPlayerListener);
        } catch (Exception e) {
            Logger.error(getActivity(), "SpeakeraiCandidatesFragment", e.getMessage(), e);
        }

        try {
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.release();
            }
        } catch (Exception e) {
            Logger.error(getActivity(), "SpeakeraiCandidatesFragment", e.getMessage(), e);
        }
        // The player is released and dropped, so the next play builds a new one with a fresh
        // listener.
        exoPlayer = null;
        playingCandidateId = null;

        try {
            // Any exception while resetting the icons is swallowed, for example when the map has
            // not been built yet or the fragment has no resources.
            for (Map.Entry<String, ImageView> entry : candidatePlayViews.entrySet()) {
                ImageView view = entry.getValue();

                view.setImageDrawable(getResources().getDrawable(R.drawable.volume_high));

            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Receives the training reply. It redraws this list, clears the stored video and candidate
     * data, switches the start page to "haul" and shows an information dialog; closing that dialog
     * refreshes the parent fragment.
     */
    private static class UpdateModelTrainStart implements UpdateUI<SpeakersInfo> {

        private SpeakeraiCandidatesFragment fragment;
        private SpeakeraiFragment speakeraiFragment;
        private Handler handler;

        public UpdateModelTrainStart(SpeakeraiCandidatesFragment fragment,
                SpeakeraiFragment speakeraiFragment, Handler handler) {
            this.fragment = fragment;
            this.speakeraiFragment = speakeraiFragment;
            this.handler = handler;
        }

        @Override
        public void update(SpeakersInfo modelTrainStart) {
            // A reply that arrives after the fragment is no longer active is ignored, and the
            // stored candidate data is then left as it is.
            if (UIUtils.isFragmentInactive(fragment)) {
                return;
            }

            Logger.info("SpeakeraiCandidatesFragment", "UpdateModelTrainStart.modelTrainStart=" + modelTrainStart);

            // Runs before the keys below are removed, so it mainly hides the loader while the rows
            // still come from the old data; the parent's refresh after the dialog shows the
            // cleared state.
            fragment.refreshUI();

            SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("speakeraiYoutubeYid");
            editor.remove("speakeraiYoutubeTitle");
            editor.remove("speakeraiYoutubeImageUrl");
            editor.remove("speakeraiYoutubeLength");
            editor.remove("speakeraiYoutubeVerdict");
            editor.remove("speakeraiYoutubeIsAcceptable");
            editor.remove("speakeraiDiarizationStartSpeakerId");

            // Like the cancel button, this reads the set from pref, so every id is still present
            // while its keys are being removed.
            Set<String> candidates = pref.getStringSet("speakeraiDiarizationCandidates", new HashSet<>());
            for (String candidateId : candidates) {
                try {
                    editor.remove("speakeraiDiarizationCandidateUrl" + candidateId);
                    editor.remove("speakeraiDiarizationCandidateDuration" + candidateId);
                    editor.remove("speakeraiDiarizationCandidateListened" + candidateId);
                } catch (Exception e) {
                    ;
                }
            }

            editor.remove("speakeraiDiarizationCandidatesSpeakerId");
            editor.remove("speakeraiDiarizationCandidates");
            editor.remove("speakeraiDiarizationCandidatesCount");
            editor.putString("initPageSpeakerai", "haul");
            editor.commit();

            AlertDialog.Builder builder =new AlertDialog.Builder(fragment.getActivity());
            builder.setTitle("Information");
            builder.setMessage("Please wait around 5-10 minutes. You will be able to track your speaker with new AI model.");

            builder.setCancelable(true);
            // The OK button calls cancel, so both OK and a back-press or outside tap reach this
            // listener and refresh the parent.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    speakeraiFragment.refreshUI();
                }
            });

            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.create().show();
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public Context getApplicationContext() {
            return fragment.getActivity().getApplicationContext();
        }

    }
}
