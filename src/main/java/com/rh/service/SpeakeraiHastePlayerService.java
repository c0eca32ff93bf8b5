/*
 * Plays a list of audio excerpts one after another from locally downloaded files with ExoPlayer,
 * as a foreground service with a media notification. Each start command parses the excerpts from
 * the intent, restores or resets the current index and seek position from shared preferences,
 * applies the play, stop, prev, next or close action, and requests audio focus. For play, prev and
 * next it then starts three worker threads: one triggers downloads of missing files, one waits
 * until the current excerpt's file is on disk and calls playAudio, and one watches the position
 * and moves to the next excerpt once the current one's end is passed. A UUID stored per command in
 * lastOp stops threads and posted runnables of older commands from starting playback. The index
 * and flags are shared mutable holders handed to the player listener, which reports back through
 * the ServerNotificator callbacks.
 */
package com.rh.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.rh.MainActivity;
import com.rh.R;
import com.rh.consts.Consts;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.Value;
import com.rh.pojo.model.Holder;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.pojo.pojo.Excerpt;
import com.rh.pojo.pojo.SpeakeraiDownload;
import com.rh.service.listener.ServerNotificator;
import com.rh.service.listener.SpeakeraiHastePlayerListener;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.SpeakeraiDownloadUtils;
import com.rh.utils.UIUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Implements ServerNotificator so the player listener, which receives this service, can report
 * errors, the end of playback and the start of an excerpt back here.
 */
public class SpeakeraiHastePlayerService extends Service implements ServerNotificator {

    private static final String LOG_TAG = "SpeakeraiHastePlayerService";
    /**
     * Used both when the channel is created and by both notification builders, so the
     * notifications are posted to the channel that createNotificationChannel registers.
     */
    private static final String CHANNEL_ID = "SpeakeraiHastePlayerServiceChannel";
    /**
     * Created on demand in playAudio and set back to null by stopMedia and onDestroy; posted
     * runnables check it for null because it can be released between posting and running.
     */
    private ExoPlayer exoPlayer;
    /**
     * Created together with the first player in playAudio and released in stopMedia, so it is null
     * until playback has started once.
     */
    private MediaSession mediaSession;

    /**
     * Acquired in playAudio only when not already held, and released in stopMedia only when held,
     * so each playback run holds at most one of each lock.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Replaced on every play, prev or next command; the previous thread is interrupted before the
     * new one starts.
     */
    private Thread downloadingThread;
    private Thread startPlayThread;
    /**
     * Volume restored when audio focus comes back; on focus loss it is set to the music stream's
     * current volume as a fraction of its maximum.
     */
    private Float mediaPlayerVolume = 1.0f;

    /**
     * Guards the joint update of playbackNowAuthorized and playbackDelayed at the end of
     * requestAudioFocus.
     */
    private Object focusLock = new Object();
    private boolean playbackDelayed = false;
    /**
     * True only while focus has been granted immediately; shared with the listener, and playAudio
     * starts playback muted when it is false.
     */
    private MutableBoolean playbackNowAuthorized = new MutableBoolean(false);
    /**
     * Set when a move to another excerpt begins, so the seek tracker does not advance again while
     * the old position is still past the end; cleared by onStartedToPlay.
     */
    private MutableBoolean isSwitching = new MutableBoolean(false);

    private Thread seekTracker;

    /**
     * Index of the current excerpt in excerpts; a new holder is made on each command, and
     * playAudio passes the current holder to the listener so both read the same value.
     */
    private MutableInt excerptIndex;
    /**
     * Set to true whenever the excerpt at excerptIndex should be loaded; the play thread clears it
     * after calling playAudio, and the delimiter callback and the skip callbacks set it again.
     */
    private MutableBoolean excerptIndexChanged;
    /**
     * Absolute local paths, one per excerpt in the same order, built from the last path segment of
     * each excerpt URL.
     */
    private List<String> mp3UrlFilePaths;

    private SpeakeraiHastePlayerListener playerListener;

    private List<Excerpt> excerpts;
    /**
     * Raw JSON of the excerpt list, kept so every notification button can send the full list back,
     * since each command parses it again.
     */
    private String excerptsStr;

    /**
     * Holder of the local path of the file being played; playAudio replaces it with a new holder
     * each time and hands that holder to the listener.
     */
    private MutableObject<String> audioUrl;

    /**
     * The most recently created focus listener; callbacks reaching any earlier listener are
     * ignored.
     */
    private AudioManager.OnAudioFocusChangeListener activeAfChangeListener;
    private AudioFocusRequest focusRequest;

