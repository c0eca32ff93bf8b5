/*
 * Shows one group of a speaker's recordings on a station and controls its playback. onCreate reads
 * the group from intent extras: URLs joined by ',', haul ids joined by ';' and probability JSONs
 * joined by ':'. It maps each URL to a local file and starts downloading any files that are
 * missing, while a background thread polls until all of them are present. Playback runs in
 * SpeakeraiPlayerService; the center button, the seek bar and the seek restore only send that
 * service intents. The service's "speakeraiPlayerRefreshUI" broadcast, received only between
 * onStart and onStop, updates the seek bar and the icon. The previous and next buttons find the
 * current group in the haul and relaunch this activity for a neighbouring group.
 */
package com.rh.ui.speakeraiplayer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rh.R;
import com.rh.RadioHubApplication;
import com.rh.consts.Consts;
import com.rh.database.AppDatabase;
import com.rh.databinding.ActivitySpeakeraiPlayerBinding;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationRecordingGroupView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationRecordingView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerView;
import com.rh.pojo.model.speaker.SpeakerHaulView;
import com.rh.pojo.pojo.SpeakeraiDownload;
import com.rh.service.SpeakeraiPlayerService;
import com.rh.ui.view.ProbabilityView;
import com.rh.utils.CompatibilityUtils;
import com.rh.utils.DensityUtils;
import com.rh.utils.HaulUtils;
import com.rh.utils.LocaleUtils;
import com.rh.utils.Logger;
import com.rh.utils.SpeakeraiDownloadUtils;
import com.rh.utils.UIUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public class SpeakeraiPlayerActivity extends AppCompatActivity {

    private ActivitySpeakeraiPlayerBinding binding;
    /**
     * Becomes true once every file of the set is on disk, either in onCreate or through the
     * polling thread's posted runnable. Until then the center button and seek-bar drags do
     * nothing.
     */
    private boolean isDownloaded = false;
    private String speakerTitle;
    private String speakerIcon;
    private TextView timeView;
    private ImageView imgSpeakerView;
    private TextView speakerTitleView;
    private TextView stationTitleView;
    private SeekBar playerSeekbar;
    private TextView fileCurrentPositionView;
    private TextView fileCompletePositionView;
    private ProbabilityView playerProbabilitiesView;
    private ImageView playerCenterIconView;
    /**
     * Play state as this screen last knew it. The refresh broadcast sets it, and the center button
     * sets it ahead of any broadcast. It picks the play or pause icon.
     */
    private boolean isPlaying = false;

    private ImageView previousSongView;
    private ImageView nextSongView;


    private Integer stationId;
    private String stationTitle;
    /**
     * The group's start time in milliseconds. It is shown as the date and start time, and it is
     * also the key the previous and next handlers match against each group's haulAt.
     */
    private Long haulStartAt;
    private Long haulEndAt;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info("SpeakeraiPlayerActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        // Created on the main thread, so the runnable that the polling thread posts runs there and
        // may touch views.
        this.handler = new Handler();

        // A missing extra gives -1, which matches no speaker in the previous and next lookups.
        this.speakerId = getIntent().getIntExtra("speakerId", -1);
        this.speakerTitle = getIntent().getStringExtra("speakerTitle");
        this.speakerIcon = getIntent().getStringExtra("speakerIcon");

        this.stationId = getIntent().getIntExtra("stationId", -1);
        this.stationTitle = getIntent().getStringExtra("stationTitle");

        this.haulStartAt = getIntent().getLongExtra("timeStart", 0);
        this.haulEndAt = getIntent().getLongExtra("timeEnd", 0);

        this.mp3Urls = getIntent().getStringExtra("mp3Urls");
        // For example, "rec/a1.mp3,rec/a2.mp3" gives two URLs, in the order that the paths, haul
        // ids and probabilities follow.
        this.mp3UrlsArr = Arrays.asList(this.mp3Urls.split(","));
        // The file name is the text after the last '/', so "rec/a1.mp3" gives "a1.mp3". A URL with
        // no '/' is kept whole, because lastIndexOf returns -1 and substring(0) is the full
        // string.
        this.mp3UrlFiles = this.mp3UrlsArr.stream()
                .map(url -> url.substring(url.lastIndexOf("/") + 1))
                .collect(Collectors.toList());
        // Every file lives in the radiohubai folder under the app's external Music directory, the
        // same folder that downloadFiles creates.
        this.mp3UrlFilePaths = this.mp3UrlFiles.stream()
                .map(fileName -> new File(new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "radiohubai"), fileName).getAbsolutePath())
                .collect(Collectors.toList());
        // The service receives the paths as one string joined by ';'.
        this.mp3UrlFilePathsStr = this.mp3UrlFilePaths.stream().collect(Collectors.joining(";"));

        // The extra named haulIdsStr1 is stored here as haulIdsStr2, and outgoing intents carry it
        // under both names.
        this.haulIdsStr2 = getIntent().getStringExtra("haulIdsStr1");

        // Splits on ':' to undo the join that the previous and next handlers use for this extra.
        this.probabilityJsons = Arrays.asList(getIntent().getStringExtra("probabilityJsons").split(":"));

        // The "rhpreferences" store holds the player keys this screen reads:
        // speakeraiPlayerPlaying, speakeraiPlayerFile and speakeraiPlayerSeekPosition, plus the
        // download list.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();




        binding = ActivitySpeakeraiPlayerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Bind views
        this.timeView = binding.time;
        this.imgSpeakerView = binding.imgSpeaker;
        this.speakerTitleView = binding.speakerTitle;
        this.stationTitleView = binding.stationTitle;
        this.playerSeekbar = binding.playerSeekbar;
        this.fileCurrentPositionView = binding.fileCurrentPosition;
        this.fileCompletePositionView = binding.fileCompletePosition;
        this.playerProbabilitiesView = binding.playerProbabilities;
        this.playerCenterIconView = binding.playerCenterIcon;
        this.previousSongView = binding.previousSong;
        this.nextSongView = binding.nextSong;

        // player center icon view
        playerCenterIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If files are not downloaded yet
                if (!isDownloaded) return;

                // The persisted flag, not the isPlaying field, decides whether this tap sends stop
                // or play.
                Boolean playing = pref.getBoolean("speakeraiPlayerPlaying", false);
                if (playing) {

                    // Each "back_" extra repeats one of the values onCreate read from its intent,
                    // so the service receives this screen's full set of inputs together with the
                    // playback fields.
                    Intent intent = new Intent(SpeakeraiPlayerActivity.this, SpeakeraiPlayerService.class);
                    intent.putExtra("action", "stop");
                    intent.putExtra("title", speakerTitle);
                    intent.putExtra("imageUrl", speakerIcon);
                    intent.putExtra("mp3UrlFilePathsStr", mp3UrlFilePathsStr);
                    intent.putExtra("haulIdsStr2", haulIdsStr2);

                    intent.putExtra("back_speakerId", speakerId);
                    intent.putExtra("back_speakerTitle", speakerTitle);
                    intent.putExtra("back_speakerIcon", speakerIcon);
                    intent.putExtra("back_stationId", stationId);
                    intent.putExtra("back_stationTitle", stationTitle);
                    intent.putExtra("back_haulStartAt", haulStartAt);
                    intent.putExtra("back_haulEndAt", haulEndAt);
                    intent.putExtra("back_mp3Urls", mp3Urls);
                    intent.putExtra("back_haulIdsStr1", haulIdsStr2);
                    // The raw ':'-joined string from the original intent is passed here, not the
                    // split list.
                    intent.putExtra("back_probabilityJsons", getIntent().getStringExtra("probabilityJsons"));


                    CompatibilityUtils.startForegroundService(SpeakeraiPlayerActivity.this, intent);

                } else {

                    Intent intent = new Intent(SpeakeraiPlayerActivity.this, SpeakeraiPlayerService.class);
                    intent.putExtra("action", "play");
                    intent.putExtra("title", speakerTitle);
                    intent.putExtra("imageUrl", speakerIcon);
                    intent.putExtra("mp3UrlFilePathsStr", mp3UrlFilePathsStr);
                    intent.putExtra("haulIdsStr2", haulIdsStr2);

                    intent.putExtra("back_speakerId", speakerId);
                    intent.putExtra("back_speakerTitle", speakerTitle);
                    intent.putExtra("back_speakerIcon", speakerIcon);
                    intent.putExtra("back_stationId", stationId);
                    intent.putExtra("back_stationTitle", stationTitle);
                    intent.putExtra("back_haulStartAt", haulStartAt);
                    intent.putExtra("back_haulEndAt", haulEndAt);
                    intent.putExtra("back_mp3Urls", mp3Urls);
                    intent.putExtra("back_haulIdsStr1", haulIdsStr2);
                    intent.putExtra("back_probabilityJsons", getIntent().getStringExtra("probabilityJsons"));


                    CompatibilityUtils.startForegroundService(SpeakeraiPlayerActivity.this, intent);
                }

                // The flag is flipped ahead of any service broadcast so that the icon changes at
                // once. The next broadcast that passes the two-second guard overwrites it.
                isPlaying = !playing;
                refreshPlayerCenterIconUI();
            }
        });

        previousSongView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Walks from the haul to the matching speaker, then the matching station, then the
                // group whose haulAt equals this screen's start time.
                AppDatabase db = ((RadioHubApplication) getApplication()).getDatabase();
                SpeakerHaulView haul = HaulUtils.getHaul(SpeakeraiPlayerActivity.this, db);
                if (haul == null || haul.getSpeakers() == null || haul.getSpeakers().isEmpty()) return;
                for (SpeakerHaulSpeakerView spk : haul.getSpeakers()) {
                    // Integer ids are compared with equals, so a boxed id only matches by value.
                    if (!spk.getSpeakerId().equals(speakerId) || spk.getStations() == null) continue;
                    for (SpeakerHaulSpeakerStationView std : spk.getStations()) {
                        if (!std.getStationId().equals(stationId) || std.getRecordingsGroups() == null) continue;

                        for (int i = 0; i < std.getRecordingsGroups().size(); i++) {
                            SpeakerHaulSpeakerStationRecordingGroupView gr = std.getRecordingsGroups().get(i);
                            if (!gr.getHaulAt().equals(haulStartAt)) continue;

                            // Takes the group one index after the current one. When the current
                            // group is last in the list, nothing is launched.
                            int i2 = i+1;
                            if (!(i2 < std.getRecordingsGroups().size())) continue;

                            SpeakerHaulSpeakerStationRecordingGroupView gr2 = std.getRecordingsGroups().get(i2);

                            Intent intent = new Intent(SpeakeraiPlayerActivity.this, SpeakeraiPlayerActivity.class);
                            intent.putExtra("speakerId", spk.getSpeakerId());
                            intent.putExtra("speakerTitle", spk.getTitle());
                            intent.putExtra("speakerIcon", spk.getIcon());
                            intent.putExtra("stationId", std.getStationId());
                            intent.putExtra("stationTitle", std.getTitle());
                            // The new start is the first recording's haulAt. The new end is the
                            // last recording's haulAt plus SPEAKERAI_HAUL_USER_DURATION_MS. For
                            // example, recordings at 1000 and 5000 give timeStart 1000 and timeEnd
                            // 5000 plus that constant.
                            intent.putExtra("timeStart", gr2.getRecordings().get(0).getHaulAt());
                            intent.putExtra("timeEnd", gr2.getRecordings().get(gr2.getRecordings().size() - 1).getHaulAt() + Consts.SPEAKERAI_HAUL_USER_DURATION_MS);
                            // Each join uses the separator that onCreate splits or expects for
                            // that extra: ',' for URLs, ';' for haul ids and ':' for
                            // probabilities.
                            intent.putExtra("mp3Urls", gr2.getRecordings().stream().map(SpeakerHaulSpeakerStationRecordingView::getUrl).collect(Collectors.joining(",")));
                            intent.putExtra("haulIdsStr1", gr2.getRecordings().stream().map(r -> r.getHaulId().toString()).collect(Collectors.joining(";")));
                            intent.putExtra("probabilityJsons", gr2.getRecordings().stream().map(SpeakerHaulSpeakerStationRecordingView::getProbabilityJson).collect(Collectors.joining(":")));
                            // Relaunches this activity class with the neighbouring group's extras,
                            // and its onCreate then rebuilds everything from them.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        nextSongView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDatabase db = ((RadioHubApplication) getApplication()).getDatabase();
                SpeakerHaulView haul = HaulUtils.getHaul(SpeakeraiPlayerActivity.this, db);
                if (haul == null || haul.getSpeakers() == null || haul.getSpeakers().isEmpty()) return;
                for (SpeakerHaulSpeakerView spk : haul.getSpeakers()) {
                    if (!spk.getSpeakerId().equals(speakerId) || spk.getStations() == null) continue;

                    for (SpeakerHaulSpeakerStationView std : spk.getStations()) {
                        if (!std.getStationId().equals(stationId) || std.getRecordingsGroups() == null) continue;

                        for (int i = 0; i < std.getRecordingsGroups().size(); i++) {
                            SpeakerHaulSpeakerStationRecordingGroupView gr = std.getRecordingsGroups().get(i);
                            if (!gr.getHaulAt().equals(haulStartAt)) continue;

                            // Takes the group one index before the current one. At index 0 nothing
                            // is launched.
                            int i2 = i-1;
                            if (!(i2 >= 0)) continue;

                            SpeakerHaulSpeakerStationRecordingGroupView gr2 = std.getRecordingsGroups().get(i2);

                            Intent intent = new Intent(SpeakeraiPlayerActivity.this, SpeakeraiPlayerActivity.class);
                            intent.putExtra("speakerId", spk.getSpeakerId());
                            intent.putExtra("speakerTitle", spk.getTitle());
                            intent.putExtra("speakerIcon", spk.getIcon());
                            intent.putExtra("stationId", std.getStationId());
                            intent.putExtra("stationTitle", std.getTitle());
                            intent.putExtra("timeStart", gr2.getRecordings().get(0).getHaulAt());
                            intent.putExtra("timeEnd", gr2.getRecordings().get(gr2.getRecordings().size() - 1).getHaulAt() + Consts.SPEAKERAI_HAUL_USER_DURATION_MS);
                            intent.putExtra("mp3Urls", gr2.getRecordings().stream().map(SpeakerHaulSpeakerStationRecordingView::getUrl).collect(Collectors.joining(",")));
                            intent.putExtra("haulIdsStr1", gr2.getRecordings().stream().map(r -> r.getHaulId().toString()).collect(Collectors.joining(";")));
                            intent.putExtra("probabilityJsons", gr2.getRecordings().stream().map(SpeakerHaulSpeakerStationRecordingView::getProbabilityJson).collect(Collectors.joining(":")));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        playerSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The lengths are read from the files, so a drag before they are downloaded does
                // nothing.
                if (fromUser && isDownloaded) {
                    // Calculate song total duration
                    Integer songDurationMs = 0;
                    // Adds up the lengths read from each file's metadata. For example, files of
                    // 120000 and 90000 ms give a total of 210000 ms.
                    for(String file : mp3UrlFilePaths) {
                        Uri uri = Uri.parse(file);
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(SpeakeraiPlayerActivity.this, uri);
                        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        try {
                            retriever.release();
                        } catch (IOException e) {
                        }
                        // Integer.parseInt is applied directly to the metadata value, so every
                        // file must report a numeric duration.
                        songDurationMs += Integer.parseInt(duration);
                    }

                    // Starts a two-second window in which the refresh receiver ignores broadcasts,
                    // so a position from before the seek cannot pull the bar back.
                    lastPlayTs = System.currentTimeMillis();

                    Intent intent = new Intent(SpeakeraiPlayerActivity.this, SpeakeraiPlayerService.class);
                    intent.putExtra("action", "play");
                    intent.putExtra("title", speakerTitle);
                    intent.putExtra("imageUrl", speakerIcon);
                    intent.putExtra("mp3UrlFilePathsStr", mp3UrlFilePathsStr);
                    intent.putExtra("haulIdsStr2", haulIdsStr2);
                    intent.putExtra("restartExisting", true);
                    // The seek bar runs from 0 to 100, so progress is a percentage of the total.
                    // For example, 40 of 210000 ms gives seekPosition 84000.
                    intent.putExtra("seekPosition", (long)((double)progress / 100 * songDurationMs));
                    intent.putExtra("back_speakerId", speakerId);
                    intent.putExtra("back_speakerTitle", speakerTitle);
                    intent.putExtra("back_speakerIcon", speakerIcon);
                    intent.putExtra("back_stationId", stationId);
                    intent.putExtra("back_stationTitle", stationTitle);
                    intent.putExtra("back_haulStartAt", haulStartAt);
                    intent.putExtra("back_haulEndAt", haulEndAt);
                    intent.putExtra("back_mp3Urls", mp3Urls);
                    intent.putExtra("back_haulIdsStr1", haulIdsStr2);
                    intent.putExtra("back_probabilityJsons", getIntent().getStringExtra("probabilityJsons"));


                    CompatibilityUtils.startForegroundService(SpeakeraiPlayerActivity.this, intent);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Nothing to do
            }
        });

        // Restore the seek position if the same files were played last time
        String speakeraiPlayerFile = pref.getString("speakeraiPlayerFile", null);
        // The first file name stands for the whole set. A different or missing name sends "close"
        // through a plain startService, and in that case no seek position is restored.
        if (speakeraiPlayerFile == null || !speakeraiPlayerFile.equals(this.mp3UrlFiles.get(0))) { // Different files: close the running player

            Intent intent = new Intent(SpeakeraiPlayerActivity.this, SpeakeraiPlayerService.class);
            intent.putExtra("action", "close");
            intent.putExtra("title", this.speakerTitle);
            intent.putExtra("imageUrl", this.speakerIcon);
            intent.putExtra("mp3UrlFilePathsStr", this.mp3UrlFilePathsStr);
            intent.putExtra("haulIdsStr2", this.haulIdsStr2);

            startService(intent);
        } else {
            // A stored position of 0 means nothing to restore.
            Long speakeraiPlayerSeekPosition = pref.getLong("speakeraiPlayerSeekPosition", 0);
            // The lengths are read from the files, so nothing is restored while they are missing.
            if (speakeraiPlayerSeekPosition != 0 && SpeakeraiDownloadUtils.areFilesDownloaded(this, SpeakeraiDownloadUtils.getSpeakeraiDownloads(this, pref), this.mp3UrlFiles)) {

                Integer songDurationMs = 0;
                for(String file : this.mp3UrlFilePaths) {
                    Uri uri = Uri.parse(file);
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(this, uri);
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try {
                        retriever.release();
                    } catch (IOException e) {
                    }
                    songDurationMs += Integer.parseInt(duration);
                }

                // Converts milliseconds back to a percentage. For example, 84000 of 210000 ms
                // gives progress 40.
                int progress = (int) (((double) speakeraiPlayerSeekPosition / (double) songDurationMs) * 100);
                playerSeekbar.setProgress(progress);
            }
        }

        // Saved after the comparison above, so the next opening compares against this set. commit
        // writes synchronously before onCreate goes on.
        editor.putString("speakeraiPlayerFile", this.mp3UrlFiles.get(0));
        editor.commit();

        // Set probabilities
        this.playerProbabilitiesView.setProbabilityJsons(probabilityJsons);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Screen width minus 60dp gives the image's width, and screen width minus 90dp gives its
        // height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                displayMetrics.widthPixels - DensityUtils.dip2px(this, 60),
                displayMetrics.widthPixels - DensityUtils.dip2px(this, 90));
        imgSpeakerView.setLayoutParams(params);

        // Starts on the download icon with a rotation. The animation is cleared only once the
        // files are found to be present, either here or by the polling thread.
        playerCenterIconView.setImageResource(R.drawable.able2_download);
        Animation myRotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.speakerai_player_downloading);
        playerCenterIconView.startAnimation(myRotation);


        // check if the files are already downloaded and continue if yes
        SpeakeraiDownload speakeraiDownload = SpeakeraiDownloadUtils.getSpeakeraiDownloads(this, pref);
        // Reads the same persisted download list that refreshPlayerCenterIconUI and the polling
        // thread read.
        if (SpeakeraiDownloadUtils.areFilesDownloaded(this, speakeraiDownload, this.mp3UrlFiles)) {
            // if yes, hide downloading icon and show play icon
            this.isDownloaded = true;

            playerCenterIconView.clearAnimation();
            // The view's animate().cancel() runs only where UIUtils.canCancelAnimation allows it,
            // while clearAnimation always runs.
            if (UIUtils.canCancelAnimation()) {
                playerCenterIconView.animate().cancel();
            }
            refreshPlayerCenterIconUI();
        } else {

            // From API 29 the download starts with no permission check. Below 29, a missing
            // WRITE_EXTERNAL_STORAGE is asked for below, and the activity recreates once it is
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The title passed for the download reads as "<speaker> on <station>".
                downloadFiles(this.mp3UrlFiles, this.speakerTitle + " on " + this.stationTitle, this.mp3UrlsArr);
            } else {
                if (ContextCompat.checkSelfPermission(SpeakeraiPlayerActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // the request below recreates the activity once the permission is granted
                } else {
                    downloadFiles(this.mp3UrlFiles, this.speakerTitle + " on " + this.stationTitle, this.mp3UrlsArr);
                }
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // registerForActivityResult must be called before the activity reaches STARTED,
                // which is why it sits in onCreate. A grant recreates the activity, which then
                // downloads the files.
                ActivityResultLauncher<String> requestPermissionLauncher =
                        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                            if (isGranted) recreate();
                        });
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        Logger.info("SpeakeraiPlayerActivity", "onStart()");

        // The receiver is registered in onStart and unregistered in onStop, so these two calls
        // must stay paired and updates arrive only while the screen is visible.
        IntentFilter intentFilter = new IntentFilter("speakeraiPlayerRefreshUI");
        registerReceiver(this.receiverRefreshPlayerUI, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info("SpeakeraiPlayerActivity", "onResume()");
        // Runs on every resume, so the texts and the image are set again each time the screen
        // returns.
        refreshUI();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.info("SpeakeraiPlayerActivity", "onStop()");
        unregisterReceiver(this.receiverRefreshPlayerUI);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info("SpeakeraiPlayerActivity", "onDestroy()");
        // ends the wait for downloads that have not finished
        if (checkDownloadsThread != null) checkDownloadsThread.interrupt();
    }



    /**
     * Fills the time line as "yyyy-MM-dd,  HH:mm - HH:mm" from haulStartAt and haulEndAt in the
     * app locale, and loads the speaker image and both titles.
     */
    private void refreshUI() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", LocaleUtils.getLocale(this));
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", LocaleUtils.getLocale(this));
        String formattedHaulAtDate = format.format(new Date(this.haulStartAt));
        String formattedHaulAtTime = timeFormatter.format(new Date(this.haulStartAt));
        String formattedHaulEndAtTime = timeFormatter.format(new Date(this.haulEndAt));
        this.timeView.setText(formattedHaulAtDate + ",  " + formattedHaulAtTime + " - " + formattedHaulEndAtTime);

        // Shows a placeholder while the icon loads and a default speaker image on failure. Both
        // listener methods return false, so Glide still handles the result itself.
        Glide.with(getApplicationContext())
                .load(this.speakerIcon)
                .placeholder(R.drawable.downloading)
                .error(R.drawable.speaker)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(this.imgSpeakerView);


        this.speakerTitleView.setText(this.speakerTitle);
        this.stationTitleView.setText(this.stationTitle);
    }


    /**
     * Takes isPlaying, seekTo and fullLength from the service broadcast. When fullLength is
     * missing it defaults to 300000 ms, which is five minutes.
     */
    private BroadcastReceiver receiverRefreshPlayerUI = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("SpeakeraiPlayerActivity", "__receiverRefreshPlayerUI__ onReceive()");
            if (SpeakeraiPlayerActivity.this == null || SpeakeraiPlayerActivity.this.isFinishing() || SpeakeraiPlayerActivity.this.isDestroyed()) return;

            // Skips broadcasts for two seconds after a seek-bar drag, as set through lastPlayTs.
            if (System.currentTimeMillis() - lastPlayTs < 2000) return;

            SpeakeraiPlayerActivity.this.isPlaying = intent.getBooleanExtra("isPlaying", false);
            Long seekTo = intent.getLongExtra("seekTo", 0);
            Long fullLength = intent.getLongExtra("fullLength", 300000L);

            SpeakeraiPlayerActivity.this.refreshPlayerSeekUI(seekTo, fullLength);
            SpeakeraiPlayerActivity.this.refreshPlayerCenterIconUI();

        }
    };
    /**
     * Converts both values to whole seconds, writes them as m:ss and sets the bar as a percentage.
     * For example, 84500 of 210000 ms gives 84 of 210 seconds, shown as "1:24" and "3:30", with
     * progress 40.
     */
    private void refreshPlayerSeekUI(Long seekTo, Long fullLength) {
        seekTo = seekTo / 1000;
        fullLength = fullLength / 1000;

        // Values of 0 seconds or less, or of 24000 seconds (400 minutes) or more, leave the labels
        // and bar unchanged. This includes any position under one second.
        if (seekTo <= 0 || seekTo >= (400 * 60) || fullLength <= 0 || fullLength >= (400 * 60)) return;

        this.fileCurrentPositionView.setText((seekTo / 60) + ":" + String.format(LocaleUtils.getLocale(this), "%02d", (seekTo % 60)));
        this.fileCompletePositionView.setText((fullLength / 60) + ":" + String.format(LocaleUtils.getLocale(this), "%02d", (fullLength % 60)));

        // Keeps the bar at 100 or below when the position passes the reported length.
        if (seekTo > fullLength) seekTo = fullLength;
        this.playerSeekbar.setProgress((int) (((double) seekTo / (double) fullLength) * 100));
    }

    /**
     * Shows the download icon while any file of the set is missing, the play icon when isPlaying
     * is false, and the pause icon otherwise.
     */
    private void refreshPlayerCenterIconUI() {
        // The download state is read again from preferences on every call. The icon stays on
        // download until every file of this set is downloaded.
        SpeakeraiDownload speakeraiDownload = SpeakeraiDownloadUtils.getSpeakeraiDownloads(this, getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE));
        if (!SpeakeraiDownloadUtils.areFilesDownloaded(this, speakeraiDownload, this.mp3UrlFiles)) {
            playerCenterIconView.setImageResource(R.drawable.able2_download);
            return;
        }

        if (!isPlaying) {
            this.playerCenterIconView.setImageResource(R.drawable.able2_play);
            return;
        }

        this.playerCenterIconView.setImageResource(R.drawable.able2_pause);

    }

    private List<String> probabilityJsons;

    private Integer speakerId;
    private String mp3Urls;
    private List<String> mp3UrlsArr;
    private List<String> mp3UrlFiles;
    private List<String> mp3UrlFilePaths;
    private String mp3UrlFilePathsStr;
    private String haulIdsStr2;

    private Handler handler;
    /**
     * Time of the last seek-bar drag, read by the refresh receiver's two-second guard.
     */
    private long lastPlayTs = 0;
    /**
     * The polling thread from downloadFiles. onDestroy interrupts it.
     */
    private Thread checkDownloadsThread;

    /**
     * Ensures the target folder exists, starts the downloads, then polls on a background thread
     * once a second until every file is downloaded.
     */
    private void downloadFiles(List<String> mp3UrlFiles, String title, List<String> mp3Urls) {
        File dir = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "radiohubai");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        SharedPreferences pref = getApplicationContext().getSharedPreferences("rhpreferences", MODE_PRIVATE);

        // Passes the URLs and file names in matching order, so each URL is saved under its own
        // file name.
        SpeakeraiDownloadUtils.downloadFiles(this, mp3Urls, mp3UrlFiles);

        // Poll the download list every second until all files are present
        checkDownloadsThread = new Thread(new Runnable() {
            public void run() {
                // The loop ends after posting the UI update once every file is present, or when
                // the thread is interrupted.
                while(true) {
                    SpeakeraiDownload speakeraiDownload = SpeakeraiDownloadUtils.getSpeakeraiDownloads(SpeakeraiPlayerActivity.this, pref);
                    // The list holds the downloads still in flight, so the files are downloaded
                    // once every one is on disk and none is listed any more.
                    boolean everyFileIsDownloaded = SpeakeraiDownloadUtils.areFilesDownloaded(SpeakeraiPlayerActivity.this, speakeraiDownload, mp3UrlFiles);

                    if (everyFileIsDownloaded) {

                        // The update runs through the main-thread handler because it changes views
                        // and isDownloaded.
                        handler.post(new Runnable() {
                            public void run() {
                                isDownloaded = true;

                                playerCenterIconView.clearAnimation();
                                if (UIUtils.canCancelAnimation()) {
                                    SpeakeraiPlayerActivity.this.playerCenterIconView.animate().cancel();
                                }
                                refreshPlayerCenterIconUI();
                            }
                        });
                        break;
                    } else {
                        try {
                            // An interrupt ends the loop at the next sleep, because sleep throws
                            // at once when the interrupt flag is already set.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        });
        checkDownloadsThread.start();
    }

}
