/*
 * Lets the user enter a YouTube link, sends it to the backend for a verdict, and passes the
 * outcome to the parent SpeakeraiFragment through the "rhpreferences" shared preferences. The
 * state they share is the "initPageSpeakerai" key: each handler writes a page name and then calls
 * the parent's refreshUI, which picks the page to show. On every resume, refreshUI restores the
 * typed link and, when the page is "trainYoutube", asks the backend whether the feature is
 * available. The UpdateAvailable and UpdateInfo callbacks take the network results, update this
 * fragment's views and store the video fields.
 */
package com.rh.ui.speakerai;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.backend.UpdateUI;
import com.rh.databinding.FragmentSpeakeraiYoutubeBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.ApiErrorResponse;
import com.rh.pojo.backend.YoutubeInfoRequest;
import com.rh.pojo.model.speaker.YoutubeAvailable;
import com.rh.pojo.model.speaker.YoutubeInfo;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.Logger;
import com.rh.utils.UIUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the view references taken from the binding and the parent fragment; all persistent state
 * lives in shared preferences rather than in fields.
 */
public class SpeakeraiYoutubeFragment extends Fragment {

    /**
     * Only binding is set to null in onDestroyView; the view fields below are assigned again from
     * a fresh binding in each onCreateView.
     */
    private FragmentSpeakeraiYoutubeBinding binding;
    private Button buttonBack;
    private Button buttonCancel;
    private EditText textYoutubeLink;
    private Button buttonSubmit;
    private TextView textCaution;
    private ConstraintLayout contLoader;
    private ProgressBar progressBarLoading;

    /**
     * The parent whose refreshUI switches pages after a preference change; it is also passed to
     * both network callbacks.
     */
    private SpeakeraiFragment speakeraiFragment;

    public SpeakeraiYoutubeFragment() {
    }

