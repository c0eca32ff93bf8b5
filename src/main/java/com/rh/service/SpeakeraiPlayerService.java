/*
 * Runs audio playback of an ordered list of audio files as a started foreground service, driven by
 * intents whose "action" extra is "play", "stop" or "close". Each command stamps a fresh token in
 * lastOp, and background threads capture it and quit once a newer command replaces it, so work
 * from an older command stops touching the player. A "play" requests audio focus, then playAudio
 * builds or reuses the ExoPlayer and its SpeakeraiPlayerListener, while a second thread posts a UI
 * refresh broadcast each second. Positions span the whole list as file index times
 * Consts.SPEAKERAI_HAUL_DURATION_MS plus the offset inside that file, and the playing flag and
 * saved position live in the "rhpreferences" shared preferences. The notification's buttons send
 * these same intents back to the service.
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
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.rh.R;
import com.rh.consts.Consts;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.Value;
import com.rh.pojo.model.Holder;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.service.listener.ServerNotificator;
import com.rh.service.listener.SpeakeraiPlayerListener;
import com.rh.ui.speakeraiplayer.SpeakeraiPlayerActivity;
import com.rh.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Implements ServerNotificator so the listener can report the end of the list and playback errors
 * back to the service.
 */
public class SpeakeraiPlayerService extends Service implements ServerNotificator {

    private final static String LOG_TAG = "SpeakeraiPlayerService";

    private static final String CHANNEL_ID = "SpeakeraiPlayerServiceChannel";

    /**
     * Player volume restored on a focus gain; on a focus loss it is reset to the stream's current
     * fraction of its maximum before the player is muted.
     */
    private Float mediaPlayerVolume = 1.0f;

    private Long stopTs = 0L;
    /**
     * Random token set at the start of every command; captured copies are compared against it to
     * tell that a newer command has arrived.
     */
    private String lastOp;

    /**
     * Guards the writes of playbackDelayed and playbackNowAuthorized at the end of
     * requestAudioFocus.
     */
    private Object focusLock = new Object();
    private boolean playbackDelayed = false;
    /**
     * Passed by reference to the listener, so later focus results are visible to it. It is true
     * only when focus was granted outright, and playAudio reads it to choose full or zero volume.
     */
    private MutableBoolean playbackNowAuthorized = new MutableBoolean(false);
    /**
     * Only the newest listener reacts; earlier ones compare themselves against this field and
     * return.
     */
    private AudioManager.OnAudioFocusChangeListener activeAfChangeListener;

    /**
     * Holder of the file currently loaded, shared with the listener; its value's index in
     * mp3UrlFilePathsForSeek gives that file's slot on the timeline.
     */
    private MutableObject<String> audioUrl;
    private ExoPlayer exoPlayer;
    private SpeakeraiPlayerListener playerListener;
    /**
     * List from the latest command, used to turn the current file into a timeline position in the
     * stop branch and in refreshActivityIfShown.
     */
    private List<String> mp3UrlFilePathsForSeek;
    private List<Integer> haulIdsForSeek;

