/*
 * Shows the speakerai haul: speakers, their stations and recording groups, with controls to switch
 * the parent speakerai page, start or stop the haste player for a station, and download or play
 * each group. onCreateView wires the buttons and requests quotas. onResume calls refreshUI(),
 * which renders the cached haul and asks the server when the cached speakers or haul are empty;
 * refreshUI(haul) then rebuilds the list. Each rebuild fills downloadingTrackerPayload, which a
 * thread started in onStart polls every second, switching play/download views through a
 * main-thread Handler until onStop interrupts it. Most shared state lives in the "rhpreferences"
 * SharedPreferences file, which this fragment, its click handlers and the response callbacks all
 * read and write.
 */
package com.rh.ui.speakerai;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.R;
import com.rh.RadioHubApplication;
import com.rh.backend.UpdateUI;
import com.rh.consts.Consts;
import com.rh.database.AppDatabase;
import com.rh.databinding.FragmentSpeakeraiHaulBinding;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.model.speaker.Speaker;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationRecordingGroupView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationRecordingView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerView;
import com.rh.pojo.model.speaker.SpeakerHaulView;
import com.rh.pojo.model.speaker.SpeakerQuotas;
import com.rh.pojo.model.speaker.SpeakersInfo;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.pojo.pojo.Excerpt;
import com.rh.pojo.pojo.SpeakeraiDownload;
import com.rh.pojo.pojo.SpeakeraiHaulDownloadingTracker;
import com.rh.pojo.pojo.SpeakeraiHaulDownloadingTrackerGroup;
import com.rh.service.SpeakeraiHastePlayerService;
import com.rh.ui.speakerai.updateui.UpdateHaulList;
import com.rh.ui.speakerai.updateui.UpdateSpeakersList;
import com.rh.ui.speakeraiplayer.SpeakeraiPlayerActivity;
import com.rh.utils.CompatibilityUtils;
import com.rh.utils.HaulHasteUtils;
import com.rh.utils.HaulUtils;
import com.rh.utils.LocaleUtils;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.SpeakeraiDownloadUtils;
import com.rh.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Child page of SpeakeraiFragment: its buttons change the page by writing "initPageSpeakerai" to
 * preferences and then calling speakeraiFragment.refreshUI().
 */
