/*
 * Runs a foreground service that plays a radio stream through ExoPlayer, driven by Intents whose
 * "action" extra is "play", "stop" or "close". onStartCommand writes the request into preferences
 * and fields and shows a plain foreground notification. A worker thread then loads the station
 * image, waiting up to three seconds, and replaces it with a custom notification whose buttons
 * send play, stop and close Intents back here, or a shuffle Intent to ShuffleService. Play first
 * asks for audio focus; playAudio then resolves the stream URL off the main thread, builds the
 * player and media session on first use, and posts preparation to a main-thread Handler. Each
 * command stores a new random token in lastOp, and every asynchronous step compares its own token
 * against it so a later command cancels earlier work.
 */
package com.rh.service;

import android.app.AlarmManager;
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
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.rh.MainActivity;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.consts.Consts;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.AudioUrl;
import com.rh.pojo.backend.NotScannedOrb;
import com.rh.pojo.backend.Value;
import com.rh.pojo.model.Holder;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.service.listener.PlayerListener;
import com.rh.service.listener.ServerNotificator;
import com.rh.utils.Logger;
import com.rh.utils.OrbUtils;
import com.rh.utils.SerializationUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Implements ServerNotificator through playAudioOnEndEvent and the four-argument
 * notifyServerAboutError; playAudio passes this service to PlayerListener, so those callbacks are
 * reachable from the player's listener.
 */
public class PlayerService extends Service implements ServerNotificator {

    /**
     * Shared by the channel made in createNotificationChannel and by both notifications built in
     * onStartCommand.
     */
    private static final String CHANNEL_ID = "PlayerServiceChannel";
    private static final String LOG_TAG = "PlayerService";
    /**
     * Fallback when preferences hold no "orbId"; playAudio skips scanOrb while the stored id still
     * equals this value, though it is still sent as the "_ouid" header.
     */
    private static final String DEFAULT_ORB_ID = "YOUR_ORB_ID";
    /**
     * Retry waits in milliseconds handed out in order by getDelay: 500, 5000, 30000, then 60000
     * for the fourth and every later retry, because getDelay keeps returning the last entry once
     * delayIndex passes the end.
     */
    private static final List<Integer> DELAYS = new ArrayList<Integer>() { {
            add(500);
        add(5000);
        add(30000);
        add(60000);
    }};
    /**
     * Volume steps for an alarm start. The ramp thread in playAudio applies one entry, then sleeps
     * 10 seconds, so 1.0 is applied after eleven sleeps, about 110 seconds after the 0.05 step,
     * unless a newer op or a setVolume error ends it first.
     */
    private static final List<Float> ALARM_VOLUMES = new ArrayList<Float>() { {
        add(0.05f);
        add(0.1f);
        add(0.15f);
        add(0.2f);
        add(0.3f);
        add(0.4f);
        add(0.5f);
        add(0.6f);
        add(0.7f);
        add(0.8f);
        add(0.9f);
        add(1.0f);
    }};

    /**
     * Acquired in playAudio without a timeout and released only in stopMedia; the Wi-Fi lock below
     * follows the same rule.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Built lazily by playAudio and set back to null by stopMedia and onDestroy; while it is
     * non-null a "play" command without restartExisting returns early.
     */
    private ExoPlayer exoPlayer;
    /**
     * Created together with exoPlayer and released in stopMedia; the focus listener toggles its
     * active state on focus loss and gain.
     */
    private MediaSession mediaSession;
    /**
     * Kept so that a later playAudio on an existing player updates station id and title instead of
     * adding a second listener.
     */
    private PlayerListener playerListener;
    /**
     * Inputs of the latest onStartCommand, replayed by playAudioOnEndEvent; the Handler is made on
     * the main thread there, so work posted to it runs on the main looper.
     */
    private Handler lastHandler;
    private String lastMediaUrl;
    private Integer lastServiceStationId;
    private String lastTitle;
    /**
     * Cancellation token: every command replaces it with a new UUID string, and each pending step
     * of playAudio compares its own op with it before acting.
     */
    private String lastOp;
    /**
     * Volume restored on focus gain. On focus loss it becomes stream volume over maximum, e.g. 6
     * of 15 gives 0.4; a muted stream leaves the old value, so zero is never stored.
     */
    private Float mediaPlayerVolume = 1.0f;
    /**
     * Request built on API 26 and later, kept so releaseAudioFocus abandons the same object that
     * was requested.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Only the most recently created focus listener acts; older listeners that are still
     * registered return early because they no longer match this field.
     */
    private AudioManager.OnAudioFocusChangeListener activeAfChangeListener;
    /**
     * Time in milliseconds of the last stop or close; playAudio skips the error report for
     * failures within 2 seconds of it, and it stays 0 until the first stop.
     */
    private Long stopTs = 0L;