    /**
     * UUID of the newest start command; work begun for an older command compares its own UUID with
     * this one and stops when they differ.
     */
    private String lastOp;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(LOG_TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(LOG_TAG, "onDestroy");
        // Each interrupt sits in its own try so a thread field that is still null, because no
        // playback command was ever handled, does not keep the others from being interrupted.
        try {
            downloadingThread.interrupt();
        } catch (Exception e) {}
        try {
            startPlayThread.interrupt();
        } catch (Exception e) {}
        try {
            seekTracker.interrupt();
        } catch (Exception e) {}
        // Stops and releases the player and drops the reference so nothing posted later uses a
        // released instance.
        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
                exoPlayer.release();
            } catch (Exception e) {
                Logger.error(this, LOG_TAG, e.getMessage(), e);
            }
            exoPlayer = null;
        }

        // Clears the playing flag so readers of the preferences see playback as stopped once the
        // service is gone.
        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean("speakeraiHastePlayerPlaying", false);
        prefEditor.commit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(LOG_TAG, "onStartCommand");

        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();

        // A fresh UUID per command; because the field is overwritten before anything else, threads
        // of every earlier command see a mismatch from here on.
        String currentOp = UUID.randomUUID().toString();
        lastOp = currentOp;
        String action = intent.getStringExtra("action");
        String title = intent.getStringExtra("title");
        String imageUrl = intent.getStringExtra("imageUrl");
        // The excerpt list is parsed again on every command; if parsing fails the command ends
        // without notification or threads, although lastOp has already changed.
        excerptsStr = intent.getStringExtra("excerptsStr");
        try {
            excerpts = SerializationUtils.deserialize(new TypeReference<List<Excerpt>>() {}, excerptsStr);
        } catch (JsonProcessingException e) {
            Logger.error(this, LOG_TAG, e.getMessage(), e);
            return Service.START_NOT_STICKY;
        }
        int excerptIndexInt;
        // A new sequence starts at excerpt 0; otherwise the index saved in the preferences is
        // resumed, and every notification button sends false here.
        boolean newSequence = intent.getBooleanExtra("newSequence", false);
        if (newSequence) {
            excerptIndexInt = 0;
        } else {
            excerptIndexInt = pref.getInt("speakeraiHasteExcerptIndex", 0);
        }
        excerptIndex = new MutableInt(excerptIndexInt);
        // Moves back only when not on the first excerpt; the saved seek position is removed so the
        // previous excerpt starts at its own start, and the running player is stopped. At index 0
        // the index stays put and the command continues as a play.
        if ("prev".equals(action)) {
            if (excerptIndex.getValue() > 0) {
                excerptIndex.setValue(excerptIndex.getValue() - 1);
                prefEditor.remove("speakeraiHastePlayerSeekPosition");
                prefEditor.putInt("speakeraiHasteExcerptIndex", excerptIndex.getValue());
                prefEditor.commit();
                isSwitching.setTrue();

                if (exoPlayer != null) {
                    exoPlayer.stop();
                }
            }
        }
        // Moves forward only below the last index; with 3 excerpts at index 2, 2 < 2 fails and the
        // index stays 2.
        if ("next".equals(action)) {
            if (excerptIndex.getValue() < excerpts.size() - 1) {
                excerptIndex.setValue(excerptIndex.getValue() + 1);
                prefEditor.remove("speakeraiHastePlayerSeekPosition");
                prefEditor.putInt("speakeraiHasteExcerptIndex", excerptIndex.getValue());
                prefEditor.commit();
                isSwitching.setTrue();

                if (exoPlayer != null) {
                    exoPlayer.stop();
                }
            }
        }
        // A new holder set to true, so the play thread of this command loads the current excerpt
        // as soon as its file is downloaded.
        excerptIndexChanged = new MutableBoolean(true);
        File dir = new File(this.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "radiohubai");
        // Keeps the text after the last slash as the file name, so ".../files/ep1.mp3" maps to
        // ep1.mp3 in the radiohubai folder under the app's music directory; a URL with no slash
        // keeps the whole string because lastIndexOf gives -1 and -1 + 1 is 0.
        mp3UrlFilePaths =
            excerpts.stream()
                .map(Excerpt::getUrl)
                .map(url -> url.substring(url.lastIndexOf("/") + 1))
                .map(mp3File -> new File(dir, mp3File).getAbsolutePath())
                .collect(Collectors.toList());

        for (int i = 0; i < excerpts.size(); i++) {
            Excerpt excerpt = excerpts.get(i);
            Logger.info(LOG_TAG, "excerpt[" + i + "], " +
                    "start = " + excerpt.getStart() + ", " +
                    "end = " + excerpt.getEnd() + ", " +
                    "haulId = " + excerpt.getHaulId()
            );
        }

        // -1 marks that no position was saved; then playback begins at the current excerpt's
        // start, in the same units as the player positions it is compared with. With an empty list
        // the value stays -1.
        MutableLong seekPosition = new MutableLong(pref.getLong("speakeraiHastePlayerSeekPosition", -1));
        if (seekPosition.getValue() == -1 && excerpts.size() > 0) {
            seekPosition.setValue(excerpts.get(excerptIndex.getValue()).getStart());
        }

        Logger.info(LOG_TAG, "onStartCommand, " +
                "action=" + action + ", " +
                "excerptIndex=" + excerptIndex.getValue() + ", " +
                "excerpts.size=" + excerpts.size() + ", " +
                "seekPosition=" + seekPosition);

        // action must not be null, because a switch on a null String throws NullPointerException.
        // For play, prev and next, if focus was neither granted nor delayed, the command returns
        // here, before the notification and the worker threads. A failed request clears
        // playbackDelayed, so a delay granted to an earlier request does not pass this check.
        switch (action) {
            case "close":
                closeHasteService();
                return Service.START_NOT_STICKY;
            case "stop":
                // Stop tells the UI that playback ended, saves the current content position so a
                // later play resumes there, and releases focus and the player through
                // stopMedia(true); without a player no position is saved.
                Intent updateUiIntent = new Intent("refreshHasteUI");
                updateUiIntent.putExtra("isPlaying", false);
                sendBroadcast(updateUiIntent);
                prefEditor.putBoolean("speakeraiHastePlayerPlaying", false);
                if (exoPlayer != null) {
                    seekPosition.setValue(exoPlayer.getContentPosition());
                    prefEditor.putLong("speakeraiHastePlayerSeekPosition", seekPosition.getValue());
                }
                prefEditor.commit();
                stopMedia(true);
                break;
            // The UI is told playback is on before focus is requested; the handler created here
            // belongs to the thread running onStartCommand, and focus callbacks post to it.
            case "play":
                Intent updateUiIntent1 = new Intent("refreshHasteUI");
                updateUiIntent1.putExtra("isPlaying", true);
                sendBroadcast(updateUiIntent1);
                requestAudioFocus(new Handler());
                // Delayed focus also lets the command go on; the player then starts at volume 0
                // because playbackNowAuthorized is false, and the AUDIOFOCUS_GAIN callback raises
                // the volume later.
                if (playbackDelayed || playbackNowAuthorized.getValue()) {
                    prefEditor.putBoolean("speakeraiHastePlayerPlaying", true);
                    prefEditor.commit();
                }
                else {
                    return Service.START_NOT_STICKY;
                }
                break;
            case "prev":
                Intent updateUiIntent3 = new Intent("refreshHasteUI");
                updateUiIntent3.putExtra("isPlaying", true);
                sendBroadcast(updateUiIntent3);
                requestAudioFocus(new Handler());
                if (playbackDelayed || playbackNowAuthorized.getValue()) {
                    prefEditor.putBoolean("speakeraiHastePlayerPlaying", true);
                    prefEditor.commit();
                }
                else {
                    return Service.START_NOT_STICKY;
                }
                break;
            case "next":
                Intent updateUiIntent4 = new Intent("refreshHasteUI");
                updateUiIntent4.putExtra("isPlaying", true);
                sendBroadcast(updateUiIntent4);
                requestAudioFocus(new Handler());
                Logger.info(LOG_TAG, "########### playbackDelayed = " + playbackDelayed + ", playbackNowAuthorized = " + playbackNowAuthorized.getValue());
                if (playbackDelayed || playbackNowAuthorized.getValue()) {
                    prefEditor.putBoolean("speakeraiHastePlayerPlaying", true);
                    prefEditor.commit();
                }
                else {
                    return Service.START_NOT_STICKY;
                }
                break;
        }

        // The channel has to exist before startForeground posts a notification to it on Android O
        // and later.
        createNotificationChannel();

        // Tapping the notification opens MainActivity; CLEAR_TOP brings an existing instance to
        // the front instead of stacking a new one.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, pendingIntentFlags);

        // A plain notification is shown at once so startForeground is called without waiting for
        // the image; the richer one built on a background thread later replaces it under the same
        // id.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText("")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(Color.parseColor("#0f9595"))
                .setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Logger.info(LOG_TAG, "onStartCommand before startForeground()");

        Notification notification = builder.build();
        // Overwrites all flags with only the ongoing flag, so the notification cannot be swiped
        // away.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This foreground service type must match the type declared for this service in the
            // manifest.
            startForeground(Consts.NOTIFICATION_ID_SPEAKERAI_HASTE_PLAYER,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(Consts.NOTIFICATION_ID_SPEAKERAI_HASTE_PLAYER, notification);
        }

        // Waits up to 3 seconds for Glide to deliver the image; the return value of await is
        // ignored, so on timeout the bitmap stays null and the notification is built without a
        // large icon.
        Runnable notificationRunnable = new Runnable() {
            @Override
            public void run() {
                Holder<Bitmap> bitmap = new Holder<>(null);
                final CountDownLatch latch = new CountDownLatch(1);
                Logger.info(LOG_TAG, "start loading image");

                Glide.with(SpeakeraiHastePlayerService.this)
                    .asBitmap()
                    .load(imageUrl)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            bitmap.setValue(resource);
                            latch.countDown();
                        }
                    });

                try {
                    latch.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Logger.error(SpeakeraiHastePlayerService.this, LOG_TAG, e.getMessage(), e);
                }
                Logger.info(LOG_TAG, "stop loading image");

                Intent notificationIntent = new Intent(SpeakeraiHastePlayerService.this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

                PendingIntent pendingIntent = PendingIntent.getActivity(SpeakeraiHastePlayerService.this,
                        0, notificationIntent, flags);

                // Each button intent repeats title, image and excerpts because onStartCommand
                // reads them all again. The distinct request codes 100 to 104 keep the
                // PendingIntents apart, since intents that differ only in extras are otherwise
                // treated as the same and FLAG_UPDATE_CURRENT would overwrite one with another.
                Intent stopIntent = new Intent(SpeakeraiHastePlayerService.this, SpeakeraiHastePlayerService.class);
                stopIntent.putExtra("action", "stop");
                stopIntent.putExtra("title", title);
                stopIntent.putExtra("imageUrl", imageUrl);
                stopIntent.putExtra("excerptsStr", excerptsStr);
                PendingIntent stopPendingIntent = PendingIntent.getService(SpeakeraiHastePlayerService.this,
                        100, stopIntent, flags);

                Intent playIntent = new Intent(SpeakeraiHastePlayerService.this, SpeakeraiHastePlayerService.class);
                playIntent.putExtra("action", "play");
                playIntent.putExtra("title", title);
                playIntent.putExtra("imageUrl", imageUrl);
                playIntent.putExtra("excerptsStr", excerptsStr);
                playIntent.putExtra("newSequence", false);
                PendingIntent playPendingIntent = PendingIntent.getService(SpeakeraiHastePlayerService.this,
                        101, playIntent, flags);

                Intent prevIntent = new Intent(SpeakeraiHastePlayerService.this, SpeakeraiHastePlayerService.class);
                prevIntent.putExtra("action", "prev");
                prevIntent.putExtra("title", title);
                prevIntent.putExtra("imageUrl", imageUrl);
                prevIntent.putExtra("excerptsStr", excerptsStr);
                prevIntent.putExtra("newSequence", false);
                PendingIntent prevPendingIntent = PendingIntent.getService(SpeakeraiHastePlayerService.this,
                        102, prevIntent, flags);

                Intent nextIntent = new Intent(SpeakeraiHastePlayerService.this, SpeakeraiHastePlayerService.class);
                nextIntent.putExtra("action", "next");
                nextIntent.putExtra("title", title);
                nextIntent.putExtra("imageUrl", imageUrl);
                nextIntent.putExtra("excerptsStr", excerptsStr);
                nextIntent.putExtra("newSequence", false);
                PendingIntent nextPendingIntent = PendingIntent.getService(SpeakeraiHastePlayerService.this,
                        103, nextIntent, flags);

                // Close carries only the action and the excerpt JSON; onStartCommand still parses
                // the excerpts before the switch reaches the close branch.
                Intent closeIntent = new Intent(SpeakeraiHastePlayerService.this, SpeakeraiHastePlayerService.class);
                closeIntent.putExtra("action", "close");
                closeIntent.putExtra("excerptsStr", excerptsStr);
                PendingIntent closePendingIntent = PendingIntent.getService(SpeakeraiHastePlayerService.this,
                        104, closeIntent, flags);

                Logger.info(LOG_TAG, "startForeground 1");

                // Actions for which the notification shows the playing state; the media button
                // then sends stop, and in any other state it sends play.
                Set<String> playingActions = new HashSet<String>() {{
                    add("play");
                    add("prev");
                    add("next");
                }};

                RemoteViews notificationLayoutSmall = new RemoteViews(getPackageName(), R.layout.notification_speakerai_haste_player_small);
                notificationLayoutSmall.setTextViewText(R.id.text_title, title);
                notificationLayoutSmall.setTextViewText(R.id.text_status,
                        playingActions.contains(action) ?
                                getResources().getString(R.string.notification_playing) :
                                getResources().getString(R.string.notification_stopped));
                notificationLayoutSmall.setViewVisibility(R.id.img_media_stop, playingActions.contains(action) ? View.VISIBLE : View.GONE);
                // The play icon is shown only after a stop; after play, prev or next the stop icon
                // is shown instead.
                notificationLayoutSmall.setViewVisibility(R.id.img_media_play, action.equals("stop") ? View.VISIBLE : View.GONE);
                notificationLayoutSmall.setOnClickPendingIntent(R.id.cont_media,
                        playingActions.contains(action) ?
                                stopPendingIntent :
                                playPendingIntent);
                notificationLayoutSmall.setOnClickPendingIntent(R.id.cont_close, closePendingIntent);

                RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_speakerai_haste_player_big);
                notificationLayout.setTextViewText(R.id.text_title, title);
                notificationLayout.setTextViewText(R.id.text_status,
                        playingActions.contains(action) ?
                                getResources().getString(R.string.notification_playing) :
                                getResources().getString(R.string.notification_stopped));
                notificationLayout.setViewVisibility(R.id.img_media_stop, playingActions.contains(action) ? View.VISIBLE : View.GONE);
                notificationLayout.setViewVisibility(R.id.img_media_play, action.equals("stop") ? View.VISIBLE : View.GONE);
                notificationLayout.setOnClickPendingIntent(R.id.cont_media,
                        (!playingActions.contains(action)) ?
                                playPendingIntent :
                                stopPendingIntent);
                notificationLayout.setOnClickPendingIntent(R.id.cont_prev, prevPendingIntent);
                notificationLayout.setOnClickPendingIntent(R.id.cont_next, nextPendingIntent);
                notificationLayout.setOnClickPendingIntent(R.id.cont_close, closePendingIntent);

                // The expanded notification uses the custom small and big layouts; only the big
                // layout has previous and next buttons.
                final NotificationCompat.Builder builderExp = new NotificationCompat.Builder(SpeakeraiHastePlayerService.this, CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText("radio station")
                        .setContentInfo("")
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher_notification)
                        .setLargeIcon(bitmap.getValue())
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .setSilent(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(notificationLayoutSmall)
                        .setCustomBigContentView(notificationLayout);

                final Notification notification = builderExp.build();
                Logger.info(LOG_TAG, "startForeground 2");

                // Calling startForeground again with the same id replaces the interim notification
                // while the service stays in the foreground.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(Consts.NOTIFICATION_ID_SPEAKERAI_HASTE_PLAYER, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(Consts.NOTIFICATION_ID_SPEAKERAI_HASTE_PLAYER, notification);
                }
            }
        };
        Thread notificationThread = new Thread(notificationRunnable);
        notificationThread.start();

        // Only play, prev and next start worker threads; after stop the older threads keep
        // polling, but the changed lastOp keeps their play thread from calling playAudio.
        if (action.equals("play") || action.equals("prev") || action.equals("next")) {
            Handler handler = new Handler();

            // Only one download thread runs for the latest command; the old one ends at its next
            // interrupt check or during its sleep.
            if (downloadingThread != null) {
                downloadingThread.interrupt();
            }

            // Each pass walks the excerpts in order and acts on the first file not yet downloaded,
            // starting its download unless one is already running, then sleeps 1 second. Files are
            // therefore fetched one at a time in list order, and the loop ends when all are
            // present, on interrupt, or when the service is reported inactive.
            Runnable downloadRunnable = new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        if (UIUtils.isServiceInactive(SpeakeraiHastePlayerService.this)) {
                            return;
                        }

                        // The download state is read again from the preferences on each pass, so
                        // progress made by the download code becomes visible here.
                        SpeakeraiDownload speakeraiDownloads = SpeakeraiDownloadUtils.getSpeakeraiDownloads(SpeakeraiHastePlayerService.this, pref);
                        boolean needToStartDownloading = false;
                        for (Excerpt e: excerpts) {
                            String fileName = e.getUrl().substring(e.getUrl().lastIndexOf("/") + 1);
                            if (!SpeakeraiDownloadUtils.areFilesDownloaded(SpeakeraiHastePlayerService.this, speakeraiDownloads, Collections.singletonList(fileName))) {
                                if (!SpeakeraiDownloadUtils.areFilesDownloading(SpeakeraiHastePlayerService.this, speakeraiDownloads, Collections.singletonList(fileName))) {
                                    SpeakeraiDownloadUtils.downloadFiles(SpeakeraiHastePlayerService.this, Collections.singletonList(e.getUrl()), Collections.singletonList(fileName));
                                }
                                needToStartDownloading = true;
                                break;
                            }
                        }

                        if (!needToStartDownloading) {
                            break;
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            };

            downloadingThread = new Thread(downloadRunnable);
            downloadingThread.start();

            if (startPlayThread != null) {
                startPlayThread.interrupt();
            }

            // Captures this command's UUID, hiding the field; comparing it with
            // SpeakeraiHastePlayerService.this.lastOp tells whether a newer command has arrived
            // since.
            final String lastOp = currentOp;

            // Every 500 ms the loop checks that the current excerpt's file is downloaded, that a
            // load is pending and that this command is still the newest; it then calls playAudio,
            // resets the seek position to -1 and clears the pending flag. The loop keeps running
            // so later index changes from the seek tracker or the session callbacks are loaded
            // too.
            Runnable playRunnable = new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        if (Thread.currentThread().isInterrupted()) {
                           break;
                        }
                        if (UIUtils.isServiceInactive(SpeakeraiHastePlayerService.this)) {
                            break;
                        }

                        SpeakeraiDownload speakeraiDownloads = SpeakeraiDownloadUtils.getSpeakeraiDownloads(SpeakeraiHastePlayerService.this, pref);
                        String fileName = excerpts.get(excerptIndex.getValue()).getUrl();

                        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                        if (SpeakeraiDownloadUtils.areFilesDownloaded(SpeakeraiHastePlayerService.this, speakeraiDownloads, Collections.singletonList(fileName)) &&
                            excerptIndexChanged.isTrue() && lastOp.equals(SpeakeraiHastePlayerService.this.lastOp)) {
                            // After the first playback the seek position is -1, so every later
                            // excerpt starts at its own start instead of the resumed position.
                            if (seekPosition.getValue() == -1) {
                                seekPosition.setValue(excerpts.get(excerptIndex.getValue()).getStart());
                            }
                            playAudio(handler, title, seekPosition.getValue(), lastOp);
                            // Only the first excerpt played by this command uses the resumed
                            // position.
                            seekPosition.setValue(-1L);
                            excerptIndexChanged.setFalse();
                        }
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            };

            startPlayThread = new Thread(playRunnable);
            startPlayThread.start();

            Logger.info(LOG_TAG, "seekTracker is not null = " + (seekTracker != null));

            if (seekTracker != null) {
                seekTracker.interrupt();
            }

            // Once a second, posts a check to the handler: when the position has passed the
            // current excerpt's end and no switch is running, it moves on. For an excerpt ending
            // at 120000, a position of 120500 triggers the move; on the last excerpt the whole
            // service is closed instead.
            Runnable seekRunnable = new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        if (Thread.currentThread().isInterrupted()) {
                            break;
                        }
                        if (UIUtils.isServiceInactive(SpeakeraiHastePlayerService.this)) {
                            break;
                        }

                        if (exoPlayer != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (exoPlayer != null) {
                                        Logger.info(LOG_TAG, "seekTracker. " +
                                                "excerptIndex=" + excerptIndex.getValue() + ", " +
                                                "position=" + exoPlayer.getContentPosition() + ", " +
                                                "end=" + excerpts.get(excerptIndex.getValue()).getEnd() + ", " +
                                                "isSwitching=" + isSwitching.getValue()
                                        );
                                    }

                                    if (exoPlayer != null &&
                                       isSwitching.isFalse() &&
                                       exoPlayer.getContentPosition() > excerpts.get(excerptIndex.getValue()).getEnd()) {
                                        // Set before anything else so the checks posted in the
                                        // following seconds do not advance again while the stopped
                                        // player's position is still past the end.
                                        isSwitching.setTrue();
                                        if (excerptIndex.getValue() == excerpts.size() - 1) {
                                            closeHasteService();
                                            return;
                                        }
                                        // The new index is saved at once, so a restart without
                                        // newSequence resumes at the next excerpt.
                                        excerptIndex.add(1);
                                        prefEditor.putInt("speakeraiHasteExcerptIndex", excerptIndex.getValue());
                                        prefEditor.commit();
                                        // plays a short delimiter sound before the next excerpt starts
                                        Thread delimiterPlayer = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Builds an android.resource URI from the package
                                                // name and the raw resource id of the delimiter
                                                // sound.
                                                MediaItem audioItem = MediaItem.fromUri(Uri.parse("android.resource://com.rh/" + R.raw.haste_delimeter));
                                                MediaSource delimiterMediaSource = new DefaultMediaSourceFactory(SpeakeraiHastePlayerService.this).createMediaSource(audioItem);

                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The main player is stopped first so the delimiter
                                                        // does not overlap the old excerpt.
                                                        exoPlayer.stop();
                                                        ExoPlayer delimiterPlayer = new ExoPlayer.Builder(SpeakeraiHastePlayerService.this).build();
                                                        delimiterPlayer.setMediaSource(delimiterMediaSource);
                                                        delimiterPlayer.prepare();
                                                        delimiterPlayer.play();
                                                        // After 500 ms the delimiter player is stopped and
                                                        // released whatever the sound's length, and only
                                                        // then is the pending flag set, so the play thread
                                                        // loads the next excerpt after the delimiter.
                                                        handler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (delimiterPlayer != null) {
                                                                    try {
                                                                        delimiterPlayer.stop();
                                                                    } catch (Exception e) {
                                                                        Logger.error(SpeakeraiHastePlayerService.this, LOG_TAG, e.getMessage(), e);
                                                                    }
                                                                    try {
                                                                        delimiterPlayer.release();
                                                                    } catch (Exception e) {
                                                                        Logger.error(SpeakeraiHastePlayerService.this, LOG_TAG, e.getMessage(), e);
                                                                    }
                                                                }
                                                                excerptIndexChanged.setTrue();
                                                            }
                                                        }, 500);
                                                    }
                                                });
                                            }
                                        });

                                        delimiterPlayer.start();
                                    }
                                }
                            });
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    Logger.info(LOG_TAG, "seekTracker was interrupted");
                }
            };

            seekTracker = new Thread(seekRunnable);
            seekTracker.start();
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(LOG_TAG, "onBind");
        return null;
    }

    /**
     * Clears the playing flag, the seek position and the index so the next start begins at the
     * first excerpt, tells the UI, removes the notification, releases focus and player through
     * stopMedia(true), and stops the service. Used by the close action, by the seek tracker after
     * the last excerpt and by playAudioOnEndEvent.
     */
    private void closeHasteService() {
        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putBoolean("speakeraiHastePlayerPlaying", false);
        prefEditor.remove("speakeraiHastePlayerSeekPosition");
        prefEditor.remove("speakeraiHasteExcerptIndex");
        prefEditor.commit();

        Intent updateUiIntent = new Intent("refreshHasteUI");
        updateUiIntent.putExtra("isPlaying", false);
        sendBroadcast(updateUiIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getBaseContext());
        notificationManager.cancel(Consts.NOTIFICATION_ID_SPEAKERAI_HASTE_PLAYER);

        stopMedia(true);
        stopSelf();
    }

    /**
     * Channels exist only from Android O on; creating one with an id that is already registered
     * does not add a second channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Foreground Speakerai Service Channel", NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getBaseContext());
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Each call creates a new focus listener and makes it the active one, so callbacks for earlier
     * requests are dropped. Focus loss of any kind mutes the player and deactivates the session
     * rather than pausing, and focus gain restores the remembered volume. The result of the
     * request sets playbackNowAuthorized and playbackDelayed, which onStartCommand and playAudio
     * read.
     */
    private void requestAudioFocus(Handler handler) {
        final AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                // Here this is the listener object itself, compared with the one registered last.
                if (this != activeAfChangeListener) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                                || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                            if (exoPlayer != null) {
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                // A current volume of 0 keeps the previous value so gaining focus
                                // does not restore silence; with 6 of 15 the stored volume becomes
                                // 0.4.
                                if (currentVolume > 0) {
                                    mediaPlayerVolume = (float) currentVolume / maxVolume;
                                }

                                exoPlayer.setVolume(0);
                                mediaSession.setActive(false);
                            }
                        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            if (exoPlayer != null) {
                                exoPlayer.setVolume(mediaPlayerVolume);
                                mediaSession.setActive(true);
                            }
                        }
                    }
                });
            }
        };
        this.activeAfChangeListener = afChangeListener;

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        Integer res;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            }

            // Kept in the field so releaseAudioFocus abandons the same request; delayed gain is
            // accepted, so the result can be DELAYED on these versions.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(afChangeListener, new Handler())
                    .build();
            res = audioManager.requestAudioFocus(focusRequest);
        } else {
            res = audioManager.requestAudioFocus(
                    afChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
            );
        }

        // A failure clears both flags, a grant sets authorization without touching
        // playbackDelayed, and a delay sets playbackDelayed while clearing authorization.
        synchronized (focusLock) {
            if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                playbackNowAuthorized.setFalse();
                playbackDelayed = false;
            } else if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                playbackNowAuthorized.setTrue();
            } else if (res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                playbackDelayed = true;
                playbackNowAuthorized.setFalse();
            }
        }
    }

    /**
     * Abandons the stored request on Android O and later; when none was stored, a new request with
     * a listener that does nothing is abandoned instead. Older versions abandon by the active
     * listener.
     */
    private void releaseAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
            else {
                AudioAttributes playbackAttributes = null;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    playbackAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
                }

                audioManager.abandonAudioFocusRequest(
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(playbackAttributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                                    @Override
                                    public void onAudioFocusChange(int i) {
                                    }
                                }, new Handler())
                                .build()
                );
            }
        } else {
            audioManager.abandonAudioFocus(activeAfChangeListener);
        }
    }

    /**
     * Loads and starts the current excerpt, called from the play thread. It returns at once for a
     * stale command, builds the player, listener and media session on the first call or after
     * stopMedia, and otherwise passes the newest shared holders to the existing listener. The
     * player calls themselves are posted to the handler, and the wake and Wi-Fi locks are taken
     * afterwards.
     */
    private void playAudio(Handler handler, String title, Long seekPosition, String lastOp) {
        Logger.info(LOG_TAG, "playAudio(), " +
                "excerptIndex=" + excerptIndex.getValue() + ", " +
                "seekPosition=" + seekPosition);

        Logger.info(LOG_TAG, "playAudio(), " +
                "lastOpThread=" + lastOp + ", " +
                "lastOp=" + this.lastOp
        );

        // A newer command arrived after the play thread's own check, so this call does nothing.
        if (!lastOp.equals(this.lastOp)) {
            return;
        }

        Excerpt excerpt = this.excerpts.get(excerptIndex.getValue());

        String fileName = this.excerpts.get(excerptIndex.getValue()).getUrl();
        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);

        Context context = getApplicationContext();
        SharedPreferences pref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();

        // The file path is rebuilt the same way as in mp3UrlFilePaths, from the last URL segment
        // under the music folder.
        audioUrl = new MutableObject<>(new File(new File(this.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "radiohubai"), fileName).getAbsolutePath());

        // Null on the first call and after stopMedia, so the listener and session are created
        // together with each new player.
        if (exoPlayer == null) {
            exoPlayer = new ExoPlayer.Builder(this).build();
            playerListener = new SpeakeraiHastePlayerListener(
                this,
                pref,
                mp3UrlFilePaths,
                excerpts,
                excerptIndex,
                excerptIndexChanged,
                this.audioUrl,
                this.playbackNowAuthorized,
                title,
                this,
                exoPlayer
            );
            exoPlayer.addListener(playerListener);
            mediaSession = new MediaSession(this, "RadioHubSpeakeraiHasteMS");
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS |
                    MediaSession.FLAG_HANDLES_MEDIA_BUTTONS);
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY_PAUSE |
                            PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE).setState(PlaybackState.STATE_PLAYING,
                            0L, 1f).build());
        }
        else {
            // onStartCommand replaces excerptIndex, excerptIndexChanged and the other holders with
            // new objects on every command; without these setters the listener would keep reading
            // the previous command's objects.
            playerListener.setMp3UrlFilePaths(mp3UrlFilePaths);
            playerListener.setExcerpts(excerpts);
            playerListener.setExcerptIndex(excerptIndex);
            playerListener.setExcerptIndexChanged(excerptIndexChanged);
            playerListener.setAudioUrl(audioUrl);
            playerListener.setPlaybackNowAuthorized(playbackNowAuthorized);
            playerListener.setTitle(title);
        }

        Logger.info(LOG_TAG, "playAudio() 2");

        try {
            String audioUrl2 = audioUrl.getValue();

            Logger.info(LOG_TAG, "audioUrl=" + this.audioUrl);
            Logger.info(LOG_TAG, "audioUrl2=" + audioUrl2);

            Logger.info(LOG_TAG, "seekPosition=" + seekPosition);

            MediaItem audioItem = MediaItem.fromUri(audioUrl2);
            MediaSource audioSource =
                    new DefaultMediaSourceFactory(this).createMediaSource(
                            audioItem);

            // Posted so the player calls run on the handler's thread; the UUID is checked again
            // because a newer command may arrive between posting and running.
            handler.post(new Runnable() {
                             @Override
                             public void run() {
                                 if (!lastOp.equals(SpeakeraiHastePlayerService.this.lastOp)) {
                                     return;
                                 }
                                 if (exoPlayer != null) {
                                    // The callback is replaced on every load. Play and pause from
                                    // media buttons both toggle the player; the skip callbacks
                                    // change the index within bounds, clear the saved seek
                                    // position, set the pending flag and stop the player, and
                                    // because lastOp is unchanged the running play thread loads
                                    // the new excerpt.
                                    mediaSession.setCallback(new MediaSession.Callback() {
                                        @Override
                                        public void onPlay() {
                                            super.onPlay();
                                            Logger.info(LOG_TAG, "onPlay()");
                                            if (exoPlayer.isPlaying()) {
                                                exoPlayer.pause();
                                            }
                                            else {
                                                exoPlayer.play();
                                            }
                                        }

                                        @Override
                                        public void onPause() {
                                            super.onPause();
                                            Logger.info(LOG_TAG, "onPause()");
                                            if (exoPlayer.isPlaying()) {
                                                exoPlayer.pause();
                                            }
                                            else {
                                                exoPlayer.play();
                                            }
                                        }

                                        @Override
                                        public void onSkipToNext() {
                                            super.onSkipToNext();
                                            Logger.info(LOG_TAG, "onSkipToNext()");
                                            // On the last excerpt skipping forward does nothing.
                                            if (excerptIndex.getValue() == excerpts.size() - 1) {
                                                return;
                                            }

                                            excerptIndex.setValue(excerptIndex.getValue() + 1);
                                            excerptIndexChanged.setTrue();

                                            prefEditor.remove("speakeraiHastePlayerSeekPosition");
                                            prefEditor.putInt("speakeraiHasteExcerptIndex", excerptIndex.getValue());
                                            prefEditor.commit();
                                            isSwitching.setTrue();
                                            if (exoPlayer != null) {
                                                exoPlayer.stop();
                                            }
                                        }

                                        @Override
                                        public void onSkipToPrevious() {
                                            super.onSkipToPrevious();
                                            Logger.info(LOG_TAG, "onSkipToPrevious()");
                                            if (excerptIndex.getValue() > 0) {
                                                excerptIndex.setValue(excerptIndex.getValue() - 1);
                                                excerptIndexChanged.setTrue();

                                                prefEditor.remove("speakeraiHastePlayerSeekPosition");
                                                prefEditor.putInt("speakeraiHasteExcerptIndex", excerptIndex.getValue());
                                                prefEditor.commit();
                                                isSwitching.setTrue();
                                                if (exoPlayer != null) {
                                                    exoPlayer.stop();
                                                }
                                            }
                                        }
                                    });

                                     exoPlayer.setMediaSource(audioSource);
                                     exoPlayer.prepare();
                                     exoPlayer.play();
                                     Logger.info(LOG_TAG, "playAudio() 10");
                                     // Starts muted when focus was only delayed; the focus gain
                                     // callback raises the volume later.
                                     exoPlayer.setVolume(playbackNowAuthorized.getValue() ? 1.0f : 0.0f);
                                     // Seeks after starting so playback continues from the resumed
                                     // position or the excerpt's start within the file.
                                     exoPlayer.seekTo(seekPosition);
                                 }
                             }
            });

            // Another stale check, so locks are not taken for a command that a newer one has
            // replaced.
            if (!lastOp.equals(this.lastOp)) {
                return;
            }

            // The locks of an earlier excerpt of the same player are still held and are kept.
            if (exoPlayer != null && (wakeLock == null || !wakeLock.isHeld())) {
                Logger.info(LOG_TAG, "playAudio() 29");
                PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock =
                        powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.rh:alarmwakelocktag");
                wakeLock.acquire();
                Logger.info(LOG_TAG, "playAudio() 30");

                WifiManager wifiManager = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.rh:alarmwifilocktag");
                wifiLock.acquire();
                Logger.info(LOG_TAG, "playAudio() 40");
            }
        } catch (Exception e) {
            Logger.error(this, LOG_TAG, e.getMessage(), e);
            stopMedia(true);
        }
    }

    /**
     * Tears down playback; with toSavePref true it also clears the playing flag and gives up audio
     * focus. The player is set to null so the next playAudio builds a new one, and each step sits
     * in its own try so one failure does not skip the rest.
     */
    private void stopMedia(boolean toSavePref) {
        Logger.info(LOG_TAG, "stopMedia()");
        if (toSavePref) {
            Context context = getApplicationContext();
            SharedPreferences pref = context.getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = pref.edit();
            prefEditor.putBoolean("speakeraiHastePlayerPlaying", false);
            prefEditor.commit();
            releaseAudioFocus();
        }
        try {
            // The session may still be null before the first playback; the catch keeps that from
            // stopping the player release.
            mediaSession.release();
        } catch (Exception e) {
            // The tag here is "SpeakeraiHastePlayerService2" because the number is appended as
            // text.
            Logger.error(this, LOG_TAG + 2, e.getMessage(), e);
        }

        try {
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.release();
            }
        } catch (Exception e) {
            Logger.error(this, LOG_TAG, e.getMessage(), e);
        }
        exoPlayer = null;

        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Logger.error(this, LOG_TAG, e.getMessage(), e);
        }

        try {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception e) {
            Logger.error(this, LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void notifyServerAboutError(Integer serviceHaulId, Integer status, String details, SharedPreferences pref) {
        notifyServerAboutError(serviceHaulId, status, details, pref, null);
    }

    /**
     * Sends a GET request with authentication on a new thread, passing the haul id, status and,
     * when given, URL-encoded details and the source as query parameters. Details "a b" become
     * "a+b"; the source is appended without encoding. The request runs through OkHttpHandler on
     * the AsyncTask thread pool, and its Value result is not used here.
     */
    public void notifyServerAboutError(Integer serviceHaulId, Integer status, String details, SharedPreferences pref, String source) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String detailsStr = "";
                try {
                    // UTF-8 is always supported, so the catch leaves detailsStr empty only in
                    // theory.
                    detailsStr = details != null ? "&details=" + URLEncoder.encode(details, "UTF-8") : "";
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String srcStr = source != null ? "&source=" + source : "";
                new OkHttpHandler<Value>(SpeakeraiHastePlayerService.this, pref, null, new TypeReference<Value>() {
                }, Value.class).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        OkHttpParams.builder()
                                .method(Method.GET)
                                .url("https://api.audio-service.example/v1/" +
                                        "speaker/haul/usage?speakerHaulId=" + serviceHaulId +
                                        "&status=" + status +
                                        detailsStr +
                                        srcStr)
                                .isAuth(true)
                                .build());
            }
        }).start();
    }

    /**
     * The listener's end event closes the whole service, clearing the saved index and position.
     */
    @Override
    public void playAudioOnEndEvent() {
        closeHasteService();
    }

    /**
     * Called once the new excerpt starts, so the seek tracker may advance again after its end.
     */
    @Override
    public void onStartedToPlay() {
        isSwitching.setFalse();
    }
}
