/*
 * Handles the end of speaker diarization for the push service. loadCandidatesInfos holds a partial
 * wake lock and a high-performance Wi-Fi lock while an authenticated GET for one speaker's
 * candidates runs on the AsyncTask thread pool. The UpdateCandidateList callback then releases
 * both locks, writes the candidates into the rhpreferences file and counts the caller's latch
 * down, so a caller can wait until the data is stored or the attempt has ended. The two show
 * methods post high-priority notifications that open MainActivity, one carrying the speaker id for
 * success and one with no extras for failure.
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
import com.rh.pojo.model.speaker.CandidateInfo;
import com.rh.pojo.model.speaker.CandidatesInfo;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.service.PushNotificationService;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.UIUtils;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

public class DiarizationEnd {

    /**
     * Separate channel ids for success and failure let users mute or tune each kind on its own on
     * Android 8.0 and later.
     */
    private static final String CHANNEL_ID_DIARIZATION = "SpeakerCandidatesChannel";
    private static final String CHANNEL_ID_DIARIZATION_FAILED = "SpeakerCandidatesFailedChannel";
    private static final String LOG_TAG = "DiarizationEnd";

    /**
     * Starts the candidate request and returns at once; the latch is counted down later by the
     * callback, or here if setting up the request throws. Both locks are acquired without a
     * timeout, so they stay held until the callback's preUpdate releases them.
     */
    public static void loadCandidatesInfos(PushNotificationService pushNotificationService, Integer speakerId, CountDownLatch cdl) {
        try {
            PowerManager powerManager = (PowerManager) pushNotificationService.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running with the screen off so the request and the
            // preference write can finish.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.rh:alarmwakelocktag");
            wakeLock.acquire();
            WifiManager wifiManager = (WifiManager) pushNotificationService.getSystemService(Context.WIFI_SERVICE);
            // The high-performance Wi-Fi lock keeps the radio from dropping into a power-saving
            // mode during the download.
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.rh:alarmwifilocktag");
            wifiLock.acquire();
            SharedPreferences sharedPreferences = pushNotificationService.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            // The callback takes over both locks and the latch; the TypeReference and class tell
            // the handler to map the response body into CandidatesInfo.
            OkHttpHandler okHttpHandler = new OkHttpHandler(pushNotificationService, sharedPreferences, new UpdateCandidateList(pushNotificationService, cdl, wakeLock, wifiLock), new TypeReference<CandidatesInfo>() {}, CandidatesInfo.class);
            StringBuilder sb = new StringBuilder();
            // The id is appended as is, so for speakerId 42 the query ends in speakerId=42, and a
            // null id yields speakerId=null.
            sb.append("https://api.castline.example/v1/speaker/diarization/candidates?speakerId=").append(speakerId);
            OkHttpParams okHttpParams = OkHttpParams.builder().method(Method.GET).url(sb.toString()).isAuth(true).build();
            // The shared thread pool lets this request run alongside other AsyncTasks instead of
            // queuing on the default serial executor.
            okHttpHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, okHttpParams);
        } catch (Exception e) {
            // Counting down here keeps a waiting caller from blocking forever when the request
            // never starts.
            Logger.error(pushNotificationService, LOG_TAG, e.getMessage(), e);
            cdl.countDown();
        }
    }

    /**
     * Posts the success notification; tapping it opens MainActivity with the speaker id as an
     * extra. Posting again with the same notification id replaces any earlier diarization
     * notification still shown.
     */
    public static void showDiarizationNotification(PushNotificationService pushNotificationService, Integer speakerId) {
        // CHANNEL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_DIARIZATION, "Speaker Candidates Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(pushNotificationService);
            notificationManagerCompat.createNotificationChannel(notificationChannel);
        }
        // INTENT
        Intent intent = new Intent(pushNotificationService, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP reuses an
        // existing MainActivity by removing the activities stacked above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("speakeraiDiarizationSpeakerId", speakerId);
        // The notification id is the request code, so this PendingIntent is not shared with the
        // other notifications that open MainActivity (extras are ignored when matching), and
        // FLAG_UPDATE_CURRENT puts this speakerId into this notification's intent alone.
        PendingIntent pendingIntent = PendingIntent.getActivity(pushNotificationService, Consts.NOTIFICATION_ID_DIARIZATION, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // NOTIFICATION
        NotificationCompat.Builder builder = new NotificationCompat.Builder(pushNotificationService, CHANNEL_ID_DIARIZATION);
        // PRIORITY_MAX matters only below Android 8.0; from then on the channel's IMPORTANCE_HIGH
        // decides how the notification appears.
        builder.setContentTitle("RadioHub").
                setContentText("Possible speakers are identified in your Youtube video")
                .setContentInfo("")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setChannelId(CHANNEL_ID_DIARIZATION);
        // SHOW
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) pushNotificationService.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Consts.NOTIFICATION_ID_DIARIZATION, notification);
    }

    /**
     * Posts the failure notification on its own channel and notification id, so it neither
     * replaces nor is replaced by a success notification; tapping it just opens MainActivity.
     */
    public static void showDiarizationFailedNotification(PushNotificationService pushNotificationService) {
        // CHANNEL
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_DIARIZATION_FAILED, "Speaker Candidates Failed Channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(pushNotificationService);
            notificationManagerCompat.createNotificationChannel(notificationChannel);
        }
        // INTENT
        Intent intent = new Intent(pushNotificationService, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Its own request code keeps this intent, which carries no extras, from replacing the
        // speakerId of a success notification still on screen.
        PendingIntent pendingIntent = PendingIntent.getActivity(pushNotificationService, Consts.NOTIFICATION_ID_DIARIZATION_FAILED, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // NOTIFICATION
        NotificationCompat.Builder builder = new NotificationCompat.Builder(pushNotificationService, CHANNEL_ID_DIARIZATION_FAILED);
        builder.setContentTitle("RadioHub").
                setContentText("Speakers identification is FAILED. Try later")
                .setContentInfo("")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher_notification)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setChannelId(CHANNEL_ID_DIARIZATION_FAILED);
        // SHOW
        Notification notification = builder.build();
        NotificationManager notificationManager = (NotificationManager) pushNotificationService.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Consts.NOTIFICATION_ID_DIARIZATION_FAILED, notification);
    }

    /**
     * Response callback for the candidate request. It must count cdl down exactly once on every
     * path. The locks taken for the request are released when its response or error arrives.
     */
    private static class UpdateCandidateList implements UpdateUI<CandidatesInfo> {

        private PushNotificationService pushNotificationService;
        private CountDownLatch cdl;
        /**
         * Locks acquired by loadCandidatesInfos; in this class they are released only in
         * preUpdate.
         */
        private PowerManager.WakeLock wakeLock;
        private WifiManager.WifiLock wifiLock;

        public UpdateCandidateList(PushNotificationService pushNotificationService, CountDownLatch cdl, PowerManager.WakeLock wakeLock, WifiManager.WifiLock wifiLock) {
            this.pushNotificationService = pushNotificationService;
            this.cdl = cdl;
            this.wakeLock = wakeLock;
            this.wifiLock = wifiLock;
        }

        @Override
        public void preUpdate(CandidatesInfo response, ApiErrorResponse error) {
            // Frees both locks before handing off to the interface's default handling, so the
            // device can sleep again once the response is in.
            wakeLock.release();
            wifiLock.release();
            UpdateUI.super.preUpdate(response, error);
        }

        /**
         * Saves the candidate list to preferences; the inactive, normal and exception paths each
         * count the latch down once, and the inactive path writes nothing.
         */
        @Override
        public void update(CandidatesInfo candidatesInfo) {
            if (UIUtils.isServiceInactive(pushNotificationService)) {
                cdl.countDown();
                return;
            }
            try {
                Logger.info("DiarizationEnd", "UpdateCandidateList.update(), candidatesInfo=" + SerializationUtils.serializeSafe(pushNotificationService, candidatesInfo));
                SharedPreferences sharedPreferences = this.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("speakeraiDiarizationCandidatesSpeakerId", candidatesInfo.getSpeakerId());
                // Ids go into a set, so duplicates collapse: candidates with ids a, b, a store {a,
                // b}, while the count below still records 3.
                Set<String> candidateIds = candidatesInfo.getCandidates().stream().map(pojo -> pojo.getCandidateId()).collect(Collectors.toSet());
                editor.putStringSet("speakeraiDiarizationCandidates", candidateIds);
                editor.putInt("speakeraiDiarizationCandidatesCount", candidatesInfo.getCandidates().size());
                // Per-candidate keys append the id to a prefix, e.g. id 7 gives
                // speakeraiDiarizationCandidateUrl7; keys of candidates missing from this list are
                // left as they were.
                for (CandidateInfo candidateInfo : candidatesInfo.getCandidates()) {
                    editor.putString("speakeraiDiarizationCandidateUrl" + candidateInfo.getCandidateId(), candidateInfo.getMp3url());
                    editor.putInt("speakeraiDiarizationCandidateDuration" + candidateInfo.getCandidateId(), candidateInfo.getDuration());
                    // Clearing the listened flag makes each returned candidate count as unheard
                    // again, even if the same id was listened to before.
                    editor.remove("speakeraiDiarizationCandidateListened" + candidateInfo.getCandidateId());
                }
                // commit writes synchronously, so the values are stored before the latch releases
                // whoever waits on it.
                editor.commit();
                cdl.countDown();
            } catch (Exception e) {
                // A null response or null candidate list throws before commit, so nothing is
                // saved, but the latch is still counted down.
                Logger.error(pushNotificationService, LOG_TAG, e.getMessage(), e);
                cdl.countDown();
            }
        }

        @Override
        public Context getApplicationContext() {
            // Resolves to the application context whose rhpreferences file the request handler was
            // also given.
            return this.pushNotificationService.getApplicationContext();
        }

        @Override
        public Handler getHandler() {
            return null;
        }
    }
}