    /**
     * Kept so that on Android O and later releaseAudioFocus abandons the same request that was
     * made.
     */
    private AudioFocusRequest focusRequest;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Thread posting UI refreshes; it clears this field itself when it ends by seeing a newer
     * token.
     */
    private Thread seekNotifier;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(LOG_TAG, "onCreate");
    }

    /**
     * Handles one command. Every return is START_NOT_STICKY, so the system does not recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.info(LOG_TAG, "onStartCommand");

        SharedPreferences sharedpreferences = getApplicationContext()
                .getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();

        // A new token here makes every thread still holding the previous token stop at its next
        // check, including the seek notifier and a playAudio that has not yet posted its player
        // calls.
        lastOp = UUID.randomUUID().toString();

        final String action = intent.getStringExtra("action");
        final String title = intent.getStringExtra("title");
        final String imageUrl = intent.getStringExtra("imageUrl");
        final String mp3UrlFilePathsStr = intent.getStringExtra("mp3UrlFilePathsStr");
        // The extra must be present. Splitting on ';' gives one path per file, and an empty string
        // still yields a single empty entry.
        final List<String> mp3UrlFilePaths = new ArrayList<>(Arrays.asList(mp3UrlFilePathsStr.split(";")));
        mp3UrlFilePathsForSeek = mp3UrlFilePaths;
        final String haulIdsStr = intent.getStringExtra("haulIdsStr2");
        // Each ';'-separated part must be a decimal integer, or Integer.valueOf throws and the
        // command fails. For example, "12;13" gives [12, 13].
        final List<Integer> haulIds = Arrays.asList(haulIdsStr.split(";")).stream().map(Integer::valueOf).collect(Collectors.toList());
        haulIdsForSeek = haulIds;

        // -1 means no position was passed. In that case the position saved by the last stop is
        // used, or 0 if none was saved.
        Long seekPosition = intent.getLongExtra("seekPosition", -1);
        boolean restartExisting = intent.getBooleanExtra("restartExisting", false);
        Integer backSpeakerId = intent.getIntExtra("back_speakerId", -1);
        String backSpeakerTitle = intent.getStringExtra("back_speakerTitle");
        String backSpeakerIcon = intent.getStringExtra("back_speakerIcon");
        Integer backStationId = intent.getIntExtra("back_stationId", -1);
        String backStationTitle = intent.getStringExtra("back_stationTitle");
        Long backHaulStartAt = intent.getLongExtra("back_haulStartAt", 0L);
        Long backHaulEndAt = intent.getLongExtra("back_haulEndAt", 0L);
        String backMp3Urls = intent.getStringExtra("back_mp3Urls");
        String backHaulIdsStr = intent.getStringExtra("back_haulIdsStr1");
        String backProbabilityJsons = intent.getStringExtra("back_probabilityJsons");
        if (seekPosition == -1) {
            seekPosition = sharedpreferences.getLong("speakeraiPlayerSeekPosition", 0);
        }

        Logger.info(LOG_TAG, "onStartCommand, action=" + action + ", backMp3Urls=" + backMp3Urls);

        // Only "play" goes on to start playback below. "stop" falls through to rebuild the
        // notification in its stopped form, "close" returns early, and any other action skips the
        // switch and only refreshes the notification.
        switch (action) {
            case "play":

                // A restart request or the absence of a player starts playback; with a player
                // already present and no restart flag nothing changes.
                if (restartExisting || exoPlayer == null) {
                    // take audio focus
                    requestAudioFocus(new Handler());
                    // Proceeds when focus was granted or delayed. A failed request returns before
                    // the notification and the playing flag are touched, while a delayed grant
                    // still starts the player, muted by playAudio until focus arrives.
                    if (!playbackDelayed && !playbackNowAuthorized.getValue()) {
                        return START_NOT_STICKY;
                    }
                } else {
                    // already playing, nothing to restart
                    return START_NOT_STICKY;
                }

                editor.putBoolean("speakeraiPlayerPlaying", true);
                editor.commit();

                break;
            case "stop":
                editor.putBoolean("speakeraiPlayerPlaying", false);
                if (exoPlayer != null) {
                    // Saves the position on the whole timeline: the start of the file currently
                    // loaded plus the player's content position within it.
                    seekPosition = (mp3UrlFilePathsForSeek.indexOf(audioUrl.getValue()) * Consts.SPEAKERAI_HAUL_DURATION_MS) + exoPlayer.getContentPosition();
                    editor.putLong("speakeraiPlayerSeekPosition", seekPosition);
                }
                editor.commit();
                stopTs = System.currentTimeMillis();

                // With true, stopMedia also releases audio focus and both locks. The service stays
                // in the foreground so the notification can offer play again.
                stopMedia(true);
                break;
            case "close":
                editor.putBoolean("speakeraiPlayerPlaying", false);
                editor.remove("speakeraiPlayerSeekPosition");
                editor.commit();

                // Cancelled before stopSelf so the player notification goes away together with the
                // service.
                NotificationManagerCompat.from(getBaseContext()).cancel(Consts.NOTIFICATION_ID_SPEAKERAI_PLAYER);
                stopTs = System.currentTimeMillis();

                stopMedia(true);

                stopSelf();
                return START_NOT_STICKY;
        }


        // A final copy is needed because seekPosition is reassigned above, and the anonymous
        // Runnables below can only capture effectively final locals.
        final Long seekPositionFinal = seekPosition;

        // Done before posting, since on Android O and later a notification needs an existing
        // channel.
        createNotificationChannel();


        // Tapping the notification reopens the player screen, with each "back_" extra passed on
        // under its name without that prefix.
        Intent calledActivityIntent = new Intent(this, SpeakeraiPlayerActivity.class);
        calledActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        calledActivityIntent.putExtra("speakerId", backSpeakerId);
        calledActivityIntent.putExtra("speakerTitle", backSpeakerTitle);
        calledActivityIntent.putExtra("speakerIcon", backSpeakerIcon);
        calledActivityIntent.putExtra("stationId", backStationId);
        calledActivityIntent.putExtra("stationTitle", backStationTitle);
        calledActivityIntent.putExtra("timeStart", backHaulStartAt);
        calledActivityIntent.putExtra("timeEnd", backHaulEndAt);
        calledActivityIntent.putExtra("mp3Urls", backMp3Urls);
        calledActivityIntent.putExtra("haulIdsStr1", backHaulIdsStr);
        calledActivityIntent.putExtra("probabilityJsons", backProbabilityJsons);
        // Request code 0 with FLAG_UPDATE_CURRENT means each command replaces the extras of the
        // one activity PendingIntent instead of creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, calledActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Minimal notification shown at once, so the service is in the foreground without waiting
        // for the cover image, which may take up to 3 s.
        Notification initialNotification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText("")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setColor(Color.parseColor("#0f9595")).setSilent(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
        Logger.info(LOG_TAG, "onStartCommand before startForeground()");
        // Overwrites every flag the builder set with just FLAG_ONGOING_EVENT.
        initialNotification.flags = Notification.FLAG_ONGOING_EVENT;
        // The overload taking a foreground service type exists only from Android Q; it declares
        // media playback as the service's work.
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Consts.NOTIFICATION_ID_SPEAKERAI_PLAYER, initialNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(Consts.NOTIFICATION_ID_SPEAKERAI_PLAYER, initialNotification);
        }

        // Snapshot of this command's token for the threads started below.
        String lastOpThread = lastOp;
        // builds the full notification once the cover image is loaded (or after a 3 s timeout)
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Stays null if the image is not ready within 3 s, and the notification is then
                // built without a large icon. A later Glide callback changes nothing that was
                // already built.
                Holder<Bitmap> bitmap = new Holder<>(null);
                CountDownLatch latch = new CountDownLatch(1);

                Logger.info(LOG_TAG, "start loading image");
                Glide.with(SpeakeraiPlayerService.this)
                        .asBitmap()
                        .load(imageUrl)
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                bitmap.setValue(resource);
                                latch.countDown();
                            }
                        });

                try {
                    // Waits at most 3 s. A timeout returns normally and an interrupt is logged,
                    // and both continue with whatever bitmap is set.
                    latch.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Logger.error(SpeakeraiPlayerService.this, LOG_TAG, e.getMessage(), e);
                }
                Logger.info(LOG_TAG, "stop loading image");


                Intent calledActivityIntent = new Intent(SpeakeraiPlayerService.this, SpeakeraiPlayerActivity.class);
                calledActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                calledActivityIntent.putExtra("speakerId", backSpeakerId);
                calledActivityIntent.putExtra("speakerTitle", backSpeakerTitle);
                calledActivityIntent.putExtra("speakerIcon", backSpeakerIcon);
                calledActivityIntent.putExtra("stationId", backStationId);
                calledActivityIntent.putExtra("stationTitle", backStationTitle);
                calledActivityIntent.putExtra("timeStart", backHaulStartAt);
                calledActivityIntent.putExtra("timeEnd", backHaulEndAt);
                calledActivityIntent.putExtra("mp3Urls", backMp3Urls);
                calledActivityIntent.putExtra("haulIdsStr1", backHaulIdsStr);
                calledActivityIntent.putExtra("probabilityJsons", backProbabilityJsons);
                PendingIntent pendingIntent = PendingIntent.getActivity(SpeakeraiPlayerService.this, 0, calledActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


                // Each button intent repeats the extras that onStartCommand parses, because the
                // service reads them again on every command it receives.
                Intent notifIntent = new Intent(SpeakeraiPlayerService.this, SpeakeraiPlayerService.class);
                notifIntent.putExtra("action", "stop");
                notifIntent.putExtra("title", title);
                notifIntent.putExtra("imageUrl", imageUrl);
                notifIntent.putExtra("mp3UrlFilePathsStr", mp3UrlFilePathsStr);
                notifIntent.putExtra("haulIdsStr2", haulIdsStr);
                notifIntent.putExtra("back_speakerId", backSpeakerId);
                notifIntent.putExtra("back_speakerTitle", backSpeakerTitle);
                notifIntent.putExtra("back_speakerIcon", backSpeakerIcon);
                notifIntent.putExtra("back_stationId", backStationId);
                notifIntent.putExtra("back_stationTitle", backStationTitle);
                notifIntent.putExtra("back_haulStartAt", backHaulStartAt);
                notifIntent.putExtra("back_haulEndAt", backHaulEndAt);
                notifIntent.putExtra("back_mp3Urls", backMp3Urls);
                notifIntent.putExtra("back_haulIdsStr1", backHaulIdsStr);
                notifIntent.putExtra("back_probabilityJsons", backProbabilityJsons);
                // Distinct request codes 100, 101 and 102 keep the three service PendingIntents
                // apart. Intents that differ only in extras would otherwise match one
                // PendingIntent, and FLAG_UPDATE_CURRENT would overwrite its extras.
                PendingIntent stopPendingIntent = PendingIntent.getService(SpeakeraiPlayerService.this, 100, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                notifIntent = new Intent(SpeakeraiPlayerService.this, SpeakeraiPlayerService.class);
                notifIntent.putExtra("action", "play");
                notifIntent.putExtra("title", title);
                notifIntent.putExtra("imageUrl", imageUrl);
                notifIntent.putExtra("mp3UrlFilePathsStr", mp3UrlFilePathsStr);
                notifIntent.putExtra("haulIdsStr2", haulIdsStr);
                // restartExisting makes the play branch request focus and start playback even if a
                // player still exists.
                notifIntent.putExtra("restartExisting", true);
                notifIntent.putExtra("back_speakerId", backSpeakerId);
                notifIntent.putExtra("back_speakerTitle", backSpeakerTitle);
                notifIntent.putExtra("back_speakerIcon", backSpeakerIcon);
                notifIntent.putExtra("back_stationId", backStationId);
                notifIntent.putExtra("back_stationTitle", backStationTitle);
                notifIntent.putExtra("back_haulStartAt", backHaulStartAt);
                notifIntent.putExtra("back_haulEndAt", backHaulEndAt);
                notifIntent.putExtra("back_mp3Urls", backMp3Urls);
                notifIntent.putExtra("back_haulIdsStr1", backHaulIdsStr);
                notifIntent.putExtra("back_probabilityJsons", backProbabilityJsons);
                PendingIntent playPendingIntent = PendingIntent.getService(SpeakeraiPlayerService.this, 101, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                notifIntent = new Intent(SpeakeraiPlayerService.this, SpeakeraiPlayerService.class);
                // Carries the two list extras because onStartCommand splits them before it looks
                // at the action.
                notifIntent.putExtra("action", "close");
                notifIntent.putExtra("title", title);
                notifIntent.putExtra("imageUrl", imageUrl);
                notifIntent.putExtra("mp3UrlFilePathsStr", mp3UrlFilePathsStr);
                notifIntent.putExtra("haulIdsStr2", haulIdsStr);
                PendingIntent closePendingIntent = PendingIntent.getService(SpeakeraiPlayerService.this, 102, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


                Logger.info(LOG_TAG, "startForeground 1");

                RemoteViews notifViewSmall = new RemoteViews(getPackageName(),
                        R.layout.notification_speakerai_player_small);
                notifViewSmall.setTextViewText(R.id.text_title, title);
                // For "play" the view shows the playing text and the stop icon, and its button
                // sends the stop intent. For "stop" it shows the stopped text and the play icon
                // and sends play. Any other action shows the stopped text, hides both icons and
                // still wires the button to play.
                notifViewSmall.setTextViewText(R.id.text_status, action.equals("play")
                        ? getResources().getString(R.string.notification_playing)
                        : getResources().getString(R.string.notification_stopped));
                notifViewSmall.setViewVisibility(R.id.img_media_stop, action.equals("play") ? View.VISIBLE : View.GONE);
                notifViewSmall.setViewVisibility(R.id.img_media_play, action.equals("stop") ? View.VISIBLE : View.GONE);

                notifViewSmall.setOnClickPendingIntent(R.id.cont_media,
                        action.equals("play") ? stopPendingIntent : playPendingIntent);
                notifViewSmall.setOnClickPendingIntent(R.id.cont_close,
                        closePendingIntent);

                // The expanded layout gets the same text, icons and button targets as the
                // collapsed one.
                RemoteViews notifViewLarge = new RemoteViews(getPackageName(),
                        R.layout.notification_speakerai_player_big);
                notifViewLarge.setTextViewText(R.id.text_title, title);
                notifViewLarge.setTextViewText(R.id.text_status, action.equals("play")
                        ? getResources().getString(R.string.notification_playing)
                        : getResources().getString(R.string.notification_stopped));
                notifViewLarge.setViewVisibility(R.id.img_media_stop, action.equals("play") ? View.VISIBLE : View.GONE);
                notifViewLarge.setViewVisibility(R.id.img_media_play, action.equals("stop") ? View.VISIBLE : View.GONE);

                notifViewLarge.setOnClickPendingIntent(R.id.cont_media,
                        action.equals("play") ? stopPendingIntent : playPendingIntent);
                notifViewLarge.setOnClickPendingIntent(R.id.cont_close,
                        closePendingIntent);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(SpeakeraiPlayerService.this, CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText("radio station")
                        .setContentInfo("")
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher_notification)
                        .setLargeIcon(bitmap.getValue())
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setOngoing(true)
                        .setShowWhen(false).setSilent(true)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(notifViewSmall)
                        .setCustomBigContentView(notifViewLarge);

                Notification notification = builder.build();

                Logger.info(LOG_TAG, "startForeground 2");

                notification.flags = Notification.FLAG_ONGOING_EVENT;
                // Calling startForeground again with the same id replaces the initial notification
                // with this full one.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(Consts.NOTIFICATION_ID_SPEAKERAI_PLAYER, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(Consts.NOTIFICATION_ID_SPEAKERAI_PLAYER, notification);
                }

            }
        }).start();

        if (action.equals("play")) {
            Handler handler = new Handler();

            // playAudio runs off the calling thread and posts its player calls through handler,
            // which belongs to the thread that ran onStartCommand.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The file index is the whole-timeline position divided by the per-file
                    // duration. If the constant were 60000 ms, a position of 150000 ms would give
                    // file index 2 here and an offset of 30000 ms inside that file in playAudio.
                    SpeakeraiPlayerService.this.playAudio(mp3UrlFilePaths, haulIds, (int) (seekPositionFinal / Consts.SPEAKERAI_HAUL_DURATION_MS),
                            handler, title, seekPositionFinal, lastOpThread);
                }
            }).start();


            // pushes the playback position to the UI every second until another command arrives
            Runnable seekNotifierRunnable = new Runnable() {

                @Override
                public void run() {
                    // Ends within about a second after a newer command changes lastOp, and at once
                    // when interrupted.
                    while (lastOpThread.equals(lastOp)) {
                        // Posted so that refreshActivityIfShown reads the player on the handler's
                        // thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshActivityIfShown();
                            }
                        });
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    seekNotifier = null;
                }
            };

            // The field only ever points to the latest notifier; an older one ends by itself
            // through the token check.
            seekNotifier = new Thread(seekNotifierRunnable);
            seekNotifier.start();
        }

        return START_NOT_STICKY;
    }

    /**
     * Marks playback as stopped and releases the player. The catch around interrupt also absorbs
     * the case where no play ever started a notifier and the field is null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info(LOG_TAG, "onDestroy");

        try {
            seekNotifier.interrupt();
        } catch (Exception e){
        }

        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
                exoPlayer.release();
            } catch (Exception e) {
                Logger.error(this, LOG_TAG, e.getMessage(), e);
            }
            // Cleared even if stop or release threw, so nothing uses the released player
            // afterwards.
            exoPlayer = null;
        }

        SharedPreferences sharedpreferences = getApplicationContext()
                .getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("speakeraiPlayerPlaying", false);
        editor.commit();
    }

    /**
     * Binding is not offered; clients control the service only through start intents.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(LOG_TAG, "onBind");
        return null;
    }

    /**
     * Runs on every command, and re-creating a channel with the same id does not add a second one.
     * High importance and public lock-screen visibility apply when the channel is first created,
     * since the system keeps the settings of an existing channel.
     */
    private void createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Speakerai Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getBaseContext());
            notificationManager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Replaces the focus listener, requests media focus and records the result in playbackDelayed
     * and playbackNowAuthorized, which onStartCommand reads right after this returns.
     */
    private void requestAudioFocus(Handler handler) {

        this.activeAfChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                // Callbacks from a listener registered by an earlier request are ignored, so only
                // the newest one changes the player.
                if (this != activeAfChangeListener) {
                    return;
                }
                // Reacts on the handler's thread, where the player is used.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (focusChange) {
                            case AudioManager.AUDIOFOCUS_GAIN:
                                if (exoPlayer != null) {
                                    exoPlayer.setVolume(mediaPlayerVolume);
                                }
                                break;

                            // Every kind of loss, including a duckable one, mutes the player fully
                            // rather than lowering it.
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS:
                                if (exoPlayer != null) {

                                    AudioManager am = (AudioManager)
                                            getSystemService(Context.AUDIO_SERVICE);
                                    int actVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                                    if (actVolume > 0) {
                                        // Example: a stream volume of 6 out of 15 stores 0.4,
                                        // which the next focus gain applies to the player. A muted
                                        // stream (0) keeps the previously stored value.
                                        mediaPlayerVolume = ((float) actVolume) / ((float) maxVolume);
                                    }

                                    exoPlayer.setVolume(0);
                                }
                                break;
                        }
                    }
                });
            }
        };

        Integer result;
        AudioManager am = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);
        // From Android O the request object carries attributes and accepts a delayed grant. Before
        // that the listener-based call is used, and a delayed result cannot occur.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            focusRequest
                    = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(audioAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this.activeAfChangeListener, new Handler())
                    .build();
            result = am.requestAudioFocus(focusRequest);

        } else {
            result = am.requestAudioFocus(this.activeAfChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        // A delayed result leaves playback unauthorized but lets onStartCommand go on, so
        // playAudio starts the file at zero volume.
        synchronized(focusLock) {
            playbackDelayed = false;
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                playbackNowAuthorized.setFalse();
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                playbackNowAuthorized.setTrue();
            } else if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                playbackDelayed = true;
                playbackNowAuthorized.setFalse();
            }
        }
    }

    /**
     * Gives up focus with the stored request when there is one. Otherwise it abandons a fresh
     * request with the same attributes and a no-op listener, and before Android O it makes the
     * legacy call with a new no-op listener.
     */
    private void releaseAudioFocus() {
        AudioManager am = (AudioManager)
                getSystemService(Context.AUDIO_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null){
                am.abandonAudioFocusRequest(focusRequest);
            } else {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                AudioFocusRequest fallbackRequest
                        = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                            }
                        }, new Handler())
                        .build();
                am.abandonAudioFocusRequest(fallbackRequest);
            }
        } else {
            am.abandonAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChangeParam) {
                }
            });
        }
    }

    /**
     * Loads the file at audioFileIndex on a worker thread and hands the player calls to handler.
     * audioFileIndex must be below the list size, or get throws before the try.
     */
    private void playAudio(List<String> mp3UrlFilePaths, List<Integer> haulIds, Integer audioFileIndex, Handler handler,
                           String title, Long seekPosition, String lastOpThread) {

        Logger.info(LOG_TAG, "playAudio()");

        // Returns if a newer command came in while this thread was starting.
        if (!lastOpThread.equals(lastOp)) {
            return;
        }

        SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        // A new holder on each call; a reused listener is pointed at it below, so the listener and
        // this service share the same holder again.
        audioUrl = new MutableObject<>(mp3UrlFilePaths.get(audioFileIndex));

        // The first play, or any play after stopMedia cleared the player, builds a player and a
        // listener over the lists, the holder and the focus flag. Otherwise the existing listener
        // is repointed to this command's values.
        if (exoPlayer == null) {
            // Built on a thread without a Looper, so ExoPlayer takes the main looper as its
            // application thread. The calls below are therefore posted to handler.
            exoPlayer = new ExoPlayer.Builder(this).build();
            playerListener = new SpeakeraiPlayerListener(this, sharedpreferences,
                    mp3UrlFilePaths,
                    haulIds, audioUrl, playbackNowAuthorized, title,
                    this, exoPlayer);
            exoPlayer.addListener(playerListener);
        } else {
            playerListener.setMp3UrlFilePaths(mp3UrlFilePaths);
            playerListener.setHaulIds(haulIds);
            playerListener.setAudioUrl(audioUrl);
            playerListener.setPlaybackNowAuthorized(playbackNowAuthorized);
            playerListener.setTitle(title);
        }

        Logger.info(LOG_TAG, "playAudio() 2");

        try {
            String audioUrl2 = audioUrl.getValue();
            Logger.info(LOG_TAG, "audioUrl=" + audioUrl);
            Logger.info(LOG_TAG, "audioUrl2=" + audioUrl2);
            Logger.info(LOG_TAG, "seekPosition=" + seekPosition);

            // The media source is created here, off the handler's thread; only the player calls
            // are posted.
            MediaItem mediaItem = MediaItem.fromUri(audioUrl2);
            MediaSource mediaSource =
                    new DefaultMediaSourceFactory(this).createMediaSource(mediaItem);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the handler's thread because a stop or close may have run
                    // after the post.
                    if (!lastOpThread.equals(lastOp)) {
                        return;
                    }
                    if (exoPlayer == null) {
                        return;
                    }
                    exoPlayer.setMediaSource(mediaSource);
                    exoPlayer.prepare();
                    exoPlayer.play();

                    Logger.info(LOG_TAG, "playAudio() 10");

                    // With focus only delayed the file plays muted; a later focus gain raises the
                    // volume through the focus listener.
                    exoPlayer.setVolume(playbackNowAuthorized.getValue() ? 1.0f : 0.0f);
                    // Only the offset inside the current file is used here; the file itself was
                    // chosen by the division in onStartCommand.
                    exoPlayer.seekTo(seekPosition % Consts.SPEAKERAI_HAUL_DURATION_MS);
                }
            });


            // These checks may run before the posted block has executed, so they see the player as
            // this thread finds it.
            if (!lastOpThread.equals(lastOp)) {
                return;
            }

            if (exoPlayer == null) {
                return;
            }

            Logger.info(LOG_TAG, "playAudio() 29");

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            // A partial wake lock keeps the CPU running with the screen off, and the
            // high-performance Wi-Fi lock keeps the network active for streaming. stopMedia
            // releases both.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "com.rh:alarmwakelocktag");
            wakeLock.acquire();

            Logger.info(LOG_TAG, "playAudio() 30");

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.rh:alarmwifilocktag");
            wifiLock.acquire();

            Logger.info(LOG_TAG, "playAudio() 40");

        } catch (Exception ex) {
            // Any failure while building the source or taking the locks stops everything,
            // including audio focus and the playing flag.
            Logger.error(this, LOG_TAG, ex.getMessage(), ex);
            stopMedia(true);
        }
    }

    /**
     * Stops and releases the player and releases both locks. With toSavePref it also marks
     * playback as stopped in preferences and gives up audio focus. Every step is guarded, so a
     * failure in one does not skip the rest.
     */
    private void stopMedia(boolean toSavePref) {

        Logger.info(LOG_TAG, "stopMedia()");

        if (toSavePref) {
            SharedPreferences sharedpreferences = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putBoolean("speakeraiPlayerPlaying", false);
            editor.commit();

            releaseAudioFocus();
        }

        try {
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.release();
            }
        } catch (Exception e) {
            Logger.error(this, LOG_TAG, e.getMessage(), e);
        }
        // Cleared outside the try, so a failed release still leaves no player and the next play
        // builds a new one.
        exoPlayer = null;
        try {
            // isHeld is checked so that a lock that was never acquired, or was already released,
            // is not released again.
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
        } catch (Exception e) {
            Logger.error(this, LOG_TAG, e.getMessage(), e);
        }
        try {
            if (this.wifiLock != null && this.wifiLock.isHeld()) {
                this.wifiLock.release();
            }
        } catch (Exception e) {
            Logger.error(this, LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Called by the listener when the last file has ended. Without the ended player, the next
     * "play" starts the group again.
     */
    @Override
    public void playAudioOnEndEvent(){
        stopMedia(true);
    }

    @Override
    public void notifyServerAboutError(Integer serviceHaulId, Integer status, String details, SharedPreferences pref) {
        // The ServerNotificator entry point; it sends no source parameter.
        notifyServerAboutError(serviceHaulId, status, details, pref, null);
    }

    /**
     * Sends a usage report for one haul to the backend as an authenticated GET, off the calling
     * thread.
     */
    public void notifyServerAboutError(Integer serviceHaulId, Integer status, String details, SharedPreferences pref, String source) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // details is optional and URL-encoded as UTF-8; for example, "not found" becomes
                // "&details=not+found". When it is null the parameter is left out.
                String detailsEncoded = "";
                try {
                    if (details != null) {
                        detailsEncoded = "&details=" + URLEncoder.encode(details, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                String sourceStr = "";
                // source is appended without encoding, so callers must pass a value that is
                // already valid in a query string.
                if (source != null) {
                    sourceStr = "&source=" + source;
                }

                OkHttpParams httpParams = OkHttpParams.builder()
                        .method(Method.GET)
                        .url("https://api.backend.example/v1/speaker/haul/usage?speakerHaulId="
                                + String.valueOf(serviceHaulId) + "&status=" + String.valueOf(status)
                                + detailsEncoded + sourceStr)
                        .isAuth(true)
                        .build();
                // Runs the request on the AsyncTask thread pool; the Value response is not read
                // here.
                new OkHttpHandler<Value>(SpeakeraiPlayerService.this, pref, null, new TypeReference<Value>() {}, Value.class)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpParams);
            }
        }).start();
    }

    /**
     * Broadcasts the playing flag, the position and the total length across the whole list, and
     * both numbers are 0 when there is no player. Example: with three files, the second loaded and
     * 500 ms into it, seekTo is SPEAKERAI_HAUL_DURATION_MS + 500 and fullLength is 3 ×
     * SPEAKERAI_HAUL_DURATION_MS.
     */
    private void refreshActivityIfShown() {
        SharedPreferences sharedpreferences = getApplicationContext()
                .getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
        // Any exception drops only this tick's broadcast; the notifier tries again a second later
        // while its token still matches.
        try {
            Intent intent = new Intent("speakeraiPlayerRefreshUI");
            intent.putExtra("isPlaying", sharedpreferences.getBoolean("speakeraiPlayerPlaying", false));
            intent.putExtra("seekTo",
                    exoPlayer != null ?
                            ((mp3UrlFilePathsForSeek.indexOf(audioUrl.getValue()) * Consts.SPEAKERAI_HAUL_DURATION_MS) + exoPlayer.getCurrentPosition())
                            : 0l);
            intent.putExtra("fullLength",
                    exoPlayer != null ?
                            mp3UrlFilePathsForSeek.size() * Consts.SPEAKERAI_HAUL_DURATION_MS
                            : 0l);
            // Sent as an implicit broadcast with the action "speakeraiPlayerRefreshUI", so any
            // receiver registered for that action gets it.
            this.sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

}