    // delays handling
    private Integer delayIndex = 0;

    // audio focus
    private Object focusLock = new Object();
    /**
     * Written under focusLock by requestAudioFocus. onStartCommand continues a play only when one
     * of the two is set, and playAudio mutes the player while playbackNowAuthorized is false,
     * which covers the delayed case.
     */
    private boolean playbackDelayed = false;
    private boolean playbackNowAuthorized = false;
    /**
     * Set by each notification thread and fired by the media session's skip callbacks; until the
     * first such thread has run it is null and skips do nothing.
     */
    private Intent shuffleIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info(LOG_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger.info(LOG_TAG, "onStartCommand");

        // Replaced for every action, stop and close included, so any playAudio still running or
        // waiting to retry for an earlier command sees a mismatch and stops.
        String op = lastOp = UUID.randomUUID().toString();

        final String action = intent.getStringExtra("action");
        String title = intent.getStringExtra("title");
        String imageUrl = intent.getStringExtra("imageUrl");
        String mediaUrl = intent.getStringExtra("mediaUrl");
        // A missing id becomes -1, which is still forwarded in the stop and play Intents and in
        // server reports.
        Integer serviceStationId = intent.getIntExtra("serviceStationId", -1);
        String serviceStationIdSource = intent.getStringExtra("serviceStationIdSource");

        // Set to true by the notification's play button so that a play rebuilds playback even
        // while a player object exists.
        boolean restartExisting = intent.getBooleanExtra("restartExisting", false);

        // special play for alarm
        boolean alarm = intent.getBooleanExtra("alarm", false);

        Logger.info(LOG_TAG, "onStartCommand, action=" + action);

        lastMediaUrl = mediaUrl;
        lastServiceStationId = serviceStationId;
        lastTitle = title;
        // new Handler() binds to the calling thread's looper; onStartCommand runs on the main
        // thread, so work posted here later runs there too.
        lastHandler = new Handler();

        SharedPreferences pref = this.getApplicationContext().
                getSharedPreferences("rhpreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Every command, whatever its action, is reported with status 204 and its source extra
        // before anything else happens.
        notifyServerAboutError(serviceStationId, 204,
                "PlayerService, action=" + action, pref, serviceStationIdSource);

        // Only the previous station id is used below: -1 hides the shuffle button, and any other
        // value is handed to ShuffleService.
        Integer oldServiceStationId = pref.getInt("playerPreviousStationId", -1);
        String oldServiceStationTitle = pref.getString("playerPreviousStationTitle", null);
        String oldServiceStationImageUrl = pref.getString("playerPreviousStationImageUrl", null);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent stopIntent = new Intent(this, PlayerService.class);
        stopIntent.putExtra("action", "stop");
        stopIntent.putExtra("title", title);
        stopIntent.putExtra("imageUrl", imageUrl);
        stopIntent.putExtra("mediaUrl", mediaUrl);
        stopIntent.putExtra("serviceStationId", serviceStationId);
        stopIntent.putExtra("serviceStationIdSource", "2");

        // PendingIntent matching ignores extras, so this one is equal to any request-code-0
        // service PendingIntent for this class, and cancelling it clears an alarm registered that
        // way.
        PendingIntent alarmStopIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE);

        // An action other than these three skips straight to the notification code without
        // touching playback state.
        switch (action) {
            case "play":
                // A plain play while a player exists is ignored, leaving current playback
                // untouched.
                if (!restartExisting && exoPlayer != null) {
                    return START_NOT_STICKY;
                }
                // Focus is requested before anything is written; when it is neither granted nor
                // delayed the command ends with no notification and no playback.
                requestAudioFocus(new Handler());
                if (!playbackDelayed && !playbackNowAuthorized) {
                    return START_NOT_STICKY;
                }

                // commit() writes synchronously, so "playerPlaying" is stored before playback is
                // started.
                editor.putBoolean("playerPlaying", true);
                editor.commit();
                break;
            case "stop":
                // An optional "upload" extra is reported to the server with status 203.
                String uploadHint = intent.getStringExtra("upload");
                if (uploadHint != null) {
                    notifyServerAboutError(serviceStationId, 203,
                            "uploadHint=" + uploadHint, pref);
                }

                editor.putBoolean("playerPlaying", false);
                editor.remove("playerSnooze");
                editor.commit();
                // Cancels a pending timed stop so it cannot fire after this manual one.
                alarmManager.cancel(alarmStopIntent);
                stopTs = System.currentTimeMillis();
                stopMedia(true);

                // refresh active regular player
                refreshActivityIfShown();
                break;
            case "close":
                // Unlike stop, close also cancels the notification and stops the service, and it
                // returns before the notification code, so no new foreground notification is
                // posted.
                editor.putBoolean("playerPlaying", false);
                editor.remove("playerSnooze");
                editor.commit();
                alarmManager.cancel(alarmStopIntent);
                NotificationManagerCompat.from(getBaseContext()).cancel(Consts.NOTIFICATION_ID_PLAYER);
                stopTs = System.currentTimeMillis();
                stopMedia(true);
                this.stopSelf();
                return START_NOT_STICKY;
        }

        // Reached by play and stop; a stop also posts a foreground notification with stopped
        // status, so the service stays in the foreground until close.
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent that reopens
        // MainActivity, refreshed on each command.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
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

        // Posted at once so startForeground is called without waiting for the image; the richer
        // notification follows from the worker thread.
        Notification notification = builder.build();
        // Assigning with = replaces every flag the builder set with FLAG_ONGOING_EVENT alone.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // API 29 and later take the media playback service type; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(Consts.NOTIFICATION_ID_PLAYER,
                    notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
        else {
            startForeground(Consts.NOTIFICATION_ID_PLAYER, notification);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // load image
                Holder<Bitmap> bitmapHolder = new Holder<>(null);
                // Counted down only when a bitmap arrives; on failure or a slow load await returns
                // after 3 seconds and the large icon stays null.
                CountDownLatch countDownLatch = new CountDownLatch(1);

                Logger.info(LOG_TAG, "start loading image");
                Glide.with(PlayerService.this).
                        asBitmap().
                        load(imageUrl).
                        into(
                                new SimpleTarget<Bitmap>() {

                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        bitmapHolder.setValue(resource);
                                        countDownLatch.countDown();
                                    }
                                });
                try {
                    // The boolean result is ignored, so a timeout just goes on with whatever the
                    // holder contains.
                    countDownLatch.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Logger.error(PlayerService.this, LOG_TAG, e.getMessage(), e);
                }
                Logger.info(LOG_TAG, "stop loading image");

                Intent notificationIntent = new Intent(PlayerService.this, MainActivity.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

                PendingIntent pendingIntent = PendingIntent.getActivity(PlayerService.this,
                        0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Intent stopIntent = new Intent(PlayerService.this, PlayerService.class);
                stopIntent.putExtra("action", "stop");
                stopIntent.putExtra("title", title);
                stopIntent.putExtra("imageUrl", imageUrl);
                stopIntent.putExtra("mediaUrl", mediaUrl);
                stopIntent.putExtra("serviceStationId", serviceStationId);
                stopIntent.putExtra("serviceStationIdSource", "3");

                // Request codes 100 to 103 keep the four PendingIntents apart, since extras alone
                // do not distinguish them; FLAG_UPDATE_CURRENT refreshes their extras on each
                // command.
                PendingIntent stopPendingIntent = PendingIntent.getService(PlayerService.this, 100,
                        stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Intent playIntent = new Intent(PlayerService.this, PlayerService.class);
                playIntent.putExtra("action", "play");
                playIntent.putExtra("title", title);
                playIntent.putExtra("imageUrl", imageUrl);
                playIntent.putExtra("mediaUrl", mediaUrl);
                playIntent.putExtra("serviceStationId", serviceStationId);
                playIntent.putExtra("serviceStationIdSource", "4");
                // The notification's play button must rebuild playback even if a player object
                // still exists, so it asks for a restart.
                playIntent.putExtra("restartExisting", true);

                PendingIntent playPendingIntent = PendingIntent.getService(PlayerService.this, 101,
                        playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Carries only the action; the other extras read for a close come back as null,
                // and the station id as -1.
                Intent closeIntent = new Intent(PlayerService.this, PlayerService.class);
                closeIntent.putExtra("action", "close");

                PendingIntent closePendingIntent = PendingIntent.getService(PlayerService.this, 102,
                        closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Sends the previous station id, -1 when none was stored, with source "5".
                Intent shuffleIntent = new Intent(PlayerService.this, ShuffleService.class);
                shuffleIntent.putExtra("serviceStationId", oldServiceStationId);
                shuffleIntent.putExtra("serviceStationIdSource", "5");

                PendingIntent shufflePendingIntent = PendingIntent.getService(PlayerService.this, 103,
                        shuffleIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Published so that the media session's skip callbacks reuse the Intent from the
                // latest build.
                PlayerService.this.shuffleIntent = shuffleIntent;

                Logger.info(LOG_TAG, "startForeground 1");

                RemoteViews remoteViewsSmall = new RemoteViews(getPackageName(),
                        R.layout.notification_player_small);
                remoteViewsSmall.setTextViewText(R.id.text_title, title);
                // For play the stop icon is shown and the play icon hidden, for stop the reverse;
                // any other action hides both.
                remoteViewsSmall.setTextViewText(R.id.text_status,
                        action.equals("play") ? getResources().getString(R.string.notification_playing) :
                                getResources().getString(R.string.notification_stopped));
                remoteViewsSmall.setViewVisibility(R.id.img_media_stop,
                        !action.equals("play") ? View.GONE : View.VISIBLE);
                remoteViewsSmall.setViewVisibility(R.id.img_media_play,
                        !action.equals("stop") ? View.GONE : View.VISIBLE);
                // While playing, the media button sends stop; otherwise it sends a play with
                // restartExisting set.
                remoteViewsSmall.setOnClickPendingIntent(R.id.cont_media,
                        action.equals("play") ? stopPendingIntent : playPendingIntent);
                remoteViewsSmall.setOnClickPendingIntent(R.id.cont_close, closePendingIntent);

                RemoteViews remoteViewsBig = new RemoteViews(getPackageName(),
                        R.layout.notification_player_big);
                remoteViewsBig.setTextViewText(R.id.text_title, title);
                remoteViewsBig.setTextViewText(R.id.text_status,
                        action.equals("play") ? getResources().getString(R.string.notification_playing) :
                                getResources().getString(R.string.notification_stopped));
                remoteViewsBig.setViewVisibility(R.id.img_media_stop,
                        !action.equals("play") ? View.GONE : View.VISIBLE);
                remoteViewsBig.setViewVisibility(R.id.img_media_play,
                        !action.equals("stop") ? View.GONE : View.VISIBLE);
                // The shuffle button exists only in the big layout and is hidden when no previous
                // station id was stored.
                remoteViewsBig.setViewVisibility(R.id.cont_shuffle,
                        oldServiceStationId == -1 ? View.GONE : View.VISIBLE);
                remoteViewsBig.setOnClickPendingIntent(R.id.cont_media,
                        action.equals("play") ? stopPendingIntent : playPendingIntent);
                remoteViewsBig.setOnClickPendingIntent(R.id.cont_close, closePendingIntent);
                remoteViewsBig.setOnClickPendingIntent(R.id.cont_shuffle, shufflePendingIntent);

                // Uses the same notification id as the quick notification, so it replaces it once
                // the image wait is over.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(PlayerService.this, CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText("radio station")
                        .setContentInfo("")
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_launcher_notification)
                        .setLargeIcon(bitmapHolder.getValue())
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .setSilent(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(remoteViewsSmall)
                        .setCustomBigContentView(remoteViewsBig);

                Notification notification = builder.build();
                Logger.info(LOG_TAG, "startForeground 2");
                notification.flags = Notification.FLAG_ONGOING_EVENT;

                // Calling startForeground again with the same id updates the notification that is
                // already shown.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(Consts.NOTIFICATION_ID_PLAYER,
                            notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                }
                else {
                    startForeground(Consts.NOTIFICATION_ID_PLAYER, notification);
                }
            }
        }).start();

        // if play event
        if (action.equals("play")) {
            // Made here on the main thread and handed to playAudio, which posts all player calls
            // to it; playAudio runs on its own thread so the synchronous stream resolution stays
            // off the main thread.
            Handler handler = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    playAudio(mediaUrl, handler, serviceStationId, title, op, alarm);
                }
            }).start();
        }

