/*
 * Reacts to events of one ExoPlayer playing a single station. Errors and each start of playback
 * are reported through ServerNotificator under the current station id, and errors also show a
 * toast naming the title. A LoudnessEnhancer is attached to the player's audio session while it
 * plays and is released on pause, stop or error. The setters change the id and title that later
 * reports and toasts use.
 */
package com.rh.service.listener;

import android.app.Service;
import android.content.SharedPreferences;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.rh.R;
import com.rh.utils.FirebaseAnalyticsUtils;
import com.rh.utils.Logger;

public class PlayerListener implements Player.Listener {

    private ServerNotificator serverNotificator;
    private SharedPreferences pref;
    private Integer serviceStationId;
    private String title;
    private Service service;
    private ExoPlayer exoPlayer;
    /**
     * Null until the first initBooster. releaseBooster releases it but keeps the reference, so the
     * next initBooster calls release on it again before replacing it.
     */
    private LoudnessEnhancer booster;

    public PlayerListener(final ServerNotificator serverNotificator, final SharedPreferences pref, final Integer serviceStationId, final String title, final Service service, final ExoPlayer exoPlayer) {
        this.serverNotificator = serverNotificator;
        this.pref = pref;
        this.serviceStationId = serviceStationId;
        this.title = title;
        this.service = service;
        this.exoPlayer = exoPlayer;
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
        // The enhancer is dropped on any error change, including a cleared one. It is rebuilt only
        // when playback starts again or the session id changes.
        releaseBooster();
        Integer errorCode = 501;
        if (error != null) {
            serverNotificator.notifyServerAboutError(serviceStationId, errorCode, "onPlayerErrorChanged(), [class:" + error.getClass().getName() + "], [code:" + error.getErrorCodeName() + "], [message:" + error.getMessage() + "], [api:" + Build.VERSION.SDK_INT + "], [manufacturer:" + Build.MANUFACTURER + "]", pref);
            // Toasts need a Looper thread, so this posts to the main looper. The title field is
            // read when the runnable runs, so a setTitle made before then is shown.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(service.getApplicationContext(), service.getResources().getString(R.string.toast_station_is_unavailable) + " (" + title + ")", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            serverNotificator.notifyServerAboutError(serviceStationId, errorCode, "onPlayerErrorChanged(), null", pref);
        }
        Logger.error(service, "PlayerService", "onError", error);
    }

    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
        Player.Listener.super.onPlaybackStateChanged(playbackState);
        Logger.info("PlayerService", "onPlaybackStateChanged(), playbackState = " + playbackState);
        if (playbackState == Player.STATE_ENDED) {
            serverNotificator.playAudioOnEndEvent();
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
        Logger.info("PlayerService", "onIsPlayingChanged(), isPlaying = " + isPlaying);
        // Code 202 is reported on every move to playing, including each resume after a pause,
        // because this listener keeps no record of earlier reports.
        if (isPlaying) {
            serverNotificator.notifyServerAboutError(serviceStationId, 202, "isPlaying=true", pref);
            // The analytics call is wrapped so that a failure there is only logged and does not
            // skip initBooster below.
            try {
                Bundle bundle = new Bundle();
                bundle.putString("tag", "Playing");
                bundle.putString("message", "" + serviceStationId);
                FirebaseAnalyticsUtils.log(service, "myPlaying", bundle);
            } catch (Exception e) {
                Logger.warn(service,"PlayerListener", "FirebaseAnalyticsUtils on isPlaying=true is failed");
            }
            initBooster(exoPlayer.getAudioSessionId());
        } else {
            releaseBooster();
        }
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
        // Rebuilds the enhancer for the new session even while paused, because initBooster is
        // called whatever the playing state.
        initBooster(audioSessionId);
    }

    public void setServiceStationId(Integer serviceStationId) {
        this.serviceStationId = serviceStationId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Any previous enhancer is released first, so at most one is held. A RuntimeException from
     * creation, such as a rejected session id or an effect engine that fails to start, is logged and
     * playback goes on without the enhancer. If setTargetGain fails, the enhancer stays enabled at
     * its default gain.
     */
    private void initBooster(int audioSessionId) {
        if (booster != null) {
            booster.release();
        }
        try {
            booster = new LoudnessEnhancer(audioSessionId);
            booster.setEnabled(true);
            try {
                // Target gain is in millibels, so 1000 asks for a 10 dB boost.
                booster.setTargetGain(1000);
            } catch (Exception e) {
                // do nothing
            }
        } catch (RuntimeException e) {
            Logger.error(service, "LoudnessEnhancer", e.getMessage());
        }
    }

    /**
     * Zeroes the gain and disables the effect before releasing it. Any exception is swallowed, so
     * a repeat call on an already released booster returns without surfacing an error.
     */
    public void releaseBooster() {
        Logger.info("PlayerListerner", "stop volume");
        if (booster != null) {
            try {
                booster.setTargetGain(0);
                booster.setEnabled(false);
                booster.release();
            } catch (Exception e) {
                // do nothing
            }
        }
    }
}
