/*
 * Handles the end of speaker model training for the push service. loadModels holds a partial wake
 * lock and a high-performance Wi-Fi lock while an authenticated GET for the speaker models runs on
 * the AsyncTask thread pool. The UpdateSpeakersList callback releases both locks, stores the whole
 * response as one serialized string in the rhpreferences file and counts the caller's latch down.
 * showTrainingNotification posts a high-priority notification that opens MainActivity with the
 * speaker id as an extra.
 */
package com.rh.service.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.MainActivity;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.consts.Consts;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.ApiErrorResponse;
import com.rh.pojo.model.speaker.SpeakersInfo;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.service.PushNotificationService;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.UIUtils;

import java.util.concurrent.CountDownLatch;

public class ModelTrainingEnd {

    /**
     * A channel of its own lets users tune training notices apart from the diarization ones on
     * Android 8.0 and later.
     */
    private static final String CHANNEL_ID_MODEL_TRAIN = "SpeakerTrainingChannel";
    private static final String LOG_TAG = "ModelTrainingEnd";

    /**
     * Starts the models request and returns at once; the callback counts the latch down later, or
     * the catch does if setup throws, and the locks stay held until the callback's preUpdate.
     */
    public static void loadModels(PushNotificationService pushNotificationService, Integer speakerId, CountDownLatch cdl) {
        try {
            PowerManager powerManager = (PowerManager) pushNotificationService.getSystemService(Context.POWER_SERVICE);
            // The tag strings match the diarization locks, but each call creates its own lock
            // object, so releasing one does not free another.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.rh:alarmwakelocktag");
            wakeLock.acquire();
            WifiManager wifiManager = (WifiManager) pushNotificationService.getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.rh:alarmwifilocktag");
            wifiLock.acquire();
            SharedPreferences sharedPreferences = pushNotificationService.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            // The callback owns both locks and the latch from here on; the type arguments tell the
            // handler to map the body into SpeakersInfo.
            OkHttpHandler okHttpHandler = new OkHttpHandler(pushNotificationService, sharedPreferences, new UpdateSpeakersList(pushNotificationService, cdl, wakeLock, wifiLock), new TypeReference<SpeakersInfo>() {}, SpeakersInfo.class);
            OkHttpParams okHttpParams = OkHttpParams.builder().method(Method.GET).url("https://api.castline.example/v1/speaker/models").isAuth(true).build();
            // The shared thread pool lets this run alongside other tasks rather than waiting in
            // the serial queue.
            okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, okHttpParams);
        } catch (Exception e) {
            Logger.error(pushNotificationService, LOG_TAG, e.getMessage(), e);
            // Without this countDown a caller waiting on the latch would block forever when the
            // request could not be started.
            cdl.countDown();
        }
    }

    /**
     * Posts the training-complete notification under a fixed id, so a newer one replaces any still
     * shown; tapping it opens MainActivity carrying the speaker id.
     */
    public static void showTrainingNotification(PushNotificationService pushNotificationService, Integer speakerId) {
        // CHANNEL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8.0, and recreating an existing one leaves the
            // user's settings on it unchanged.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_MODEL_TRAIN, "Speakers Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(pushNotificationService);
            notificationManagerCompat.createNotificationChannel(notificationChannel);
        }
        // INTENT
        Intent intent = new Intent(pushNotificationService, MainActivity.class);
        // NEW_TASK is required when a service starts an activity; CLEAR_TOP brings an existing
        // MainActivity forward by clearing the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("speakeraiTrainingSpeakerId", speakerId);
        // The notification id is the request code, so FLAG_UPDATE_CURRENT swaps in this intent's
        // extras for this notification alone and leaves a diarization speaker id as it is.
        PendingIntent pendingIntent = PendingIntent.getActivity(pushNotificationService, Consts.NOTIFICATION_ID_TRAINING, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // NOTIFICATION
        NotificationCompat.Builder builder = new NotificationCompat.Builder(pushNotificationService, CHANNEL_ID_MODEL_TRAIN);
        // PRIORITY_MAX affects only devices below Android 8.0; later versions take the channel's
        // importance instead.
        builder.setContentTitle("RadioHub").
                setContentText("Your AI Model has been trained")
                .setContentInfo("")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setChannelId(CHANNEL_ID_MODEL_TRAIN);
        // SHOW
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) pushNotificationService.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Consts.NOTIFICATION_ID_TRAINING, notification);
    }

    /**
     * Response callback for the models request. It counts cdl down exactly once on every path.
     * The locks taken for the request are released when its response or error arrives.
     */
    private static class UpdateSpeakersList implements UpdateUI<SpeakersInfo> {

        private PushNotificationService pushNotificationService;
        private CountDownLatch cdl;
        private PowerManager.WakeLock wakeLock;
        private WifiManager.WifiLock wifiLock;

        public UpdateSpeakersList(PushNotificationService pushNotificationService, CountDownLatch cdl, PowerManager.WakeLock wakeLock, WifiManager.WifiLock wifiLock) {
            this.pushNotificationService = pushNotificationService;
            this.cdl = cdl;
            this.wakeLock = wakeLock;
            this.wifiLock = wifiLock;
        }

        @Override
        public void preUpdate(SpeakersInfo response, ApiErrorResponse error) {
            // Frees the locks taken in loadModels before handing off to the interface's default
            // handling.
            wakeLock.release();
            wifiLock.release();
            UpdateUI.super.preUpdate(response, error);
        }

        @Override
        public void update(SpeakersInfo speakersInfo) {
            if (UIUtils.isServiceInactive(pushNotificationService)) {
                cdl.countDown();
                return;
            }
            try {
                Logger.info("PushNotificationService", "UpdateSpeakersList.update(), speakersInfo=" + SerializationUtils.serializeSafe(pushNotificationService, speakersInfo));
                SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The whole SpeakersInfo goes in as one serialized string under a single key,
                // replacing whatever list was stored before rather than keeping one key per
                // speaker.
                editor.putString("speakeraiSpeakers", SerializationUtils.serializeSafe(pushNotificationService, speakersInfo));
                // commit is synchronous, so the string is written before the latch lets a waiting
                // caller read it.
                editor.commit();
                cdl.countDown();
            } catch (Exception e) {
                // A failure in logging, serializing or writing lands here; nothing is committed,
                // yet the latch still counts down.
                Logger.error(pushNotificationService, LOG_TAG, e.getMessage(), e);
                cdl.countDown();
            }
        }

        @Override
        public Context getApplicationContext() {
            // Gives update the application context so it opens the same rhpreferences file the
            // handler received.
            return this.pushNotificationService.getApplicationContext();
        }

        @Override
        public Handler getHandler() {
            return null;
        }
    }
}
