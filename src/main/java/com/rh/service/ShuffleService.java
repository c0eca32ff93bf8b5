/*
 * Starts playback of a chosen station without alarm handling: it reads the station id, gets the
 * details from the cache or from an authenticated GET request, and passes them to
 * OnStationDetails. The callback stores the details in the cache, builds a PlayerService play
 * intent with source "7" and moves the current station into the previous-station keys of
 * "rhpreferences". It then starts PlayerService in the foreground. The isDestroyed flag, set in
 * onDestroy, stops the callback from acting after the service ends. Unlike AlarmService, it takes
 * no wake or Wi-Fi locks and has no alarm extras.
 */
package com.rh.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.backend.UpdateUI;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.model.StationDetails;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.CompatibilityUtils;
import com.rh.utils.Logger;
import com.rh.utils.StationsCacheUtils;

public class ShuffleService extends Service {
    private static final String LOG_TAG = "ShuffleService";

    /**
     * Written in onDestroy and read by OnStationDetails.update to drop late results.
     */
    private Boolean isDestroyed = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.info(LOG_TAG, "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(LOG_TAG, "onStartCommand");

        // Defaults to -1 when the extra is absent; that value still reaches the cache lookup and
        // the URL.
        final Integer stationId = intent.getIntExtra("serviceStationId", -1);

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

        // Check if data in cache
        final StationDetails stationDetails = StationsCacheUtils.getDetails(this, stationId);

        // Posting defers update to a later message on this thread instead of running it inside
        // onStartCommand.
        if (stationDetails != null) { // use details from cache
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    new OnStationDetails(ShuffleService.this, new Handler()).update(stationDetails);
                }
            });
        } else { // call backend for details
            // The request runs on the shared thread pool; its callback holds a Handler made on
            // this thread, so the results come back here. For station 42 the URL ends in
            // /station/42.
            new OkHttpHandler<StationDetails>(this, preferences, new OnStationDetails(this, new Handler()),
                    new TypeReference<StationDetails>() {}, StationDetails.class).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    OkHttpParams.builder()
                            .method(Method.GET).url("https://api.stations.example/v1/catalog/station/" + stationId).isAuth(true)
                            .build());

        }

        // A killed process does not lead to this start being redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.info(LOG_TAG, "onDestroy");

        isDestroyed = true;
    }

    @Override
    public IBinder onBind(Intent intent) {

        Logger.info(LOG_TAG, "onBind");

        return null;
    }

    /**
     * Callback shared by the cache and network paths; it holds the service explicitly because the
     * class is static.
     */
    private static class OnStationDetails implements UpdateUI<StationDetails> {
        private ShuffleService service;
        private Handler handler;

        public OnStationDetails(final ShuffleService service, final Handler handler) {
            this.service = service;
            this.handler = handler;
        }

        // update with station details from cache or backend
        @Override
        public void update(final StationDetails stationDetails) {
            // After onDestroy nothing is posted, so no playback starts for a stopped service.
            if (service != null && !service.isDestroyed) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Save load details in cache
                        StationsCacheUtils.saveDetails(service, stationDetails);

                        // Start service for play selected station
                        Intent intent = new Intent(service, PlayerService.class);
                        intent.putExtra("action", "play");
                        intent.putExtra("title", stationDetails.getTitle());
                        intent.putExtra("imageUrl", stationDetails.getImageUrl());
                        intent.putExtra("mediaUrl", stationDetails.getMediaUrl());
                        intent.putExtra("serviceStationId", stationDetails.getId());
                        intent.putExtra("serviceStationIdSource", "7"); // value for source
                        intent.putExtra("restartExisting", true);

                        SharedPreferences preferences = service.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();

                        final Integer currentStationId = preferences.getInt("playerStationId", -1);
                        final String currentStationTitle = preferences.getString("playerStationTitle", null);
                        final String currentStationImageUrl = preferences.getString("playerStationImageUrl", null);

                        // Example: stored 5 and new 7 make previous 5; if the stored id already
                        // equals the new one, the previous keys stay as they were.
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

                        // The player keys are committed before PlayerService is started.
                        editor.commit();

                        // Started only after the preferences write, so the stored current station
                        // matches the intent.
                        CompatibilityUtils.startForegroundService(service, intent);
                    }
                });
            }
        }

        @Override
        public Handler getHandler() {
            return this.handler;
        }

        @Override
        public Context getApplicationContext() {
            // Returns the application context, while AlarmService's callback returns the service
            // itself.
            return this.service.getApplicationContext();
        }
    }
}