public class SpeakeraiHaulFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView; the view fields below are copied from it
     * and keep their references after it is cleared.
     */
    private FragmentSpeakeraiHaulBinding binding;

    /**
     * Kept from onCreateView so refreshUI(haul) can inflate row layouts later, so refreshUI must
     * not run before onCreateView has set it.
     */
    private LayoutInflater inflater;

    /**
     * Header and footer containers; showButtons makes a subset of them visible based on the quotas
     * and on whether a speakers list is cached.
     */
    private LinearLayout contHeader1;
    private Button buttonTrain1;

    private LinearLayout contHeader2;
    private Button buttonTrain2;
    private Button buttonSpeakers2;

    private LinearLayout contFooter10;
    private Button buttonSpeakers10;
    private Button buttonLoadRecordings10;

    private LinearLayout contFooter11;
    private Button buttonLoadRecordings11;

    /**
     * Scrolling list that refreshUI(haul) empties and refills with one row per speaker, station
     * and recording group.
     */
    private LinearLayout contHaul;

    /**
     * Shown by showLoading whenever a haul request is sent; hidden only through the public
     * hideLoading.
     */
    private ConstraintLayout contLoader;
    private ProgressBar progressBarLoading;

    /**
     * Parent page, set by the one-argument constructor or looked up in onCreateView after the
     * system re-creates the fragment.
     */
    private SpeakeraiFragment speakeraiFragment;

    /**
     * Last vertical scroll position of contHaul, kept by the scroll listener and the download
     * handlers and re-applied at the end of refreshUI(haul), because removeAllViews drops the old
     * rows.
     */
    private Integer offsetView = 0;

    /**
     * Time in milliseconds of the last accepted load-recordings click. Example: a click at 10000
     * is accepted, one at 15000 is ignored (5000 < 6000), one at 16000 is accepted.
     */
    private Long loadRecordingLastEvent = 0L;

    /**
     * Maps "speakerId_stationId" to the haste icon of that station row so the broadcast receiver
     * can animate it; each rebuild puts the new icon under the same key, replacing the old one.
     */
    private Map<String, ImageView> hasteId2View = new HashMap<>();

    /**
     * Handles the "refreshHasteUI" broadcast: it animates only the icon whose key equals the
     * stored speakeraiHasteId, and only when the intent's isPlaying extra is true, and clears
     * every other icon. It takes the playing flag from the intent, while refreshUI(haul) reads it
     * from preferences.
     */
    private BroadcastReceiver receiverRefreshHasteUI = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Logger.info("SpeakeraiHaulFragment", "__refreshHasteUI__ onReceive()");
            FragmentActivity activity = getActivity();
            // The broadcast can arrive while the activity is finishing or destroyed; returning
            // here avoids loading animations or preferences through a dead activity.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            String speakeraiHasteId = pref.getString("speakeraiHasteId", null);
            Boolean speakeraiHastePlayerPlaying = intent.getBooleanExtra("isPlaying", false);
            for (Map.Entry<String, ImageView> e : hasteId2View.entrySet()) {
                // Example: stored id "7_3" and isPlaying true animate only the "7_3" icon; with
                // isPlaying false every icon is cleared.
                if (e.getKey().equals(speakeraiHasteId) && speakeraiHastePlayerPlaying) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.speakerai_haste);
                    e.getValue().startAnimation(animation);
                } else {
                    e.getValue().clearAnimation();
                    // clearAnimation always runs, and the property animator is cancelled as well
                    // only when UIUtils.canCancelAnimation allows it.
                    if (UIUtils.canCancelAnimation()) {
                        e.getValue().animate().cancel();
                    }
                }
            }
        }
    };

    /**
     * Download poller; started in onStart only when null, then interrupted and set to null in
     * onStop so the next onStart creates a new one.
     */
    private Thread haulFileDownloadingThread;
    /**
     * Groups the poller watches. refreshUI(haul) replaces it with a synchronized list and appends
     * all groups in one addAll after the loop; until then the poller skips its tick.
     */
    private SpeakeraiHaulDownloadingTracker downloadingTrackerPayload;

    /**
     * The system uses this constructor when it re-creates the fragment. In that case
     * onCreateView finds speakeraiFragment through SpeakeraiFragment.from.
     */
    public SpeakeraiHaulFragment() {

    }

    /**
     * Used when the parent builds this page itself, so onCreateView does not need to look the
     * parent up.
     */
    public SpeakeraiHaulFragment(SpeakeraiFragment speakeraiFragment) {
        this.speakeraiFragment = speakeraiFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.info("SpeakeraiHaulFragment", "onCreateView()");
        if (speakeraiFragment == null) {
            speakeraiFragment = SpeakeraiFragment.from(getActivity());
        }
        this.inflater = inflater;
        this.binding = FragmentSpeakeraiHaulBinding.inflate(inflater, container, false);
        View root = binding.getRoot();

        contHeader1 = binding.contHeader1;
        buttonTrain1 = binding.buttonTrain1;


        contHeader2 = binding.contHeader2;
        buttonTrain2 = binding.buttonTrain2;
        buttonSpeakers2 = binding.buttonSpeakers2;

        contFooter10 = binding.contFooter10;
        buttonSpeakers10 = binding.buttonSpeakers10;
        buttonLoadRecordings10 = binding.buttonLoadRecordings10;

        contFooter11 = binding.contFooter11;
        buttonLoadRecordings11 = binding.buttonLoadRecordings11;

        contHaul = binding.contHaul;

        contLoader = binding.contLoader;
        progressBarLoading = binding.progressBarLoading;

        // Chooses the training page: "trainCandidates" when a diarization candidates speaker id is
        // stored, else "trainYoutube" when no yid is stored, else "trainYoutubeInfo". Example:
        // candidates id 5 gives "trainCandidates" whatever the yid is.
        View.OnClickListener buttonTrainClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.info("SpeakeraiHaulFragment", "buttonTrain");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                String speakeraiYoutubeYid = pref.getString("speakeraiYoutubeYid", null);
                // -1 is the default for a missing key, so -1 means no candidates speaker is
                // stored.
                Integer speakeraiDiarizationCandidatesId = pref.getInt("speakeraiDiarizationCandidatesSpeakerId", -1);
                if (speakeraiDiarizationCandidatesId != -1) {
                    editor.putString("initPageSpeakerai", "trainCandidates");
                } else {

                    if (speakeraiYoutubeYid == null) {
                        editor.putString("initPageSpeakerai", "trainYoutube");
                    } else {
                        editor.putString("initPageSpeakerai", "trainYoutubeInfo");
                    }

                }
                // The choice is committed before speakeraiFragment.refreshUI() so the stored page
                // is already in place when the parent refreshes.
                editor.commit();
                speakeraiFragment.refreshUI();
            }

        };

        buttonTrain1.setOnClickListener(buttonTrainClickListener);
        buttonTrain2.setOnClickListener(buttonTrainClickListener);

        View.OnClickListener buttonSpeakersClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.info("SpeakeraiHaulFragment", "buttonSpeakers");
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("initPageSpeakerai", "speakers");
                editor.commit();
                speakeraiFragment.refreshUI();
            }

        };

        buttonSpeakers2.setOnClickListener(buttonSpeakersClickListener);
        buttonSpeakers10.setOnClickListener(buttonSpeakersClickListener);

        View.OnClickListener buttonLoadRecordingsClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.info("SpeakeraiHaulFragment", "buttonLoadRecordings");
                // Clicks within 6000 ms of the last accepted one return without a request or
                // loader.
                if (System.currentTimeMillis() - loadRecordingLastEvent < 6000) {
                    return;
                }
                loadRecordingLastEvent = System.currentTimeMillis();
                SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                // The response goes to UpdateHaulList together with this fragment, the parent and
                // a Handler created here on the main thread.
                OkHttpHandler haulHandler = new OkHttpHandler<>(getActivity(), pref,
                    new UpdateHaulList(SpeakeraiHaulFragment.this, speakeraiFragment, new Handler()),
                        new TypeReference<SpeakerHaulView>() {}, SpeakerHaulView.class);
                String url = "https://api.app.example/v1/speaker/haul";
                Logger.info("SpeakeraiHaulFragment", "haul(), url=" + url);
                // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
                // queuing behind them on the serial default executor.
                haulHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        OkHttpParams.builder().method(Method.GET)
                                .url(url)
                                .isAuth(true)
                                .build());
                showLoading();
            }

        };

        buttonLoadRecordings10.setOnClickListener(buttonLoadRecordingsClickListener);
        buttonLoadRecordings11.setOnClickListener(buttonLoadRecordingsClickListener);

        // Tracks every scroll so offsetView holds the current position when the list is rebuilt.
        contHaul.setOnScrollChangeListener(new View.OnScrollChangeListener() {

            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                offsetView = scrollY;
            }

        });

        // Below Android Q, writing downloads needs WRITE_EXTERNAL_STORAGE. The launcher is
        // registered in onCreateView, before the fragment is started, as the Activity Result API
        // requires. The result callback is empty; the download handlers check the permission again
        // at click time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                registerForActivityResult(
                        new ActivityResultContracts.RequestPermission(),
                        isGranted -> {
                        }
                ).launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

        }

        // Quotas are requested on every view creation, so the header and footer buttons follow the
        // server's current counts.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        OkHttpHandler quotasHandler = new OkHttpHandler<>(getActivity(), pref,
                new UpdateSpeakerQuotas(this, new Handler()), new TypeReference<SpeakerQuotas>() {}, SpeakerQuotas.class);
        String url = "https://api.app.example/v1/speaker/quotas";
        Logger.info("SpeakeraiHaulFragment", "quotas(), url=" + url);
        quotasHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                OkHttpParams.builder().method(Method.GET)
                        .url(url)
                        .isAuth(true)
                        .build());

        return root;
    }

    /**
     * Registers the haste receiver, which onStop unregisters, and starts the download poller for
     * the rows built by refreshUI(haul).
     */
    public void onStart() {
        super.onStart();
        Logger.info("SpeakeraiHaulFragment", "onStart()");
        IntentFilter filter = new IntentFilter("refreshHasteUI");
        getActivity().registerReceiver(receiverRefreshHasteUI, filter);
        startFileDownloadingTracker();
    }

    /**
     * Rebuilds the page each time it returns to the foreground, picking up preference changes made
     * elsewhere, for example by the player.
     */
    public void onResume() {
        super.onResume();
        refreshUI();
    }

    /**
     * Interrupting wakes the poller from its sleep; the InterruptedException ends its loop.
     * Setting the field to null lets onStart start a fresh thread.
     */
    public void onStop() {
        super.onStop();
        Logger.info("SpeakeraiHaulFragment", "onStop()");
        getActivity().unregisterReceiver(receiverRefreshHasteUI);
        if (haulFileDownloadingThread != null) {
            haulFileDownloadingThread.interrupt();
            haulFileDownloadingThread = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the binding is released; the view fields copied from it still refer to the old
        // views.
        binding = null;
        Logger.info("SpeakeraiHaulFragment", "onDestroyView()");
    }

    private void showLoading() {
        contLoader.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        contLoader.setVisibility(View.GONE);
    }

    /**
     * Renders from caches and fetches what is missing. Speakers come from the "speakeraiSpeakers"
     * JSON, with a default of an empty list so a missing key leads to a fetch. The haul comes from
     * the database through HaulUtils.getHaul. An empty speakers list triggers a models request; an
     * empty haul triggers a haul request and shows the loader; any non-null cached haul is
     * rendered right away.
     */
    public void refreshUI() {
        Logger.info("SpeakeraiHaulFragment", "refreshUI()");
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        showButtons(pref);

        // SPEAKERS

        List<Speaker> speakers;
        try {
            speakers = SerializationUtils.deserialize(new TypeReference<SpeakersInfo>() {},
                pref.getString("speakeraiSpeakers", "{\"speakers\":[]}")).getSpeakers();
        } catch (Exception e) {
            Logger.error(getActivity(), "SpeakeraiHaulFragment", "show cached()", e);
            // A parse failure is logged and handled like an empty list, so the models request
            // below is sent.
            speakers = null;
        }

        AppDatabase db = ((RadioHubApplication) getActivity().getApplication()).getDatabase();

        SpeakerHaulView cachedHaul = HaulUtils.getHaul(getActivity(), db);

        if (speakers == null || speakers.isEmpty()) {
            OkHttpHandler modelsHandler = new OkHttpHandler<>(getActivity(), pref,
                    new UpdateSpeakersList(getActivity(), new Handler(), new Function() {

                        @Override
                        public Object apply(Object o) {
                            String initPageSpeakerai = pref.getString("initPageSpeakerai", "haul");
                            if ("haul".equals(initPageSpeakerai)) {
                                showButtons(pref);
                            }
                            return null;
                        }

                    }), new TypeReference<SpeakersInfo>() {}, SpeakersInfo.class);
            String url = "https://api.app.example/v1/speaker/models";
            Logger.info("SpeakeraiHaulFragment", "models(), url=" + url);
            modelsHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    OkHttpParams.builder().method(Method.GET)
                            .url(url)
                            .isAuth(true)
                            .build());
        }

        // HAUL

        if (cachedHaul == null || cachedHaul.getSpeakers() == null || cachedHaul.getSpeakers().isEmpty()) {
            OkHttpHandler haulHandler = new OkHttpHandler<>(getActivity(), pref,
                    new UpdateHaulList(this, speakeraiFragment, new Handler()),
                    new TypeReference<SpeakerHaulView>() {}, SpeakerHaulView.class);
            String url = "https://api.app.example/v1/speaker/haul";
            Logger.info("SpeakeraiHaulFragment", "haul(), url=" + url);
            haulHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    OkHttpParams.builder().method(Method.GET)
                            .url(url)
                            .isAuth(true)
                            .build());
            // The loader stays visible until something calls hideLoading.
            showLoading();
        }

        // Runs even when a fetch was just started, so an empty cached haul still goes through
        // refreshUI(haul) and clears the list.
        if (cachedHaul != null) {
            refreshUI(cachedHaul);
        }
    }

    /**
     * Rebuilds the whole list from haul. Order: buttons, train button animation, clear rows, new
     * tracker payload, then early return on a null haul, so the poller sees an empty list and
     * idles. Otherwise it builds speaker rows; for expanded speakers it also builds station rows
     * and recording-group rows. Each group row registers a tracker group, and the scroll position
     * is restored last.
     */
    public void refreshUI(SpeakerHaulView haul) {
        Logger.info("SpeakeraiHaulFragment", "refreshUI(haul)");

        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        showButtons(pref);

        // SETUP TRAIN BUTTONS

        if (pref.contains("speakeraiYoutubeYid") && !pref.contains("speakeraiDiarizationStartSpeakerId")
                || pref.contains("speakeraiDiarizationCandidatesSpeakerId")) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.speakerai_train_button);
            buttonTrain1.startAnimation(animation);
            buttonTrain2.startAnimation(animation);
        } else {
            buttonTrain1.clearAnimation();
            buttonTrain2.clearAnimation();
            if (UIUtils.canCancelAnimation()) {
                buttonTrain1.animate().cancel();
                buttonTrain2.animate().cancel();
            }
        }

        // LIST RECORDINGS

        String speakeraiHasteId = pref.getString("speakeraiHasteId", null);
        // Read once per rebuild to decide which haste icon starts out animated.
        Boolean speakeraiHastePlayerPlaying = pref.getBoolean("speakeraiHastePlayerPlaying", false);

        // Drops every old row; the tracker groups and hasteId2View entries built for them are
        // replaced below.
        contHaul.removeAllViews();

        // The poller reads this field on each tick, so the groups of the previous rebuild stop
        // being polled as soon as it is reassigned.
        downloadingTrackerPayload = SpeakeraiHaulDownloadingTracker.builder()
                .groups(Collections.synchronizedList(new ArrayList<>()))
                .build();

        // Collected locally and added to the payload in one step at the end.
        List<SpeakeraiHaulDownloadingTrackerGroup> downloadingTrackerGroups = new LinkedList<>();

        // One snapshot of the download state, used to set each group's starting status; the poller
        // updates it afterwards.
        SpeakeraiDownload speakeraiDownloads = SpeakeraiDownloadUtils.getSpeakeraiDownloads(getActivity(), pref);

        if (haul == null || haul.getSpeakers() == null) {
            return;
        }
        // Built once per rebuild with the app's locale from LocaleUtils and reused for every group
        // row.
        SimpleDateFormat dateFormatCache = new SimpleDateFormat("yyyy-MM-dd", LocaleUtils.getLocale(getActivity()));
        SimpleDateFormat timeFormatCache = new SimpleDateFormat("HH:mm", LocaleUtils.getLocale(getActivity()));
        for (SpeakerHaulSpeakerView speaker : haul.getSpeakers()) {
            View speakerListItem = inflater.inflate(R.layout.list_item_haul_speaker, null);
            ImageView imageLogo = speakerListItem.findViewById(R.id.image_logo);
            TextView textTitle = speakerListItem.findViewById(R.id.text_title);
            LinearLayout contShrink = speakerListItem.findViewById(R.id.cont_shrink);
            ImageView imageShrink = speakerListItem.findViewById(R.id.img_shrink);
            LinearLayout contExpand = speakerListItem.findViewById(R.id.cont_expand);
            ImageView imageExpand = speakerListItem.findViewById(R.id.img_expand);

            textTitle.setText(speaker.getTitle());

            // Expanded state is stored per speaker id and defaults to true, so a speaker seen for
            // the first time shows its stations.
            Boolean expanded = pref.getBoolean("speakeraiSpeakerExpanded_" + speaker.getSpeakerId(), true);

            // The expand control is shown for collapsed speakers and the shrink control for
            // expanded ones.
            contExpand.setVisibility(expanded ? View.GONE : View.VISIBLE);
            contShrink.setVisibility(expanded ? View.VISIBLE : View.GONE);
            contExpand.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Saves the new state, then rebuilds with the same haul object; offsetView
                    // keeps the scroll position.
                    editor.putBoolean("speakeraiSpeakerExpanded_" + speaker.getSpeakerId(), true);
                    editor.commit();
                    refreshUI(haul);
                }

            });
            contShrink.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    editor.putBoolean("speakeraiSpeakerExpanded_" + speaker.getSpeakerId(), false);
                    editor.commit();
                    refreshUI(haul);
                }

            });

            // Glide shows the downloading drawable while the icon loads and the speaker drawable
            // if loading fails; both listener methods return false, so Glide still applies its
            // default handling. An exception thrown while setting up the request is logged
            // together with the icon value.
            try {
                Glide.with(getActivity().getApplicationContext())
                        .load(speaker.getIcon())
                        .placeholder(R.drawable.downloading)
                        .error(R.drawable.speaker)
                        .listener(new RequestListener<Drawable>() {

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                return false;
                            }

                        })
                        .into(imageLogo);
            } catch (Exception e) {
                Logger.error(getActivity(), "SpeakeraiHaulFragment", e.getMessage(), e);
                Logger.error(getActivity(), "SpeakeraiHaulFragment", speaker.getIcon());
            }

            contHaul.addView(speakerListItem);

            // Collapsed speakers get only their header row: no station rows, no tracker groups and
            // no hasteId2View entries.
            if (!expanded) {
                continue;
            }

            for (SpeakerHaulSpeakerStationView station : speaker.getStations()) {
                View stationListItem = inflater.inflate(R.layout.list_item_haul_station, null);
                TextView textStationTitle = stationListItem.findViewById(R.id.text_title);
                LinearLayout contHaste = stationListItem.findViewById(R.id.cont_haste);
                ImageView imageHaste = stationListItem.findViewById(R.id.img_haste);
                LinearLayout contMediaDownload = stationListItem.findViewById(R.id.cont_media_download);

                textStationTitle.setText(station.getTitle());

                // Same format the haste click stores in speakeraiHasteId and the receiver compares
                // against, e.g. speaker 7 and station 3 give "7_3".
                String hasteId = speaker.getSpeakerId() + "_" + station.getStationId();
                if (hasteId.equals(speakeraiHasteId) && speakeraiHastePlayerPlaying) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.speakerai_haste);
                    imageHaste.startAnimation(animation);
                }
                hasteId2View.put(hasteId, imageHaste);

                // Starts or stops haste playback based on the stored speakeraiHastePlayerPlaying
                // flag, not on which station is playing, so any station's button closes the player
                // while it plays.
                contHaste.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!pref.getBoolean("speakeraiHastePlayerPlaying", false)) {
                            // Clearing the seek position and excerpt index lets the new sequence
                            // start from the beginning.
                            editor.remove("speakeraiHastePlayerSeekPosition");
                            editor.remove("speakeraiHasteExcerptIndex");
                            editor.putString("speakeraiHasteId", speaker.getSpeakerId() + "_" + station.getStationId());
                            editor.commit();
                            // Excerpts come from the recordings of all groups of this station,
                            // flattened in order, e.g. groups [a,b] and [c] give [a,b,c].
                            List<Excerpt> excerpts = HaulHasteUtils.getExcerpts(speaker, station.getRecordingsGroups().stream()
                                    .flatMap(g -> g.getRecordings().stream()).collect(Collectors.toList()));
                            Intent intent = new Intent(getActivity(), SpeakeraiHastePlayerService.class);
                            intent.putExtra("action", "play");
                            intent.putExtra("title", speaker.getTitle());
                            intent.putExtra("imageUrl", speaker.getIcon());
                            intent.putExtra("excerptsStr", SerializationUtils.serializeSafe(getActivity(), excerpts));
                            intent.putExtra("newSequence", true);
                            // The "play" request goes through
                            // CompatibilityUtils.startForegroundService, with newSequence true.
                            // The icon animates at once instead of waiting for the service
                            // broadcast.
                            CompatibilityUtils.startForegroundService(getActivity(), intent);
                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.speakerai_haste);
                            imageHaste.startAnimation(animation);
                        } else {
                            Intent intent = new Intent(getActivity(), SpeakeraiHastePlayerService.class);
                            // "close" with an empty excerpt list goes through plain startService.
                            intent.putExtra("action", "close");
                            intent.putExtra("excerptsStr", "[]");
                            CompatibilityUtils.startService(getActivity(), intent);
                        }
                    }

                });

                // Downloads every recording group of the station. File names are the part after
                // the last "/", e.g. "a/b/c.mp3" gives "c.mp3"; with no "/" the index is -1 + 1 =
                // 0 and the whole URL is used.
                contMediaDownload.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            for (SpeakerHaulSpeakerStationRecordingGroupView recordingGroup : station.getRecordingsGroups()) {
                                List<String> mp3Urls = recordingGroup.getRecordings().stream()
                                        .map(r -> r.getUrl()).collect(Collectors.toList());
                                List<String> mp3UrlFiles = mp3Urls.stream()
                                        .map(u -> u.substring(u.lastIndexOf("/") + 1)).collect(Collectors.toList());
                                SpeakeraiDownloadUtils.downloadFiles(getActivity(), mp3Urls, mp3UrlFiles);
                            }
                            // The scroll position is saved before refreshUI(), which reloads the
                            // cached haul and rebuilds the rows with their new download status.
                            offsetView = contHaul.getScrollY();
                            refreshUI();
                        } else {
                            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                // Without the permission, detaching and re-attaching recreates the
                                // view. onCreateView then runs again and, below Q, asks for the
                                // permission; nothing is downloaded on this click.
                                FragmentManager fragmentManager = getFragmentManager();
                                fragmentManager.beginTransaction().detach(SpeakeraiHaulFragment.this).attach(SpeakeraiHaulFragment.this).commit();
                            } else {
                                for (SpeakerHaulSpeakerStationRecordingGroupView recordingGroup : station.getRecordingsGroups()) {
                                    List<String> mp3Urls = recordingGroup.getRecordings().stream()
                                            .map(r -> r.getUrl()).collect(Collectors.toList());
                                    List<String> mp3UrlFiles = mp3Urls.stream()
                                            .map(u -> u.substring(u.lastIndexOf("/") + 1)).collect(Collectors.toList());
                                    SpeakeraiDownloadUtils.downloadFiles(getActivity(), mp3Urls, mp3UrlFiles);
                                }
                                offsetView = contHaul.getScrollY();
                                refreshUI();
                            }
                        }
                    }

                });

                contHaul.addView(stationListItem);

                for (SpeakerHaulSpeakerStationRecordingGroupView recordingGroup : station.getRecordingsGroups()) {
                    View recordingListItem = inflater.inflate(R.layout.list_item_haul_recording, null);
                    TextView textTime = recordingListItem.findViewById(R.id.text_time);
                    TextView textProbability = recordingListItem.findViewById(R.id.text_probability);
                    LinearLayout contMediaPlay = recordingListItem.findViewById(R.id.cont_media_play);
                    LinearLayout contRecordingDownload = recordingListItem.findViewById(R.id.cont_media_download);

                    // haulAt and haulAtEnd are epoch milliseconds; the end shows only its time,
                    // e.g. "2024-01-05, 10:00 - 10:30".
                    Long time1 = recordingGroup.getHaulAt();
                    Date time1Date = new Date(time1);
                    String date1 = dateFormatCache.format(time1Date);
                    String time1Str = timeFormatCache.format(time1Date);

                    Long time2 = recordingGroup.getHaulAtEnd();
                    Date time2Date = new Date(time2);
                    String time2Str = timeFormatCache.format(time2Date);

                    textTime.setText(date1 + ", " + time1Str + " - " + time2Str);

                    // Uses the highest maxProbability among the group's recordings.
                    Double probability = recordingGroup.getRecordings().stream().map(SpeakerHaulSpeakerStationRecordingView::getMaxProbability).max(Comparator.comparing(x -> x)).get();

                    // Strictly above 0.65 is high and strictly above 0.55 is average; the rest is
                    // low. Example: 0.65 gives average and 0.6 gives average, while 0.5 gives low.
                    String textProbabilityString = probability > 0.65 ? getResources().getString(R.string.sai_probability_high)
                            : (probability > 0.55 ? getResources().getString(R.string.sai_probability_average)
                                : getResources().getString(R.string.sai_probability_low));
                    textProbability.setText(textProbabilityString);

                    String speakerTitle = speaker.getTitle();
                    String stationTitle = station.getTitle();

                    List<String> mp3Urls = recordingGroup.getRecordings().stream()
                            .map(r -> r.getUrl()).collect(Collectors.toList());
                    List<String> mp3UrlFiles = mp3Urls.stream()
                            .map(u -> u.substring(u.lastIndexOf("/") + 1)).collect(Collectors.toList());

                    // The group carries the file names and both views so the poller can switch
                    // them later. The status set below is what the poller compares against, so it
                    // only posts changes.
                    SpeakeraiHaulDownloadingTrackerGroup downloadingTrackerGroup = SpeakeraiHaulDownloadingTrackerGroup.builder()
                            .fileNames(mp3UrlFiles)
                            .urls(mp3Urls)
                            .playView(contMediaPlay)
                            .downloadView(contRecordingDownload)
                            .build();
                    // Checked in this order: downloading wins, then not fully downloaded, else
                    // downloaded with the play view shown.
                    if (SpeakeraiDownloadUtils.areFilesDownloading(getActivity(), speakeraiDownloads, mp3UrlFiles)) {
                        downloadingTrackerGroup.setStatus(SpeakeraiHaulDownloadingTrackerGroup.Status.DOWNLOADING);
                        contMediaPlay.setVisibility(View.GONE);
                        contRecordingDownload.setVisibility(View.VISIBLE);
                        Animation animationDownloading = AnimationUtils.loadAnimation(getActivity(), R.anim.speakerai_player_downloading);
                        contRecordingDownload.startAnimation(animationDownloading);
                    } else if (!SpeakeraiDownloadUtils.areFilesDownloaded(getActivity(), speakeraiDownloads, mp3UrlFiles)) {
                        downloadingTrackerGroup.setStatus(SpeakeraiHaulDownloadingTrackerGroup.Status.NOT_DOWNLOADED);
                        contMediaPlay.setVisibility(View.GONE);
                        contRecordingDownload.setVisibility(View.VISIBLE);
                        contRecordingDownload.clearAnimation();
                        if (UIUtils.canCancelAnimation()) {
                            contRecordingDownload.animate().cancel();
                        }
                    } else {
                        downloadingTrackerGroup.setStatus(SpeakeraiHaulDownloadingTrackerGroup.Status.DOWNLOADED);
                        contMediaPlay.setVisibility(View.VISIBLE);
                        contRecordingDownload.setVisibility(View.GONE);
                        contRecordingDownload.clearAnimation();
                        if (UIUtils.canCancelAnimation()) {
                            contRecordingDownload.animate().cancel();
                        }
                    }
                    downloadingTrackerGroups.add(downloadingTrackerGroup);

                    // Downloads this group only, using the same permission branches as the station
                    // button. The downloading animation starts after either branch, including the
                    // one that only recreates the view.
                    contRecordingDownload.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                SpeakeraiDownloadUtils.downloadFiles(getActivity(), mp3Urls, mp3UrlFiles);
                            } else {
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    FragmentManager fragmentManager = getFragmentManager();
                                    fragmentManager.beginTransaction().detach(SpeakeraiHaulFragment.this).attach(SpeakeraiHaulFragment.this).commit();
                                } else {
                                    SpeakeraiDownloadUtils.downloadFiles(getActivity(), mp3Urls, mp3UrlFiles);
                                }
                            }

                            Animation animationDownloading = AnimationUtils.loadAnimation(getActivity(), R.anim.speakerai_player_downloading);
                            contRecordingDownload.startAnimation(animationDownloading);
                        }

                    });

                    // Opens SpeakeraiPlayerActivity for this group. timeStart is the first
                    // recording's haulAt and timeEnd is the last one's haulAt plus
                    // Consts.SPEAKERAI_HAUL_USER_DURATION_MS. URLs are joined with ",", haul ids
                    // with ";" and probability JSONs with ":".
                    contMediaPlay.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), SpeakeraiPlayerActivity.class);
                            intent.putExtra("speakerId", speaker.getSpeakerId());
                            intent.putExtra("speakerTitle", speaker.getTitle());
                            intent.putExtra("speakerIcon", speaker.getIcon());
                            intent.putExtra("stationId", station.getStationId());
                            intent.putExtra("stationTitle", station.getTitle());
                            intent.putExtra("timeStart", recordingGroup.getRecordings().get(0).getHaulAt());
                            intent.putExtra("timeEnd", recordingGroup.getRecordings().get(recordingGroup.getRecordings().size() - 1).getHaulAt() + Consts.SPEAKERAI_HAUL_USER_DURATION_MS);
                            intent.putExtra("mp3Urls", recordingGroup.getRecordings().stream()
                                    .map(r -> r.getUrl()).collect(Collectors.joining(",")));
                            intent.putExtra("haulIdsStr1", recordingGroup.getRecordings().stream()
                                    .map(r -> r.getHaulId())
                                    .map(i -> i.toString()).collect(Collectors.joining(";")));
                            intent.putExtra("probabilityJsons", recordingGroup.getRecordings().stream()
                                    .map(r -> r.getProbabilityJson()).collect(Collectors.joining(":")));
                            // Starts the player activity in a new task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }

                    });

                    contHaul.addView(recordingListItem);
                }
            }
        }

        // Published only after every row is built.
        downloadingTrackerPayload.getGroups().addAll(downloadingTrackerGroups);

        // Applied after all rows are added, with the position saved by the scroll listener or a
        // download click.
        contHaul.scrollTo(0, offsetView);
        Logger.info("SpeakeraiHaulFragment", "refreshUI(haul) EXIT");
    }

    /**
     * Missing quota keys read as 0; any stored speakers string counts as having speakers, even an
     * empty list. Both true: header2 and footer11. Quota only: header1 and footer11. Speakers
     * only: footer10. Neither: footer11. Each case sets all four containers.
     */
    private void showButtons(SharedPreferences pref) {
        Integer remainingYtiInfoQuota = pref.getInt("speakeraiQuotaYtinfo", 0);
        Integer remainingDiarizeQuota = pref.getInt("speakeraiQuotaDiarize", 0);
        Integer remainingTrackQuota = pref.getInt("speakeraiQuotaTrack", 0);
        boolean hasTrainQuota = remainingYtiInfoQuota > 0 || remainingDiarizeQuota > 0 || remainingTrackQuota > 0;

        String speakersStr = pref.getString("speakeraiSpeakers", null);
        boolean hasSpeakers = speakersStr != null;
        if (hasTrainQuota && hasSpeakers) {
            contHeader1.setVisibility(View.GONE);
            contHeader2.setVisibility(View.VISIBLE);
            contFooter10.setVisibility(View.GONE);
            contFooter11.setVisibility(View.VISIBLE);
        } else if (hasTrainQuota && !hasSpeakers) {
            contHeader1.setVisibility(View.VISIBLE);
            contHeader2.setVisibility(View.GONE);
            contFooter10.setVisibility(View.GONE);
            contFooter11.setVisibility(View.VISIBLE);
        } else if (!hasTrainQuota && hasSpeakers) {
            contHeader1.setVisibility(View.GONE);
            contHeader2.setVisibility(View.GONE);
            contFooter10.setVisibility(View.VISIBLE);
            contFooter11.setVisibility(View.GONE);
        } else if (!hasTrainQuota && !hasSpeakers) {
            contHeader1.setVisibility(View.GONE);
            contHeader2.setVisibility(View.GONE);
            contFooter10.setVisibility(View.GONE);
            contFooter11.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Creates the poller only when none exists. The Handler is created here, on the main thread,
     * so posted runnables run on the main thread.
     */
    private void startFileDownloadingTracker() {
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        Handler handler = new Handler();
        DownloadManager downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

        if (haulFileDownloadingThread == null) {
            // Polls the download state every second and switches the play/download views on the UI thread
            haulFileDownloadingThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Each tick sleeps one second and stops on interrupt or an inactive activity.
                    // It skips while no groups exist; otherwise it reads the download state once
                    // and posts a view change for each group whose computed state differs from its
                    // recorded status.
                    while (true) {

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }

                        // Ends the loop when the activity is inactive, so no further checks run
                        // and no further view changes are posted.
                        if (UIUtils.isActivityInactive(getActivity())) {
                            break;
                        }

                        // A null or empty payload, for example before the first rebuild or after a
                        // null haul, just waits for the next tick.
                        if (downloadingTrackerPayload == null || downloadingTrackerPayload.getGroups() == null || downloadingTrackerPayload.getGroups().isEmpty()) {
                            continue;
                        }

                        SpeakeraiDownload speakeraiDownload = SpeakeraiDownloadUtils.getSpeakeraiDownloads(getActivity(), pref);

                        for (SpeakeraiHaulDownloadingTrackerGroup downloadingTrackerGroup : downloadingTrackerPayload.getGroups()) {
                            List<String> downloadingTrackerFiles = downloadingTrackerGroup.getFileNames();
                            LinearLayout downloadingTrackerPlay = downloadingTrackerGroup.getPlayView();
                            LinearLayout downloadingTrackerDownload = downloadingTrackerGroup.getDownloadView();
                            if (SpeakeraiDownloadUtils.areFilesDownloading(getActivity(), speakeraiDownload, downloadingTrackerFiles)
                                    && downloadingTrackerGroup.getStatus() != SpeakeraiHaulDownloadingTrackerGroup.Status.DOWNLOADING) {
                                handler.post(new Runnable() {

                                    public void run() {
                                        // This runnable checks the activity again before using it
                                        // to load the animation.
                                        if (UIUtils.isActivityInactive(getActivity())) {
                                            return;
                                        }
                                        downloadingTrackerGroup.setStatus(SpeakeraiHaulDownloadingTrackerGroup.Status.DOWNLOADING);
                                        downloadingTrackerPlay.setVisibility(View.GONE);
                                        downloadingTrackerDownload.setVisibility(View.VISIBLE);
                                        Animation animationDownloading = AnimationUtils.loadAnimation(getActivity(), R.anim.speakerai_player_downloading);
                                        downloadingTrackerDownload.startAnimation(animationDownloading);
                                    }

                                });
                            } else if (!SpeakeraiDownloadUtils.areFilesDownloaded(getActivity(), speakeraiDownload, downloadingTrackerFiles)
                                    && downloadingTrackerGroup.getStatus() != SpeakeraiHaulDownloadingTrackerGroup.Status.NOT_DOWNLOADED) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        downloadingTrackerGroup.setStatus(SpeakeraiHaulDownloadingTrackerGroup.Status.NOT_DOWNLOADED);
                                        downloadingTrackerPlay.setVisibility(View.GONE);
                                        downloadingTrackerDownload.setVisibility(View.VISIBLE);
                                        downloadingTrackerDownload.clearAnimation();
                                        if (UIUtils.canCancelAnimation()) {
                                            downloadingTrackerDownload.animate().cancel();
                                        }
                                    }

                                });
                            } else if (SpeakeraiDownloadUtils.areFilesDownloaded(getActivity(), speakeraiDownload, downloadingTrackerFiles)
                                    && downloadingTrackerGroup.getStatus() != SpeakeraiHaulDownloadingTrackerGroup.Status.DOWNLOADED) {
                                handler.post(new Runnable() {

                                    public void run() {
                                        downloadingTrackerGroup.setStatus(SpeakeraiHaulDownloadingTrackerGroup.Status.DOWNLOADED);
                                        downloadingTrackerPlay.setVisibility(View.VISIBLE);
                                        downloadingTrackerDownload.setVisibility(View.GONE);
                                        downloadingTrackerDownload.clearAnimation();
                                        if (UIUtils.canCancelAnimation()) {
                                            downloadingTrackerDownload.animate().cancel();
                                        }
                                    }

                                });
                            }
                        }
                    }
                }

            });
            haulFileDownloadingThread.start();
        }

    }

    /**
     * Response callback for the quotas request; it is static and gets the fragment explicitly.
     * update stores the counts in preferences and re-runs showButtons. It exposes the given
     * Handler and the activity's application context through UpdateUI.
     */
    private static class UpdateSpeakerQuotas implements UpdateUI<SpeakerQuotas> {

        private SpeakeraiHaulFragment fragment;
        private Handler handler;

        public UpdateSpeakerQuotas(SpeakeraiHaulFragment fragment, Handler handler) {
            this.fragment = fragment;
            this.handler = handler;
        }

        @Override
        public void update(SpeakerQuotas quotas) {
            // Drops the response if the fragment is inactive, before touching its activity or
            // views.
            if (UIUtils.isFragmentInactive(fragment)) {
                return;
            }
            Logger.info("SpeakeraiHaulFragment", "UpdateSpeakerQuotas.quotas=" + SerializationUtils.serializeSafe(fragment.getActivity(), quotas));
            SharedPreferences pref = fragment.getActivity().getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Four counts are stored, but showButtons reads only ytinfo, diarize and track.
            editor.putInt("speakeraiQuotaAvailable", quotas.getAvailable());
            editor.putInt("speakeraiQuotaYtinfo", quotas.getYtinfo());
            editor.putInt("speakeraiQuotaDiarize", quotas.getDiarize());
            editor.putInt("speakeraiQuotaTrack", quotas.getTrack());
            editor.commit();
            fragment.showButtons(pref);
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
