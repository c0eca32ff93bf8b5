/*
 * Shows a YouTube video's verdict, title and length from the "rhpreferences" store, and lets the
 * user submit it for speaker diarization or leave the page. Submit posts the stored yid, and
 * UpdateDiarizationStart saves the returned speakerId, which disables Submit and shows the wait
 * notice. The "diarizationEnd" local broadcast, or a stored start speakerId with no candidates yet
 * when the view is created, triggers a GET of the candidate list. UpdateCandidateList saves those
 * candidates. Every page change is made by writing "initPageSpeakerai" and then calling refreshUI
 * on the parent SpeakeraiFragment, so that key must be committed before the call.
 */
package com.rh.ui.speakerai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.backend.UpdateUI;
import com.rh.databinding.FragmentSpeakeraiYoutubeInfoBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.DiarizationStartRequest;
import com.rh.pojo.model.speaker.CandidateInfo;
import com.rh.pojo.model.speaker.CandidatesInfo;
import com.rh.pojo.model.speaker.DiarizationStart;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.UIUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class SpeakeraiYoutubeInfoFragment extends Fragment {
    /**
     * Cleared in onDestroyView. The view fields below are copied from it once in onCreateView.
     */
    private FragmentSpeakeraiYoutubeInfoBinding          binding;
    /**
     * The parent that owns page switching. Every callback here calls refreshUI on it after
     * changing "initPageSpeakerai".
     */
    private SpeakeraiFragment                            speakeraiFragment;
    /**
     * Created and registered on each onCreateView and unregistered in onDestroyView, so broadcasts
     * are handled only while a view exists.
     */
    private BroadcastReceiver                            receiverDiarizationEnd;
    private BroadcastReceiver                            receiverDiarizationFailed;
    private Button                                       buttonBack;
    private Button                                       buttonCancel;
    private TextView                                     verdict;
    private TextView                                     youtubeTitle;
    private TextView                                     videoLength;
    private Button                                       buttonSubmit;
    private TextView                                     waitCaution;
    private TextView                                     textCaution;
    private ProgressBar                                  progressBarLoading;
    private ConstraintLayout                             contLoader;
    private Long                                         buttonSubmitPressed = 0L;

    public SpeakeraiYoutubeInfoFragment() {}

    /**
     * After the no-argument constructor, onCreateView finds speakeraiFragment through
     * SpeakeraiFragment.from. Every callback here calls refreshUI on it.
     */
    public SpeakeraiYoutubeInfoFragment(SpeakeraiFragment fragment) {
        this.speakeraiFragment = fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("SpeakeraiYoutubeInfoFragment", "onCreateView()");
        if (speakeraiFragment == null) {
            speakeraiFragment = SpeakeraiFragment.from(getActivity());
        }

        binding = FragmentSpeakeraiYoutubeInfoBinding.inflate(inflater, container, false);
        ConstraintLayout root = binding.getRoot();

        buttonBack = binding.buttonBack;
        buttonCancel = binding.buttonCancel;
        verdict = binding.verdict;
        youtubeTitle = binding.youtubeTitle;
        videoLength = binding.videoLength;
        buttonSubmit = binding.buttonSubmit;
        waitCaution = binding.waitCaution;
        textCaution = binding.textCaution;
        contLoader = binding.contLoader;
        progressBarLoading = binding.progressBarLoading;
        // The &nbsp; entities indent each list item. The text is fixed and set once per view
        // creation.
        Spanned html = Html.fromHtml("Restrictions:<br/>"
                +"<ul>"
                +"<li>&nbsp;&nbsp;&nbsp;the feature is available after 1 week of the app usage</li>"
                +"<li>&nbsp;&nbsp;&nbsp;you may track 1 speaker simultaneously</li>"
                +"<li>&nbsp;&nbsp;&nbsp;you may train 3 AI models (prepare everything for speaker tracking) per month</li>"
                +"<li>&nbsp;&nbsp;&nbsp;you may verify 5 youtube videos before AI model training per day</li>"
                +"<li>&nbsp;&nbsp;&nbsp;we have only 1,000 free slots for speakers' tracking</li>"
                +"</ul>");
        textCaution.setText(html);
        waitCaution.setText("Wait around 30 minutes. We will send a notification or check this page.");

        // Captured by both receivers below, which read it when a broadcast arrives rather than
        // now.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        receiverDiarizationEnd = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("SpeakeraiYoutubeInfoFragment", "__diarizationEnd__ onReceive()");
                FragmentActivity activity = getActivity();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // A missing "speakerId" extra gives -1, and the broadcast is then ignored.
                Integer speakerId = intent.getIntExtra("speakerId", -1);
                if (speakerId==-1) {
                    return;
                }
                // candidates not loaded yet: fetch them, otherwise go straight to training
                if (pref.getInt("speakeraiDiarizationCandidatesCount", -1)==-1) {
                    // Shows the loader overlay. Only refreshUI on this fragment hides it again,
                    // and the candidate callback refreshes the parent instead.
                    showLoading();
                    // On success UpdateCandidateList stores the candidates and sets the page to
                    // "trainCandidates", so both branches of this if end on the same page.
                    OkHttpHandler okHttpHandler = new OkHttpHandler<CandidatesInfo>(getActivity(), pref, new UpdateCandidateList(SpeakeraiYoutubeInfoFragment.this, speakeraiFragment, new Handler()), new TypeReference<CandidatesInfo>(){}, CandidatesInfo.class);
                    okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        OkHttpParams.builder().method(Method.GET).url("https://api.backend.example/v1/speaker/diarization/candidates?speakerId="+speakerId).isAuth(true).build());
                } else {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("initPageSpeakerai", "trainCandidates");
                    // commit writes synchronously, so the page value is saved before the parent's
                    // refreshUI runs.
                    editor.commit();
                    speakeraiFragment.refreshUI();
                }
            }
        };
        receiverDiarizationFailed = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info("SpeakeraiYoutubeInfoFragment", "__diarizationFailed__ onReceive()");
                FragmentActivity activity = getActivity();
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                Integer speakerId = intent.getIntExtra("speakerId", -1);
                if (speakerId==-1) {
                    return;
                }
                // Failure changes no stored keys. The parent is only redrawn from whatever state
                // is already saved.
                speakeraiFragment.refreshUI();
            }
        };
        // Each action gets its own filter, so each receiver is matched only by its own action.
        IntentFilter filter = new IntentFilter();
        filter.addAction("diarizationEnd");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverDiarizationEnd, filter);
        // A new filter object is needed here. Adding "diarizationFailed" to the filter already
        // registered would also route that action to the end receiver.
        filter = new IntentFilter();
        filter.addAction("diarizationFailed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiverDiarizationFailed, filter);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("SpeakeraiYoutubeInfoFragment", "buttonBack");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Back switches the page to "haul" but keeps every stored video and candidate key,
                // so this page shows the same data when reopened.
                editor.putString("initPageSpeakerai", "haul");
                editor.commit();
                speakeraiFragment.refreshUI();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("SpeakeraiYoutubeInfoFragment", "buttonCancel");

                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("initPageSpeakerai", "haul");
                // Cancel removes the video, the diarization start and all candidate keys, which
                // re-enables Submit and hides the wait notice the next time refreshUI runs.
                editor.remove("speakeraiYoutubeYid");
                editor.remove("speakeraiYoutubeTitle");
                editor.remove("speakeraiYoutubeImageUrl");
                editor.remove("speakeraiYoutubeLength");
                editor.remove("speakeraiYoutubeVerdict");
                editor.remove("speakeraiYoutubeIsAcceptable");
                editor.remove("speakeraiDiarizationStartSpeakerId");
                // Removals on the editor take effect only at commit, so the stored set is still
                // readable here. Each id is then used to build its per-candidate keys; for
                // example, id "7" gives "speakeraiDiarizationCandidateUrl7".
                Set<String> candidates = pref.getStringSet("speakeraiDiarizationCandidates", new HashSet<>());
                for (String candidateId : candidates) {
                    try {
                        editor.remove("speakeraiDiarizationCandidateUrl"+candidateId);
                        editor.remove("speakeraiDiarizationCandidateDuration"+candidateId);
                        editor.remove("speakeraiDiarizationCandidateListened"+candidateId);
                    } catch (Exception e) {
                        // ignore
                    }
                }
                editor.remove("speakeraiDiarizationCandidatesSpeakerId");
                editor.remove("speakeraiDiarizationCandidates");
                editor.remove("speakeraiDiarizationCandidatesCount");

                editor.commit();
                speakeraiFragment.refreshUI();
            }
        });
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("SpeakeraiYoutubeInfoFragment", "buttonSubmit");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

                // UpdateDiarizationStart saves the returned speakerId and refreshes this fragment
                // rather than the parent, so the user stays on this page.
                OkHttpHandler okHttpHandler = new OkHttpHandler<DiarizationStart>(getActivity(), pref,
                    new UpdateDiarizationStart(SpeakeraiYoutubeInfoFragment.this, speakeraiFragment
                        , new Handler(), waitCaution), new TypeReference<DiarizationStart>(){}, DiarizationStart.class);

                DiarizationStartRequest diarizationStartRequest = DiarizationStartRequest.builder()
                    .yid(pref.getString("speakeraiYoutubeYid", "---"))
                    .build();
                Logger.info("SpeakeraiYoutubeInfoFragment", "diarize(), url="+"https://api.backend.example/v1/speaker/diarization/diarize");
                okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    OkHttpParams.builder().method(Method.POST)
                        .url("https://api.backend.example/v1/speaker/diarization/diarize")
                        .postBody(diarizationStartRequest).isAuth(true).build());
                // The loader is shown after the request is queued and hidden by the refreshUI that
                // UpdateDiarizationStart calls.
                showLoading();
            }
        });
        // This fetch runs when a diarization was started but no candidates are stored yet. It does
        // not wait for a diarizationEnd broadcast, so a result is still picked up even if that
        // broadcast went out while no receiver was registered.
        if (pref.contains("speakeraiDiarizationStartSpeakerId") && !pref.contains("speakeraiDiarizationCandidatesSpeakerId")) {
            Integer speakerId = pref.getInt("speakeraiDiarizationStartSpeakerId", -1);
            OkHttpHandler okHttpHandler = new OkHttpHandler<CandidatesInfo>(getActivity(), pref, new UpdateCandidateList(this, speakeraiFragment, new Handler()), new TypeReference<CandidatesInfo>(){}, CandidatesInfo.class);
            okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                OkHttpParams.builder().method(Method.GET).url("https://api.backend.example/v1/speaker/diarization/candidates?speakerId="+speakerId).isAuth(true).build());
        }

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info("SpeakeraiYoutubeInfoFragment", "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds every view from preferences each time the fragment resumes, which also hides
        // the loader.
        refreshUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
        // The receivers were registered in onCreateView, which registers them again for a new view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverDiarizationEnd);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiverDiarizationFailed);
        Logger.info("SpeakeraiYoutubeInfoFragment", "onDestroyView()");
    }

    /**
     * All displayed state comes from preferences, so any callback can change the page by writing
     * keys and calling this.
     */
    public void refreshUI() {
        Logger.info("SpeakeraiYoutubeInfoFragment", "refreshUI()");

        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        // Hiding the loader here ends the wait that showLoading began.
        contLoader.setVisibility(View.GONE);

        verdict.setText(pref.getString("speakeraiYoutubeVerdict", "---"));
        youtubeTitle.setText(pref.getString("speakeraiYoutubeTitle", "---"));
        // The length is in seconds, formatted as minutes:seconds. For example, 125 gives "2:05",
        // and the default of 600 gives "10:00".
        Integer len = pref.getInt("speakeraiYoutubeLength", 600);
        videoLength.setText(len/60 + ":" + String.format("%02d", len%60));

        // A stored start speakerId means a diarization is in progress. Submit stays disabled and
        // the wait notice stays visible until Cancel removes that key.
        buttonSubmit.setEnabled(!pref.contains("speakeraiDiarizationStartSpeakerId"));
        waitCaution.setVisibility(pref.contains("speakeraiDiarizationStartSpeakerId") ? View.VISIBLE : View.GONE);
    }

    private void showLoading() {
        contLoader.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the candidate list response. It stores one URL and duration per candidate id, then
     * moves the parent to "trainCandidates".
     */
    private static class UpdateCandidateList implements UpdateUI<CandidatesInfo> {
        private SpeakeraiYoutubeInfoFragment fragment;
        private SpeakeraiFragment speakeraiFragment;
        private Handler                      handler;

        public UpdateCandidateList(SpeakeraiYoutubeInfoFragment fragment, SpeakeraiFragment speakeraiFragment, Handler handler) {
            this.fragment = fragment;
            this.speakeraiFragment = speakeraiFragment;
            this.handler = handler;
        }

        @Override
        public void update(CandidatesInfo candidatesInfo) {
            // If the fragment is no longer active, the response is dropped and nothing is stored.
            if (UIUtils.isFragmentInactive(fragment)) {
                return;
            }
            try {
                Logger.info("SpeakerYoutubeInfoFragment", "UpdateCandidateList.update(), candidatesInfo="
                    + SerializationUtils.serializeSafe(fragment.getActivity(), candidatesInfo));

                SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // Saving this key stops the fetch in onCreateView from running again.
                editor.putInt("speakeraiDiarizationCandidatesSpeakerId", candidatesInfo.getSpeakerId());
                // The ids go into a set, while the count below is the list size. For example, two
                // candidates sharing id "3" store one id but a count of 2.
                editor.putStringSet("speakeraiDiarizationCandidates", candidatesInfo.getCandidates().stream()
                    .map(v -> v.getCandidateId()).collect(Collectors.toSet()));
                // The diarizationEnd receiver checks for this count, so once it is stored, later
                // broadcasts skip the fetch and go straight to training.
                editor.putInt("speakeraiDiarizationCandidatesCount", candidatesInfo.getCandidates().size());
                for (CandidateInfo candidate : candidatesInfo.getCandidates()) {
                    // Keys are the prefix plus the candidate id, matching the keys Cancel removes.
                    editor.putString("speakeraiDiarizationCandidateUrl"+candidate.getCandidateId(), candidate.getMp3url());
                    editor.putInt("speakeraiDiarizationCandidateDuration"+candidate.getCandidateId(), candidate.getDuration());
                }
                editor.putString("initPageSpeakerai", "trainCandidates");
                editor.commit();

                speakeraiFragment.refreshUI();
            } catch (Exception ex) {
                Logger.error(fragment.getActivity(), "SpeakerYoutubeInfoFragment", ex.getMessage(), ex);
            }
        }

        @Override
        public Handler getHandler() {
            return handler;
        }

        @Override
        public Context getApplicationContext() {
            // Needs the fragment to still be attached; getActivity() returns null after detach.
            return fragment.getActivity().getApplicationContext();
        }
    }

    /**
     * Handles the response to the diarize POST by storing the speakerId that starts the waiting
     * state.
     */
    private static class UpdateDiarizationStart implements UpdateUI<DiarizationStart> {
        private SpeakeraiYoutubeInfoFragment fragment;
        private SpeakeraiFragment speakeraiFragment;
        private Handler                      handler;
        private TextView                     waitCaution;

        public UpdateDiarizationStart(SpeakeraiYoutubeInfoFragment fragment, SpeakeraiFragment speakeraiFragment, Handler handler, TextView waitCaution) {
            this.fragment = fragment;
            this.speakeraiFragment = speakeraiFragment;
            this.handler = handler;
            this.waitCaution = waitCaution;
        }

        @Override
        public void update(DiarizationStart diarizationStart) {
            // If the fragment is inactive, the returned speakerId is not saved and Submit stays
            // enabled.
            if (UIUtils.isFragmentInactive(fragment)) {
                return;
            }
            Logger.info("SpeakeraiYoutubeInfoFragment", "UpdateDiarizationStart.diarizationStart=" + diarizationStart);

            SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // This key is what refreshUI uses to disable Submit, and what onCreateView checks
            // before fetching candidates.
            editor.putInt("speakeraiDiarizationStartSpeakerId", diarizationStart.getSpeakerId());
            editor.commit();

            // Refreshes this fragment rather than the parent, which hides the loader and shows the
            // wait notice.
            fragment.refreshUI();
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