    /**
     * If the system recreates this fragment through the empty constructor, onCreateView finds
     * speakeraiFragment through SpeakeraiFragment.from.
     */
    public SpeakeraiYoutubeFragment(SpeakeraiFragment speakeraiFragment) {
        this.speakeraiFragment = speakeraiFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Logger.info("SpeakeraiYoutubeFragment", "onCreateView()");
        // Covers the empty constructor path, where no parent was passed in.
        if (speakeraiFragment == null) {
            speakeraiFragment = SpeakeraiFragment.from(getActivity());
        }
        binding = FragmentSpeakeraiYoutubeBinding.inflate(inflater, container, false);
        View root = binding.getRoot();
        buttonBack = binding.buttonBack;
        buttonCancel = binding.buttonCancel;
        textYoutubeLink =binding.textYoutubeLink;
        buttonSubmit = binding.buttonSubmit;
        textCaution = binding.textCaution;
        contLoader = binding.contLoader;
        progressBarLoading = binding.progressBarLoading;

        // The same list is built again in UpdateAvailable.update with its first item shown in red,
        // so a change to the wording must be made in both places; the &nbsp; entities indent each
        // item.
        Spanned spans = Html.fromHtml("Restrictions:<br/><ul>" +
                "<li>&nbsp;&nbsp;&nbsp;the feature is available after 1 week of the app usage</li>" +
                "<li>&nbsp;&nbsp;&nbsp;you may track 1 speaker simultaneously</li>" +
                "<li>&nbsp;&nbsp;&nbsp;you may train 3 AI models (prepare everything for speaker tracking) per month</li>" +
                "<li>&nbsp;&nbsp;&nbsp;you may verify 5 youtube videos before AI model training per day</li>" +
                "<li>&nbsp;&nbsp;&nbsp;we have only 1,000 free slots for speakers\' tracking</li></ul>");
        this.textCaution.setText(spans);

        // Back only sets the page to "haul"; unlike Cancel, it keeps the stored video and
        // candidate data.
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("SpeakeraiYoutubeFragment", "buttonBack");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = pref.edit();
                prefEdit.putString("initPageSpeakerai", "haul");
                // commit writes synchronously, so the new page value is stored before the parent's
                // refreshUI reads it.
                prefEdit.commit();
                speakeraiFragment.refreshUI();
            }
        });

        // Cancel returns to "haul" and removes every key this screen and the later diarization
        // steps store, so the next visit starts empty.
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("SpeakeraiYoutubeFragment", "buttonCancel");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = pref.edit();
                prefEdit.putString("initPageSpeakerai", "haul");
                prefEdit.remove("speakeraiYoutubeYid");
                prefEdit.remove("speakeraiYoutubeTitle");
                prefEdit.remove("speakeraiYoutubeImageUrl");
                prefEdit.remove("speakeraiYoutubeLength");
                prefEdit.remove("speakeraiYoutubeVerdict");
                prefEdit.remove("speakeraiYoutubeIsAcceptable");
                prefEdit.remove("speakeraiDiarizationStartSpeakerId");
                // Per-candidate keys are the prefix plus the candidate id (id "7" gives
                // "speakeraiDiarizationCandidateUrl7"), so they can only be found by walking the
                // stored id set. The set is read from pref, which still holds the committed
                // values, so removing the set key later in this same editor does not empty this
                // loop.
                Set<String> candidates = pref.getStringSet("speakeraiDiarizationCandidates", new HashSet<String>());
                for (String candidateId : candidates) {
                    try {
                        prefEdit.remove("speakeraiDiarizationCandidateUrl" + candidateId);
                        prefEdit.remove("speakeraiDiarizationCandidateDuration" + candidateId);
                        prefEdit.remove("speakeraiDiarizationCandidateListened" + candidateId);
                    } catch (Exception e) {}
                }
                prefEdit.remove("speakeraiDiarizationCandidatesSpeakerId");
                prefEdit.remove("speakeraiDiarizationCandidates");
                prefEdit.remove("speakeraiDiarizationCandidatesCount");
                prefEdit.commit();
                speakeraiFragment.refreshUI();
            }
        });

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Logger.info("SpeakeraiYoutubeFragment", "buttonSubmit");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

                // The callback gets a Handler created on the thread running this click listener,
                // which is the main thread, and returns it through getHandler; the response body
                // is parsed as YoutubeInfo.
                OkHttpHandler okHttpHandler = new OkHttpHandler<YoutubeInfo>(getActivity(), pref, new UpdateInfo(SpeakeraiYoutubeFragment.this, speakeraiFragment, new Handler()), new TypeReference<YoutubeInfo>() {}, YoutubeInfo.class);
                // The link is sent as typed; an empty field becomes an empty ylink.
                YoutubeInfoRequest youtubeInfoRequest = YoutubeInfoRequest.builder().ylink(textYoutubeLink.getText().toString()).build();
                String url = "https://api.app-backend.example/v1/speaker/youtube/info";
                Logger.info("SpeakeraiYoutubeFragment", "info(), url=" + url);
                // THREAD_POOL_EXECUTOR lets this task run in parallel with other AsyncTasks
                // instead of queuing on the serial default executor.
                okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        OkHttpParams.builder().method(Method.POST).url(url).postBody(youtubeInfoRequest).isAuth(true).build()
                );
                // The loader is hidden again by refreshUI, which UpdateInfo calls both on success
                // and in onError.
                showLoading();
            }
        });

        // Saves the text on each change so that refreshUI can put it back after the view is
        // recreated.
        textYoutubeLink.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Also fires when refreshUI calls setText, which writes the same value back.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefEdit = pref.edit();
                prefEdit.putString("speakeraiYoutubeInputText", s.toString());
                prefEdit.commit();
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info("SpeakeraiYoutubeFragment", "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the availability request is repeated each time the page is
        // "trainYoutube".
        refreshUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        Logger.info("SpeakeraiYoutubeFragment", "onDestroyView()");
    }

    /**
     * Hides the loader, restores the saved link, and when the stored page is "trainYoutube" starts
     * the availability check; a missing page key counts as "haul", which skips the check.
     */
    public void refreshUI() {
        Logger.info("SpeakeraiYoutubeFragment", "refreshUI()");
        contLoader.setVisibility(View.GONE);
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        String speakeraiYoutubeInputText = pref.getString("speakeraiYoutubeInputText", null);
        if (speakeraiYoutubeInputText != null) {
            textYoutubeLink.setText(speakeraiYoutubeInputText);
        }

        String initPageSpeakerai = pref.getString("initPageSpeakerai", "haul");
        if ("trainYoutube".equals(initPageSpeakerai)) {
            // The result goes to UpdateAvailable, which changes the views only when the feature is
            // unavailable.
            OkHttpHandler okHttpHandler = new OkHttpHandler<YoutubeAvailable>(getActivity(), pref, new UpdateAvailable(this, speakeraiFragment, new Handler()), new TypeReference<YoutubeAvailable>() {}, YoutubeAvailable.class);
            String url = "https://api.app-backend.example/v1/speaker/youtube/available";
            Logger.info("SpeakeraiYoutubeFragment", "available(), url=" + url);
            okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    OkHttpParams.builder().method(Method.GET).url(url).isAuth(true).build()
            );
        }
    }

    private void showLoading() {
        contLoader.setVisibility(View.VISIBLE);
    }


    /**
     * Static nested class, so it holds the fragment only through the explicit field; its update
     * runs after the asynchronous availability request.
     */
    private static class UpdateAvailable implements UpdateUI<YoutubeAvailable> {

        private SpeakeraiYoutubeFragment fragment;
        private SpeakeraiFragment speakeraiFragment;
        private Handler handler;

        public UpdateAvailable(SpeakeraiYoutubeFragment fragment, SpeakeraiFragment speakeraiFragment, Handler handler) {
            this.fragment = fragment;
            this.speakeraiFragment = speakeraiFragment;
            this.handler = handler;
        }

        @Override
        public void update(YoutubeAvailable youtubeAvailable) {
            // Drops the result if the fragment is no longer active, so views of a detached
            // fragment are not touched.
            if (UIUtils.isFragmentInactive(fragment)) return;
            Logger.info("SpeakeraiYoutubeFragment", "UpdateInfo.youtubeAvailable=" + youtubeAvailable);

            // When available is true nothing changes here, so the submit button keeps whatever
            // enabled state it already had.
            if (!youtubeAvailable.getAvailable()) {
                fragment.buttonSubmit.setEnabled(false);
                Spanned spans = Html.fromHtml("Restrictions:<br/><ul>" +
                        "<li>&nbsp;&nbsp;&nbsp;<span style=\"color:red;\">the feature is available after 1 week of the app usage</span></li>" +
                        "<li>&nbsp;&nbsp;&nbsp;you may track 1 speaker simultaneously</li>" +
                        "<li>&nbsp;&nbsp;&nbsp;you may train 3 AI models (prepare everything for speaker tracking) per month</li>" +
                        "<li>&nbsp;&nbsp;&nbsp;you may verify 5 youtube videos before AI model training per day</li>" +
                        "<li>&nbsp;&nbsp;&nbsp;we have only 1,000 free slots for speakers\' tracking</li></ul>");
                fragment.textCaution.setText(spans);
            }
        }

        @Override
        public Handler getHandler() {
            return this.handler;
        }

        @Override
        public Context getApplicationContext() {
            // Reaches the application context through the fragment's activity, so it depends on
            // the fragment still being attached.
            return fragment.getActivity().getApplicationContext();
        }
    }

    /**
     * Receives the parsed video info after Submit, stores it, and either moves the flow on or
     * explains the rejection.
     */
    private static class UpdateInfo implements UpdateUI<YoutubeInfo> {

        private SpeakeraiYoutubeFragment fragment;
        private SpeakeraiFragment speakeraiFragment;
        private Handler handler;

        public UpdateInfo(SpeakeraiYoutubeFragment fragment, SpeakeraiFragment speakeraiFragment, Handler handler) {
            this.fragment = fragment;
            this.speakeraiFragment = speakeraiFragment;
            this.handler = handler;
        }

        @Override
        public void update(YoutubeInfo youtubeInfo) {
            if (UIUtils.isFragmentInactive(fragment)) return;
            Logger.info("SpeakeraiYoutubeFragment", "UpdateInfo.youtubeInfo=" + youtubeInfo);

            // Runs first to hide the loader; if the page is still "trainYoutube", this also
            // restarts the availability check.
            fragment.refreshUI();

            SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEdit = pref.edit();
            // All fields are stored whether or not the video is acceptable; Cancel removes these
            // same keys.
            prefEdit.putString("speakeraiYoutubeYid", youtubeInfo.getYid());
            prefEdit.putString("speakeraiYoutubeTitle", youtubeInfo.getTitle());
            prefEdit.putString("speakeraiYoutubeImageUrl", youtubeInfo.getImageUrl());
            prefEdit.putInt("speakeraiYoutubeLength", youtubeInfo.getLength());
            prefEdit.putString("speakeraiYoutubeVerdict", youtubeInfo.getVerdict());
            prefEdit.putBoolean("speakeraiYoutubeIsAcceptable", youtubeInfo.getIsAcceptable());
            // An acceptable video moves the flow to "trainYoutubeInfo"; commit comes before the
            // parent's refreshUI so that the parent reads the new page.
            if (youtubeInfo.getIsAcceptable()) {
                prefEdit.putString("initPageSpeakerai", "trainYoutubeInfo");
                prefEdit.commit();
                speakeraiFragment.refreshUI();
            } else {
                // A rejected video stays on this page; the stored verdict is also shown as the
                // dialog message.
                prefEdit.commit();

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
                builder.setTitle("Invalid video");
                builder.setMessage(youtubeInfo.getVerdict());
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK only dismisses the dialog; nothing else changes.
                        dialog.cancel();
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.create().show();
            }
        }

        @Override
        public Handler getHandler() {
            return this.handler;
        }

        @Override
        public Context getApplicationContext() {
            return fragment.getActivity().getApplicationContext();
        }

        @Override
        public void onError(ApiErrorResponse apiErrorResponse) {
            // The interface's default error handling runs before the activity check, so it happens
            // even for a detached fragment; refreshUI afterwards hides the loader.
            UpdateUI.super.onError(apiErrorResponse);
            if (UIUtils.isFragmentInactive(fragment)) return;
            Logger.info("SpeakeraiYoutubeFragment", "onError");
            fragment.refreshUI();
        }
    }
}
