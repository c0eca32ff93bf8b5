/*
 * Dispatches incoming push messages on their "type" data field; a message without a type counts as
 * an alarm, and unknown types are ignored. An alarm push acts only when AlarmUtils reports that an
 * alarm is near. It then holds wake and Wi-Fi locks while it reschedules alarms, moves the current
 * station into the previous-station keys, starts PlayerService in the foreground and sends UI
 * broadcasts. The locks are released in a finally block. The speaker messages update candidate and
 * page keys in the same "rhpreferences" store. Two of them block for up to a minute on a
 * CountDownLatch handed to DiarizationEnd or ModelTrainingEnd before showing a notification.
 */
package com.rh.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rh.service.push.DiarizationEnd;
import com.rh.service.push.ModelTrainingEnd;
import com.rh.utils.AlarmUtils;
import com.rh.utils.CompatibilityUtils;
import com.rh.utils.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PushNotificationService extends FirebaseMessagingService {
    private static final String LOG_TAG = "PushNotificationService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Logger.info(LOG_TAG, "onMessageReceived(), START");

        String type = remoteMessage.getData().get("type");

        // The default keeps the switch below off a null string, which would throw, and sends
        // typeless messages down the alarm path.
        if (type == null) {
            type = "alarm";
        }

        // No default branch: a type matching none of the four cases does nothing.
        switch (type) {
            case "alarm":
                handleAlarmNotification(remoteMessage);

              break;
            case "speakeraiTrainingEnd":
                handleSpeakeraiTrainingEndNotification(remoteMessage);

                break;
            case "speakeraiDiarizationEnd":
                handleSpeakeraiDiarizationEndNotification(remoteMessage);

                break;
            case "speakeraiDiarizationFailed":
                handleSpeakeraiDiarizationFailedNotification(remoteMessage);

                break;
        }
    }

    public void handleAlarmNotification(RemoteMessage remoteMessage) {
        // A missing or non-numeric stationId throws NumberFormatException here, before the try
        // block, so this method does not catch it.
        Integer stationId = Integer.valueOf(remoteMessage.getData().get("stationId"));
        String stationTitle = remoteMessage.getData().get("stationTitle");
        String stationImageUrl = remoteMessage.getData().get("stationImageUrl");
        String stationMediaUrl = remoteMessage.getData().get("stationMediaUrl");

        Logger.info(LOG_TAG, "onMessageReceived(), alarm stationId=" + stationId);
        Logger.info(LOG_TAG, "onMessageReceived(), alarm priority=" + remoteMessage.getPriority() + ", originalPriority=" + remoteMessage.getOriginalPriority());

        // Only handle the push when an alarm is near
        boolean isAlarmNear = AlarmUtils.isAlarmNear(this, null, null);
        Log.i("AlarmUtils", ("handleAlarmNotification [isAlarmNear:" + isAlarmNear + "]"));
        if (isAlarmNear == false) {
            return;
        }

        // Declared outside the try so the finally block can release whichever lock was acquired;
        // if creating the Wi-Fi lock fails, the wake lock is still released.
        PowerManager.WakeLock wakeLock = null;
        WifiManager.WifiLock wifiLock = null;
        try {
            // Wakelock
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Uses the same lock tags as AlarmService, keeping the device and Wi-Fi awake until
            // PlayerService, which takes its own locks, has been started. Both are released below.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.rh:alarmwakelocktag");
            wakeLock.acquire();

            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"com.rh:alarmwifilocktag");
            wifiLock.acquire();

            // Update alarm broadcast receivers
            AlarmUtils.scheduleNextAlarm(this,null, null);

            SharedPreferences preferences = this.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Same rotation as in AlarmService. Example: with nothing played yet the stored id is
            // -1, so for incoming station 7 the previous id becomes -1 with null title and image.
            final Integer currentStationId = preferences.getInt("playerStationId", -1);
            final String currentStationTitle = preferences.getString("playerStationTitle", null);
            final String currentStationImageUrl = preferences.getString("playerStationImageUrl", null);

            if (currentStationId.equals(stationId) == false) { // new station
                // Move current to previous to enable play Next
                editor.putInt("playerPreviousStationId", currentStationId);
                editor.putString("playerPreviousStationTitle", currentStationTitle);
                editor.putString("playerPreviousStationImageUrl", currentStationImageUrl);
            }

            // The values come straight from the message data, so the title and image are null when
            // those keys are absent.
            editor.putInt("playerStationId", stationId);
            editor.putString("playerStationTitle", stationTitle);
            editor.putString("playerStationImageUrl", stationImageUrl);

            // set same radio as playing
            editor.remove("uiStationId");
            editor.remove("uiStationTitle");
            editor.remove("uiStationImageUrl");

            // Committed synchronously before PlayerService is started.
            editor.commit();

            // Start service for play selected station
            Intent intent = new Intent(this, PlayerService.class);
            intent.putExtra("action", "play");
            intent.putExtra("title", stationTitle);
            intent.putExtra("imageUrl", stationImageUrl);
            intent.putExtra("mediaUrl", stationMediaUrl);
            intent.putExtra("serviceStationId", stationId);
            intent.putExtra("serviceStationIdSource", "6"); // value for alarm push notification
            intent.putExtra("restartExisting", true);
            intent.putExtra("alarm", true);
            // Started through the foreground-service helper, while AlarmService uses
            // CompatibilityUtils.startService.
            CompatibilityUtils.startForegroundService(this, intent);
            Logger.info(LOG_TAG, "onMessageReceived(), " + "serviceStationId=" + stationId + ", title=" + stationTitle);

            // Update UI
            Intent showPlayerIntent = new Intent("showPlayerBroadcast");
            LocalBroadcastManager.getInstance(this).sendBroadcast(showPlayerIntent);

            // Refresh alarms
            Intent refreshAlarmsIntent = new Intent("refreshAlarmsBroadcast");
            LocalBroadcastManager.getInstance(this).sendBroadcast(refreshAlarmsIntent);

        } catch (Exception ex) {
            // Any failure after the checks is only logged; the finally block still runs.
            Logger.error(this, LOG_TAG, ex.getMessage(), ex);
        } finally {
            // Runs on success and on failure, so the locks last only as long as this method.
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    public void handleSpeakeraiDiarizationEndNotification(RemoteMessage remoteMessage) {
        // Same parsing rule as stationId: bad input throws outside the try block.
        Integer speakerId = Integer.valueOf(remoteMessage.getData().get("speakerId"));

        Logger.info(LOG_TAG, "onMessageReceived(), speakeraiDiarizationEnd speakerId=" + speakerId);
        Logger.info(LOG_TAG, "onMessageReceived(), priority=" + remoteMessage.getPriority() + ", originalPriority=" + remoteMessage.getOriginalPriority());

        try {
            final SharedPreferences preferences = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Clear old candidates data
            Set<String> candidates = preferences.getStringSet("speakeraiDiarizationCandidates", new HashSet<String>());

            // For a stored audio id such as "a1", removes the Url, Duration and Listened keys
            // ending in "a1". The inner catch lets the loop go on to the next id if one removal
            // fails.
            for (String audioId : candidates) {
                try {
                    editor.remove("speakeraiDiarizationCandidateUrl" + audioId);
                    editor.remove("speakeraiDiarizationCandidateDuration" + audioId);
                    editor.remove("speakeraiDiarizationCandidateListened" + audioId);
                } catch (Exception ex) {
                }
            }

            // Removing the count key makes it read -1 until candidate infos are loaded again; the
            // check after the latch relies on this.
            editor.putInt("speakeraiDiarizationCandidatesSpeakerId", speakerId);
            editor.remove("speakeraiDiarizationCandidates");
            editor.remove("speakeraiDiarizationCandidatesCount");

            // Committed before the loader starts, so the loader sees the cleared state.
            editor.commit();

            Logger.info(LOG_TAG, "onMessageReceived(), speakeraiDiarizationEnd step 1");

            // 1. load candidates infos, waiting up to one minute
            final CountDownLatch latch = new CountDownLatch(1);
            DiarizationEnd.loadCandidatesInfos(this, speakerId, latch);
            // await returns when the latch is counted down or after one minute. Its result is not
            // checked, so the steps below run in both cases while this thread stays blocked.
            latch.await(1, TimeUnit.MINUTES);

            // A count other than -1 means one was stored after the clearing above, so the initial
            // page becomes trainCandidates; otherwise the page is left as it was. The same editor
            // is reused after its earlier commit.
            if (preferences.getInt("speakeraiDiarizationCandidatesCount", -1) != -1) { // candidates info loaded
                editor.putString("initPageSpeakerai", "trainCandidates");
                editor.commit();
            }

            Logger.info(LOG_TAG, "onMessageReceived(), speakeraiDiarizationEnd step 2");

            // 2. show diarization notification
            DiarizationEnd.showDiarizationNotification(this, speakerId);

            Logger.info(LOG_TAG, "onMessageReceived(), speakeraiDiarizationEnd step 3");

            // update ui
            Intent intent = new Intent("diarizationEnd");
            intent.putExtra("speakerId", speakerId);
            // Sent through LocalBroadcastManager, so only receivers inside this app get the
            // speaker id.
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        } catch (Exception ex) {
            Logger.error(this, LOG_TAG, ex.getMessage(), ex);
        }
    }

    public void handleSpeakeraiDiarizationFailedNotification(RemoteMessage remoteMessage) {
        Integer speakerId = Integer.valueOf(remoteMessage.getData().get("speakerId"));

        Logger.info(LOG_TAG, "onMessageReceived(), speakeraiDiarizationFailed speakerId=" + speakerId);
        Logger.info(LOG_TAG, "onMessageReceived(), priority=" + remoteMessage.getPriority() + ", originalPriority=" + remoteMessage.getOriginalPriority());

        try {
            final SharedPreferences preferences = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Only the failure path removes the start speaker id.
            editor.remove("speakeraiDiarizationStartSpeakerId");

            // Clear old candidates data
            Set<String> candidates = preferences.getStringSet("speakeraiDiarizationCandidates", new HashSet<String>());

            for (String audioId : candidates) {
                try {
                    editor.remove("speakeraiDiarizationCandidateUrl" + audioId);
                    editor.remove("speakeraiDiarizationCandidateDuration" + audioId);
                    editor.remove("speakeraiDiarizationCandidateListened" + audioId);
                } catch (Exception ex) {
                }
            }

            // Unlike the end path, which writes the speaker id, this removes it, so no candidates
            // state is left for any speaker.
            editor.remove("speakeraiDiarizationCandidatesSpeakerId");
            editor.remove("speakeraiDiarizationCandidates");
            editor.remove("speakeraiDiarizationCandidatesCount");

            // Set every time, so the next open of the speaker pages starts at trainYoutubeInfo.
            editor.putString("initPageSpeakerai", "trainYoutubeInfo");

            editor.commit();

            Logger.info(LOG_TAG, "onMessageReceived(), speakeraiDiarizationFailed step 2");

            // 2. show diarization failed notification
            DiarizationEnd.showDiarizationFailedNotification(this);

            Logger.info(LOG_TAG, "onMessageReceived(), speakeraiDiarizationFailed step 3");

            // update ui
            Intent intent = new Intent("diarizationFailed");
            intent.putExtra("speakerId", speakerId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } catch (Exception ex) {
            Logger.error(this, LOG_TAG, ex.getMessage(), ex);
        }
    }

    public void handleSpeakeraiTrainingEndNotification(RemoteMessage remoteMessage) {
        Integer speakerId = Integer.valueOf(remoteMessage.getData().get("speakerId"));

        Logger.info(LOG_TAG, "onMessageReceived(), speakeraiTrainingEnd speakerId=" + speakerId);
        Logger.info(LOG_TAG, "onMessageReceived(), priority=" + remoteMessage.getPriority() + ", originalPriority=" + remoteMessage.getOriginalPriority());

        try {
            final SharedPreferences preferences = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();

            // 1. load models, waiting up to one minute
            Logger.info(LOG_TAG, "onMessageReceived(), speakeraiTrainingEnd step 1");

            final CountDownLatch latch = new CountDownLatch(1);
            ModelTrainingEnd.loadModels(this, speakerId, latch);
            // Same latch pattern: the notification below is shown whether the models loaded within
            // the minute or not.
            latch.await(1, TimeUnit.MINUTES);

            // 2. show training notification
            Logger.info(LOG_TAG, "onMessageReceived(), speakeraiTrainingEnd step 2");
            ModelTrainingEnd.showTrainingNotification(this, speakerId);
        } catch (Exception ex) {
            // InterruptedException from await also ends up here and is only logged.
            Logger.error(this, LOG_TAG, ex.getMessage(), ex);
        }
    }
}
