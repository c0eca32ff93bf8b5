/*
 * Plays an alarm's station: on start it takes a partial wake lock and a high-performance Wi-Fi
 * lock, turns off a one-time alarm if an index was given, then gets the station details from the
 * cache or from an authenticated GET request. Both paths end in OnStationDetails. It stores the
 * details, moves the current station into the previous-station keys of the shared "rhpreferences"
 * store, starts PlayerService with play extras, sends local UI broadcasts, reschedules alarms and
 * stops the service. Stopping runs onDestroy, which sets isDestroyed so any later callback does
 * nothing, and releases both locks.
 */
package com.rh.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.backend.UpdateUI;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.ApiErrorResponse;
import com.rh.pojo.model.StationDetails;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.AlarmUtils;
import com.rh.utils.CompatibilityUtils;
import com.rh.utils.Logger;
import com.rh.utils.StationsCacheUtils;

public class AlarmService extends Service {
    private static final String LOG_TAG = "AlarmService";

    /**
     * Written only in onDestroy and read by OnStationDetails.update, so details that arrive after
     * the service has ended start no playback.
     */
    private Boolean isDestroyed = false;
    /**
     * Held from the start until the service is destroyed, which happens once PlayerService has the
     * station or the details request failed.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Taken in onStartCommand and released in onDestroy together with the wake lock; both are only
     * released when the service stops, either after playback starts or in onError.
     */
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info(LOG_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(LOG_TAG, "onStartCommand");

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.rh:alarmwakelocktag");
        // Acquired with no timeout, so the lock lasts until onDestroy releases it.
        wakeLock.acquire();

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi at full performance for the details request until PlayerService, which takes
        // its own lock for the stream, has been started.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"com.rh:alarmwifilocktag");
        wifiLock.acquire();

        // Both extras default to -1 when absent; a -1 station id still goes to the cache lookup
        // and into the request URL.
        final Integer stationId = intent.getIntExtra("serviceStationId", -1);
        Integer alarmIndex = intent.getIntExtra("alarmIndexOnce", -1);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        // For example, an index of 2 writes alarmOnOff2 = false, so that alarm switch is off
        // before playback starts.
        if (alarmIndex != -1) { // disable once alarm
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("alarmOnOff" + alarmIndex, false);

            // commit writes synchronously, so the switch is stored before the details lookup
            // begins.
            editor.commit();
        }

        // Check if data in cache
        final StationDetails stationDetails = StationsCacheUtils.getDetails(this, stationId);

        // A Handler created here belongs to the thread running onStartCommand, so update runs in a
        // later message on that thread rather than inside this call; update then posts its work
        // once more through its own handler.
        if (stationDetails != null) { // use details from cache
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    new OnStationDetails(AlarmService.this, new Handler()).update(stationDetails);
                }
            });
        } else { // call backend for details
            // The request runs on the shared thread pool, and OnStationDetails is the callback;
            // its Handler is created here, so its work is posted back to this thread. For station
            // 42 the URL ends in /station/42.
            new OkHttpHandler<StationDetails>(this, preferences, new OnStationDetails(this, new Handler()),
                    new TypeReference<StationDetails>() {}, StationDetails.class).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    OkHttpParams.builder()
                            .method(Method.GET).url("https://api.stations.example/v1/catalog/station/" + stationId).isAuth(true)
                            .build());
        }

        // If the process is killed, the system does not recreate the service to redeliver this
        // start, so a lost alarm start is not retried.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.info(LOG_TAG, "onDestroy");

        // Set before the locks are released, so an update that arrives after this point is
        // ignored.
        isDestroyed = true;

        // The isHeld checks avoid releasing a lock that is not held, which for these
        // reference-counted locks throws a runtime exception.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        Logger.info(LOG_TAG, "onBind");

        // Returning null means the service can only be started, never bound.
        return null;
    }

    /**
     * Shared callback for the cache path and the network path. It is a static nested class, so it
     * keeps an explicit service field instead of an implicit outer reference.
     */
    private static class OnStationDetails implements UpdateUI<StationDetails> {
        private AlarmService service;
        private Handler handler;

        public OnStationDetails(final AlarmService service, final Handler handler) {
            this.service = service;
            this.handler = handler;
        }

        // update with station details from cache or backend
        @Override
        public void update(final StationDetails stationDetails) {
            // The work is posted through the handler instead of being run directly, so it always
            // runs on the handler's thread whichever path delivered the details.
            if (service != null && !service.isDestroyed) {
                this.handler.post(new Runnable() {
                    public void run() {
                        // Save load details in cache
                        StationsCacheUtils.saveDetails(service, stationDetails);

                        SharedPreferences preferences = service.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();

                        // Defaults are -1 and null when nothing has been played yet.
                        final Integer currentStationId = preferences.getInt("playerStationId", -1);
                        final String currentStationTitle = preferences.getString("playerStationTitle", null);
                        final String currentStationImageUrl = preferences.getString("playerStationImageUrl", null);

                        // Example: if the stored station is 5 and the alarm station is 7, previous
                        // becomes 5 and current becomes 7. If both are 7, the previous keys are
                        // left as they were, so playing the same station again does not overwrite
                        // the previous one.
                        if (currentStationId.equals(stationDetails.getId()) == false) { // new station
                            // Move current to previous to enable play Next
                            editor.putInt("playerPreviousStationId", currentStationId);
                            editor.putString("playerPreviousStationTitle", currentStationTitle);
                            editor.putString("playerPreviousStationImageUrl", currentStationImageUrl);
                        }

                        editor.putInt("playerStationId", stationDetails.getId());
                        editor.putString("playerStationTitle", stationDetails.getTitle());
                        editor.putString("playerStationImageUrl", stationDetails.getImageUrl());

                        // set same radio as playing
                        editor.remove("uiStationId");
                        editor.remove("uiStationTitle");
                        editor.remove("uiStationImageUrl");

                        // The player keys are stored before PlayerService is started below.
                        editor.commit();

                        // Start background service for play selected station
                        Intent intent = new Intent(service, PlayerService.class);
                        intent.putExtra("action", "play");
                        intent.putExtra("title", stationDetails.getTitle());
                        intent.putExtra("imageUrl", stationDetails.getImageUrl());
                        intent.putExtra("mediaUrl", stationDetails.getMediaUrl());
                        intent.putExtra("serviceStationId", stationDetails.getId());
                        intent.putExtra("serviceStationIdSource", "1"); // value for source
                        intent.putExtra("restartExisting", true);
                        intent.putExtra("alarm", true);
                        CompatibilityUtils.startService(service, intent);
                        Logger.info(LOG_TAG, "onUpdate(), " + "serviceStationId=" + stationDetails.getId() + ", title=" + stationDetails.getTitle());

                        // Update UI
                        Intent showPlayerIntent = new Intent("showPlayerBroadcast");
                        LocalBroadcastManager.getInstance(service).sendBroadcast(showPlayerIntent);

                        // Refresh alarms
                        Intent refreshAlarmsIntent = new Intent("refreshAlarmsBroadcast");
                        LocalBroadcastManager.getInstance(service).sendBroadcast(refreshAlarmsIntent);

                        // Update alarm broadcast receivers
                        AlarmUtils.scheduleNextAlarm(service, null,null);

                        // PlayerService takes its own locks, so this service's work is done.
                        service.stopSelf();
                    }
                });
            }
        }

        // Without details nothing plays, and the service stops.
        @Override
        public void onError(ApiErrorResponse error) {
            // stopSelf leads to onDestroy, which releases the wake and Wi-Fi locks taken in
            // onStartCommand; unlike update, this does not check isDestroyed.
            service.stopSelf();
        }

        @Override
        public Handler getHandler() {
            return this.handler;
        }

        @Override
        public Context getApplicationContext() {
            // Returns the service instance itself as the context, not its application context.
            return this.service;
        }
    }
}