        return START_NOT_STICKY;
    }

    /**
     * Stops and releases a remaining player and records in preferences that nothing is playing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.info(LOG_TAG, "onDestroy");

        if (exoPlayer != null) {
            try {
                exoPlayer.stop();
                exoPlayer.release();
            } catch (Exception e) {
                Logger.error(PlayerService.this, LOG_TAG, e.getMessage(), e);
            }
            exoPlayer = null;
        }

        SharedPreferences pref = this.getApplicationContext().
                getSharedPreferences("rhpreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("playerPlaying", false);
        editor.commit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info(LOG_TAG, "onBind");
        return null;
    }

    /**
     * High importance lets the ongoing player notification show prominently; below API 26 there
     * are no channels and the builder's priority applies.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            serviceChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManagerCompat manager = NotificationManagerCompat.from(getBaseContext());
            manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Makes a fresh listener the active one, requests focus, and records the result in the two
     * flags that onStartCommand reads right after this returns.
     */
    private void requestAudioFocus(Handler handler) {
        AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                // Listeners from earlier requests may still be registered; only the current one
                // reacts.
                if (this != activeAfChangeListener) {
                    return;
                }
                // Handed to the given Handler so player and session calls run on its thread.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Every loss, transient, duckable or permanent, mutes the player instead
                        // of pausing it, so the stream keeps running and only the volume returns
                        // on gain.
                        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                                || focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                            if (exoPlayer != null) {
                                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                                int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                // Skipped when the stream is muted so a later gain does not
                                // restore silence.
                                if (curVolume > 0) {
                                    mediaPlayerVolume = ((float) curVolume) / maxVolume;
                                }
                                exoPlayer.setVolume(0.0f);
                                mediaSession.setActive(false);
                            }
                        }
                        else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                            // Restores the saved volume, e.g. 0.4, and reactivates the session.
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

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        int res = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes;
            audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            AudioFocusRequest focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(audioAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(afChangeListener, new Handler())
                            .build();
            res = audioManager.requestAudioFocus(focusRequest);
            this.focusRequest = focusRequest;
        }
        else {
            res = audioManager.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        // DELAYED is only possible on O+ because the request accepts delayed gain. Each request
        // sets both flags, so an earlier delayed result does not carry over to a later one.
        synchronized (focusLock) {
            if (res == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                playbackDelayed = false;
                playbackNowAuthorized = false;
            } else if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                playbackDelayed = false;
                playbackNowAuthorized = true;
            } else if (res == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                playbackDelayed = true;
                playbackNowAuthorized = false;
            }
        }
    }

    /**
     * Abandons focus in the form it was requested: the stored request on API 26 and later, the
     * active listener before that.
     */
    private void releaseAudioFocus() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
            else {
                // Used when no request is stored, e.g. a stop arriving before any play; it is
                // built with the same attributes as in requestAudioFocus.
                AudioAttributes audioAttributes;
                audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                final AudioFocusRequest newFocusRequest =
                        new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(audioAttributes)
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener(
                                        new AudioManager.OnAudioFocusChangeListener() {
                                            public void onAudioFocusChange(int focusChange) {
                                            }
                                        }, new Handler())
                                .build();
                audioManager.abandonAudioFocusRequest(newFocusRequest);
            }
        }
        else {
            // Abandons the listener the focus was requested with.
            audioManager.abandonAudioFocus(activeAfChangeListener);
        }
    }

    /**
     * Replays the latest command with the current lastOp, so its token check passes; alarm is
     * false, so a replay plays at full authorized volume without a ramp.
     */
    @Override
    public void playAudioOnEndEvent() {
        playAudio(lastMediaUrl, lastHandler, lastServiceStationId, lastTitle, lastOp, false);
    }

    /**
     * Builds or reuses the player, resolves the stream URL, posts preparation and playback to the
     * handler, then takes wake and Wi-Fi locks and may start an orb scan. On an exception it
     * either schedules a retry under the same op or reports the error and stops.
     */
    private void playAudio(String mediaUrl, Handler handler, Integer serviceStationId, String title,
                           String op, boolean alarm) {

        Logger.info(LOG_TAG, "playAudio()");

        // if it's already stopped
        if (!op.equals(lastOp)) {
            return;
        }

        SharedPreferences pref = this.getApplicationContext().getSharedPreferences("rhpreferences", MODE_PRIVATE);

        String orbId = pref.getString("orbId", DEFAULT_ORB_ID);

        // First use builds the player, its listener and the media session together.
        if (exoPlayer == null) {
            exoPlayer = new ExoPlayer.Builder(this).build();

            playerListener = new PlayerListener(this, pref, serviceStationId, title, this, exoPlayer);
            exoPlayer.addListener(playerListener);

            mediaSession = new MediaSession(this, "StationPlayerMS");
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // Advertises these transport actions and a playing state so media buttons reach the
            // callback set when playback is posted.
            mediaSession.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY |
                    PlaybackState.ACTION_PAUSE |
                    PlaybackState.ACTION_PLAY_PAUSE |
                    PlaybackState.ACTION_SKIP_TO_NEXT |
                    PlaybackState.ACTION_SKIP_TO_PREVIOUS).
                    setState(PlaybackState.STATE_PLAYING, 0L, 1).
                    build());
        }
        else {
            // A reused player keeps its listener, which only receives the new station id and
            // title.
            playerListener.setServiceStationId(serviceStationId);
            playerListener.setTitle(title);
        }

        Logger.info(LOG_TAG, "playAudio() 2");

        try {
            String streamUrl = mediaUrl;
            String cs = "1";
            // Catalogue JSON URLs are resolved to a real stream; any other URL is played as given
            // with "cs" left as "1".
            if (mediaUrl.indexOf("onlineradiobox.com/json") != -1) {
                String str = mediaUrl.substring(mediaUrl.indexOf("json/") + "json/".length());
                // Keeps the first two path segments after "json/", e.g. ".../json/aa/bb/cc" gives
                // "aa/bb", then "aa.bb|0". With fewer than two slashes substring throws, and the
                // exception is handled below as a non-retry failure.
                cs = str.substring(0, str.indexOf("/", (str.indexOf("/") + 1))).replace("/", ".") + "|0";
                streamUrl = OrbUtils.getStream(this, orbId, mediaUrl, cs);
                // Only a resolved URL that differs from the input and no longer points at the
                // catalogue host is uploaded through sendStationUrl.
                if (!mediaUrl.equals(streamUrl) && streamUrl.indexOf("onlineradiobox") == -1) {
                    sendStationUrl(pref, serviceStationId, streamUrl);
                }
            }

            Logger.info(LOG_TAG, "audioUrl=" + mediaUrl);
            Logger.info(LOG_TAG, "audioUrl2=" + streamUrl);
            Logger.info(LOG_TAG, "cs=" + cs);
            Logger.info(LOG_TAG, "orbId=" + orbId);

            final String csFinal = cs;
            // Sent as request properties on every HTTP request the player makes for this stream;
            // "cs" carries the value derived above and "_ouid" the stored orb id.
            Map<String, String> headers = new HashMap<String, String>() {
                {
                    put("sfv", "1");
                    put("cs", csFinal);
                    put("ampm", "0");
                    put("vlm", "0.24107142857142858");
                    put("tzLoc", "Europe/London");
                    put("_ouid", orbId);
                }};

            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            dataSourceFactory.setDefaultRequestProperties(headers);

            // DefaultDataSource wraps the HTTP factory so that non-HTTP URIs such as files or
            // content URIs also play.
            DefaultDataSource.Factory dataSourceFactory2 =
                    new DefaultDataSource.Factory(this, dataSourceFactory);

            MediaItem mediaItem = MediaItem.fromUri(streamUrl);
            MediaSource mediaSource;
            // ".m3u8" anywhere in the URL selects HLS; everything else plays as a progressive
            // stream.
            if (streamUrl != null && streamUrl.contains(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory2).createMediaSource(mediaItem);
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory2).createMediaSource(mediaItem);
            }

            // A player built on a thread without a Looper uses the main looper, so posting to this
            // main-thread handler keeps every player call on that thread.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // if it's already stopped
                    if (!op.equals(lastOp) || exoPlayer == null || mediaSession == null) {
                        return;
                    }

                    // Both onPlay and onPause toggle between play and pause, so either media
                    // button flips the current state.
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

                            // Both skip directions start ShuffleService with the Intent from the
                            // latest notification build.
                            if (shuffleIntent != null) {
                                startService(shuffleIntent);
                            }
                        }

                        @Override
                        public void onSkipToPrevious() {
                            super.onSkipToPrevious();
                            Logger.info(LOG_TAG, "onSkipToPrevious()");

                            if (shuffleIntent != null) {
                                startService(shuffleIntent);
                            }
                        }
                    });
                    exoPlayer.setMediaSource(mediaSource);
                    exoPlayer.prepare();
                    exoPlayer.play();
                    Logger.info(LOG_TAG, "playAudio() 10");

                    if (alarm) {
                        // An alarm starts at 0.1, or silent while focus is only delayed, and a
                        // background thread raises it step by step.
                        exoPlayer.setVolume(playbackNowAuthorized ? 0.1f : 0.0f);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Lets the posted Runnable report a setVolume failure back to this
                                // loop, e.g. after stopMedia has nulled the player, which ends the
                                // ramp.
                                MutableBoolean isError = new MutableBoolean(false);
                                for (Float volume : ALARM_VOLUMES) {
                                    float volume1 = volume;
                                    // if it's already stopped
                                    if (!op.equals(lastOp)) {
                                        break;
                                    }
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Each step reads playbackNowAuthorized again, so a
                                                // player waiting for delayed focus stays at 0.
                                                exoPlayer.setVolume(playbackNowAuthorized ? volume1 : 0.0f);
                                            }
                                            catch (Exception e) {
                                                Log.e(LOG_TAG, "alarm.setVolume", e);
                                                isError.setTrue();
                                            }
                                        }
                                    });
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException e) {
                                        Logger.error(PlayerService.this, LOG_TAG, e.getMessage(), e);
                                    }
                                    if (isError.isTrue()) {
                                        break;
                                    }
                                }
                            }
                        }).start();
                    }
                    else {
                        // Without an alarm the volume goes straight to full when focus was
                        // granted.
                        exoPlayer.setVolume(playbackNowAuthorized ? 1.0f : 0.0f);
                    }
                }
            });

            // if it's already stopped
            if (!op.equals(lastOp) || exoPlayer == null) {
                return;
            }
            Logger.info(LOG_TAG, "playAudio() 29");

            // wake lock
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // Taken without a timeout and held until stopMedia releases it. A lock still held from
            // an earlier start of the same player is kept rather than replaced.
            if (wakeLock == null || !wakeLock.isHeld()) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.rh:alarmwakelocktag");
                wakeLock.acquire();
            }
            Logger.info(LOG_TAG, "playAudio() 30");

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // High-performance Wi-Fi mode keeps the network active while the screen is off; it is
            // taken under the same rule as the wake lock.
            if (wifiLock == null || !wifiLock.isHeld()) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.rh:alarmwifilocktag");
                wifiLock.acquire();
            }
            Logger.info(LOG_TAG, "playAudio() 40");

            // Runs only once an orb id has been stored in preferences.
            if (!DEFAULT_ORB_ID.equals(orbId)) {
                scanOrb(pref, handler);
            }
        }
        catch (Exception e) {
            Logger.error(this, "PlayerService1", e.getMessage(), e);
            // A Toast needs a Looper thread, so it is posted to the main looper from this worker.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.toast_station_is_unavailable) + " (" + title + ")",
                            Toast.LENGTH_SHORT).show();
                }
            });
            // Only this error message triggers a retry. stopMedia(false) keeps the preferences and
            // audio focus, and the same op is reused, so a newer command still stops the retry.
            // The retry runs on its own thread after the next getDelay wait, so repeated failures
            // neither hammer the station nor deepen the stack.
            if (e.getMessage() != null && e.getMessage().contains("status=0x64")) {
                // repeat attempt
                stopMedia(false);
                // The first failure waits 500 ms, the second 5000, the third 30000 and every later
                // one 60000; delayIndex is never reset, so the count runs on for the life of the
                // service.
                Integer delay = getDelay();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException ie) {
                            Logger.error(PlayerService.this, LOG_TAG, ie.getMessage(), ie);
                        }
                        playAudio(mediaUrl, handler, serviceStationId, title, op, alarm);
                    }
                }).start();
            }
            else {
                // if player playing and not delayed on close
                if (System.currentTimeMillis() - stopTs > 2000) {
                    // Reported with status 5 and the exception message; stopTs is 0 until a first
                    // stop, so failures before any stop are always reported.
                    notifyServerAboutError(serviceStationId, 5, e.getMessage(), pref);
                }
                // A full stop clears the preferences and releases focus, so playback starts again
                // only on a new command.
                stopMedia(true);
            }
        }
    }

    /**
     * Tears down in a fixed order: preferences and focus when savePrefVars is true, then session,
     * player, wake lock and Wi-Fi lock. Each release sits in its own try, so a missing object only
     * logs and the steps after it still run.
     */
    private void stopMedia(boolean savePrefVars) {
        Logger.info(LOG_TAG + "1", "stopMedia()");
        if (savePrefVars) {
            SharedPreferences pref = this.getApplicationContext().getSharedPreferences("rhpreferences",
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("playerPlaying", false);
            editor.remove("playerSnooze");
            editor.commit();

            releaseAudioFocus();
        }

        try {
            mediaSession.release();
        }
        catch (Exception e) {
            Logger.error(PlayerService.this, LOG_TAG + "2", e.getMessage(), e);
        }

        try {
            exoPlayer.stop();
            exoPlayer.release();
        }
        catch (Exception e) {
            Logger.error(PlayerService.this, LOG_TAG + "2", e.getMessage(), e);
        }
        // With the player nulled, the next playAudio builds a fresh one and posted work still
        // pending returns early.
        exoPlayer = null;

        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Logger.error(PlayerService.this, LOG_TAG, e.getMessage(), e);
        }

        try {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        } catch (Exception e) {
            Logger.error(PlayerService.this, LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Hands out DELAYS in order: index 0 gives 500 and becomes 1, and so on. From index 4 on,
     * every call returns 60000 and still raises the index by one.
     */
    private Integer getDelay() {
        if (delayIndex < DELAYS.size()) {
            return DELAYS.get(delayIndex++);
        }
        ++delayIndex;
        return DELAYS.get(DELAYS.size() - 1);
    }

    /**
     * Interface form: the same report without a source parameter.
     */
    @Override
    public void notifyServerAboutError(final Integer serviceStationId, final Integer status, final String details, final SharedPreferences pref) {
        notifyServerAboutError(serviceStationId, status, details, pref, null);
    }

    /**
     * Sends the report from a new thread, which hands the GET request to OkHttpHandler on the
     * AsyncTask thread pool; nothing waits for it, and no update callback is passed.
     */
    public void notifyServerAboutError(final Integer serviceStationId, final Integer status, final String details, final SharedPreferences pref,
                                       final String source) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String detailsParam = "";
                try {
                    // details may hold an exception message, so it is URL-encoded as UTF-8 and
                    // left out when null; source is appended without encoding.
                    if (details != null) {
                        detailsParam = "&details=" + URLEncoder.encode(details, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String sourceParam = "";
                if (source != null) {
                    sourceParam = "&source=" + source;
                }
                OkHttpHandler<Value> okHttpHandler = new OkHttpHandler<Value>(
                        PlayerService.this, pref,
                        null,
                        new TypeReference<Value>() {
                        },
                        Value.class);
                okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        OkHttpParams.builder().
                                method(Method.GET).
                                url("https://api.station-player.example/v1/user/stationUsage?stationId=" + serviceStationId +
                                        "&status=" + status + detailsParam + sourceParam).isAuth(true).build());
            }
        }).start();
    }

    /**
     * Implicit broadcast with action "regularPlayerRefreshUI"; any receiver registered for that
     * action can reload its player state.
     */
    private void refreshActivityIfShown() {
        Intent intent = new Intent("regularPlayerRefreshUI");
        sendBroadcast(intent);
    }

    /**
     * POSTs the resolved stream URL for the station on the AsyncTask thread pool;
     * UpdateUploadAudioUrl only logs the reply.
     */
    private void sendStationUrl(SharedPreferences pref, Integer serviceStationId, String mediaUrl) {
        OkHttpHandler<Value> okHttpHandler = new OkHttpHandler<Value>(
                PlayerService.this, pref,
                new PlayerService.UpdateUploadAudioUrl(),
                new TypeReference<Value>() {},
                Value.class);

        AudioUrl audioUrl = AudioUrl.builder().url(mediaUrl).build();
        okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                OkHttpParams.builder().
                        method(Method.POST).url("https://api.station-player.example/v1/catalog/station/" + serviceStationId + "/audiourl").
                        postBody(audioUrl).isAuth(true).
                        build());
    }

    /**
     * Allows one request per 18 hours: 3600*1000*18 = 64,800,000 ms, which fits in an int. The
     * timestamp is stored before the request is sent, so a failed request still waits the full
     * period.
     */
    private void scanOrb(SharedPreferences pref, Handler handler) {
        Long lastOrbRequest = pref.getLong("lastOrbRequest", 0L);
        if (System.currentTimeMillis() - lastOrbRequest > 3600*1000*18) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("lastOrbRequest", System.currentTimeMillis());
            editor.commit();

            OkHttpHandler<NotScannedOrb> okHttpHandler = new OkHttpHandler(
                    PlayerService.this, pref,
                    new UpdateScanOrb(this, handler),
                    new TypeReference<NotScannedOrb>() {},
                    NotScannedOrb.class);
            okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    OkHttpParams.builder().
                            method(Method.GET).url("https://api.station-player.example/v1/catalog/station/orb").
                            isAuth(true).
                            build());
        }
    }

    /**
     * Receives the station returned by the orb request, resolves its stream the same way playAudio
     * does, and uploads the result; it is static and reaches the service only through its field.
     */
    private static class UpdateScanOrb implements UpdateUI<NotScannedOrb> {

        private PlayerService service;
        private Handler handler;

        public UpdateScanOrb(PlayerService service, Handler handler) {
            this.service = service;
            this.handler = handler;
        }

        @Override
        public void update(NotScannedOrb notScannedOrb) {
            if (service == null) {
                return;
            }
            Logger.info(LOG_TAG, "UpdateScanOrb.notScannedOrb=" + SerializationUtils.serializeSafe(service, notScannedOrb));

            final SharedPreferences pref = service.getApplicationContext().getSharedPreferences("rhpreferences", MODE_PRIVATE);
            final String orbId = pref.getString("orbId", DEFAULT_ORB_ID);
            final String audioUrl = notScannedOrb.getMediaUrl();

            // Non-catalogue URLs need no resolution and are left alone.
            if (audioUrl.indexOf("onlineradiobox.com/json") != -1) {

                String str = audioUrl.substring(audioUrl.indexOf("json/") + "json/".length());
                // Same derivation as in playAudio, e.g. "json/aa/bb/cc" gives "aa.bb|0".
                final String cs = str.substring(0, str.indexOf("/", (str.indexOf("/") + 1))).replace("/", ".") + "|0";
                // Stream resolution runs on its own thread so that update does not block its
                // caller.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String mediaUrl = OrbUtils.getStream(service, orbId, audioUrl, cs);
                        if (!audioUrl.equals(mediaUrl) && mediaUrl.indexOf("onlineradiobox") == -1) {
                            service.sendStationUrl(pref, notScannedOrb.getStationId(), mediaUrl);
                        }
                    }
                }).start();
            }
        }

        @Override
        public Context getApplicationContext() {
            return service.getApplicationContext();
        }

        @Override
        public Handler getHandler() {
            // The main-thread handler that playAudio passed on to scanOrb.
            return handler;
        }
    }

    /**
     * Only logs the value returned for an uploaded URL, and supplies neither a context nor a
     * handler.
     */
    private static class UpdateUploadAudioUrl implements UpdateUI<Value> {
        @Override
        public void update(Value ok) {
            Logger.info(LOG_TAG, "update(" + ok.getValue() + ")");
        }

        @Override
        public Context getApplicationContext() {
            return null;
        }

        @Override
        public Handler getHandler() {
            return null;
        }
    }
}
