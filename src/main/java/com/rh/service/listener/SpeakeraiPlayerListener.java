/*
 * Plays an ordered list of audio URLs back to back on one ExoPlayer, using the shared audioUrl
 * holder as its position in mp3UrlFilePaths. When a track ends, the holder moves to the next URL
 * and the player is loaded, prepared and started on the main thread, muted unless
 * playbackNowAuthorized is true. After the last URL, the playing flag is cleared and
 * playAudioOnEndEvent is called. haulIds runs parallel to the URL list, and the haul id at the
 * current URL's index keys the error reports and the once-per-id start report.
 */
package com.rh.service.listener;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.rh.R;
import com.rh.utils.FirebaseAnalyticsUtils;
import com.rh.utils.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;

public class SpeakeraiPlayerListener implements Player.Listener {

    private static final String LOG_TAG = "SpeakeraiPlayerListener";

    private ServerNotificator serverNotificator;
    private SharedPreferences pref;
    private List<String> mp3UrlFilePaths;
    /**
     * Parallel to mp3UrlFilePaths: the element at a URL's index is that URL's haul id, so this
     * list must be at least as long.
     */
    private List<Integer> haulIds;
    /**
     * Holds the URL now playing. Its position in mp3UrlFilePaths is the playback position, found
     * by indexOf each time it is needed.
     */
    private MutableObject<String> audioUrl;
    private MutableBoolean playbackNowAuthorized;

    private String title;
    private Service service;
    private ExoPlayer exoPlayer;
    /**
     * Haul ids already reported as playing. Nothing here clears the set, so each id is reported
     * once per listener.
     */
    private Set<Integer> sentHaulIds = Collections.synchronizedSet(new HashSet<>());

    public SpeakeraiPlayerListener(final ServerNotificator serverNotificator, final SharedPreferences pref, List<String> mp3UrlFilePaths, List<Integer> haulIds, final MutableObject<String> audioUrl, final MutableBoolean playbackNowAuthorized, final String title, final Service service, final ExoPlayer exoPlayer) {
        this.serverNotificator = serverNotificator;
        this.pref = pref;
        this.mp3UrlFilePaths = mp3UrlFilePaths;
        this.haulIds = haulIds;
        this.audioUrl = audioUrl;
        this.playbackNowAuthorized = playbackNowAuthorized;
        this.title = title;
        this.service = service;
        this.exoPlayer = exoPlayer;
    }

    @Override
    public void onPlayerErrorChanged(PlaybackException error) {
        Player.Listener.super.onPlayerErrorChanged(error);
        Integer errorCode = 501;
        if (error != null) {
            serverNotificator.notifyServerAboutError(getHaulId(), errorCode, "onPlayerErrorChanged(), [class:" + error.getClass().getName() + "], [code:" + error.getErrorCodeName() + "], [message:" + error.getMessage() + "], [api:" + Build.VERSION.SDK_INT + "], [manufacturer:" + Build.MANUFACTURER + "]", pref);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(service.getApplicationContext(), service.getResources().getString(R.string.toast_station_is_unavailable) + " (" + title + ")", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            serverNotificator.notifyServerAboutError(getHaulId(), errorCode, "onPlayerErrorChanged(), null", pref);
        }
        Logger.error(service, LOG_TAG, "onError", error);
    }

    @Override
    public void onPlaybackStateChanged(@Player.State int playbackState) {
        Player.Listener.super.onPlaybackStateChanged(playbackState);
        Logger.info(LOG_TAG, "onPlaybackStateChanged(), playbackState = " + playbackState);
        SharedPreferences.Editor editor = pref.edit();
        // READY and BUFFERING both store true under the same key and commit synchronously.
        if (playbackState == Player.STATE_READY) {
            editor.putBoolean("speakeraiPlayerPlaying", true);
            editor.commit();
        } else if (playbackState == Player.STATE_BUFFERING) {
            editor.putBoolean("speakeraiPlayerPlaying", true);
            editor.commit();
        } else if (playbackState == Player.STATE_ENDED) {
            Logger.info(LOG_TAG, "#### " + mp3UrlFilePaths.stream().collect(Collectors.joining(";")));
            // indexOf gives the first match, so with duplicate URLs the earliest copy sets the
            // position. With paths a;b;c and audioUrl b, index 1 differs from 2, so audioUrl
            // becomes c; with c the index matches and the list ends. A URL not in the list gives
            // -1 and restarts at a. An empty list gives -1, which equals size minus one, so it
            // ends at once.
            if (mp3UrlFilePaths.indexOf(audioUrl.getValue()) != mp3UrlFilePaths.size() - 1) {
                audioUrl.setValue(mp3UrlFilePaths.get(mp3UrlFilePaths.indexOf(audioUrl.getValue()) + 1));
                Logger.info(LOG_TAG, "#### " + audioUrl.getValue());
                // Create a media source using the supplied URI.
                MediaItem mediaItem = MediaItem.fromUri(audioUrl.getValue());
                MediaSource mediaSource = new DefaultMediaSourceFactory(service).createMediaSource(mediaItem);
                // The new source is built here but attached on the main looper. setMediaSource
                // replaces what the player held, then prepare and play start it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info(LOG_TAG, "#### 01");
                        Logger.info(LOG_TAG, "#### 02");
                        exoPlayer.setMediaSource(mediaSource);
                        exoPlayer.prepare();
                        exoPlayer.play();
                        Logger.info(LOG_TAG, "playAudio() 10");
                        // playbackNowAuthorized is read when the runnable runs, so the next track
                        // plays either at full volume or silently; it is never left paused.
                        exoPlayer.setVolume(playbackNowAuthorized.getValue() ? 1.0f : 0);
                    }
                });
            } else {
                // The playing flag is cleared only when the last path ends, and the service
                // drops the ended player.
                editor.putBoolean("speakeraiPlayerPlaying", false);
                editor.commit();
                serverNotificator.playAudioOnEndEvent();
            }
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
        Logger.info(LOG_TAG, "onIsPlayingChanged(), isPlaying = " + isPlaying);
        // Code 205 and the myHaulPlaying event go out once per haul id; a failing analytics call
        // is only logged.
        if (isPlaying && !sentHaulIds.contains(getHaulId())) {
            sentHaulIds.add(getHaulId());
            serverNotificator.notifyServerAboutError(getHaulId(), 205, "isPlaying=true", pref);
            try {
                Bundle bundle = new Bundle();
                bundle.putString("tag", "Playing");
                bundle.putString("message", "" + getHaulId());
                FirebaseAnalyticsUtils.log(service, "myHaulPlaying", bundle);
            } catch (Exception e) {
                Logger.warn(service, LOG_TAG, "FirebaseAnalyticsUtils on isPlaying=true is failed");
            }
        }
    }

    @Override
    public void onAudioSessionIdChanged(int audioSessionId) {
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Swapping the list leaves audioUrl as it is; audioUrl must then name a URL in the new list
     * for the position and haul id lookups to work.
     */
    public void setMp3UrlFilePaths(List<String> mp3UrlFilePaths) {
        this.mp3UrlFilePaths = mp3UrlFilePaths;
    }

    public void setHaulIds(List<Integer> haulIds) {
        this.haulIds = haulIds;
    }

    public void setAudioUrl(MutableObject<String> audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setPlaybackNowAuthorized(MutableBoolean playbackNowAuthorized) {
        this.playbackNowAuthorized = playbackNowAuthorized;
    }

    /**
     * If audioUrl is not in mp3UrlFilePaths, index is -1 and haulIds.get throws. Error and play
     * callbacks therefore need a URL from the list.
     */
    private Integer getHaulId() {
        int index = mp3UrlFilePaths.indexOf(audioUrl.getValue());
        return haulIds.get(index);
    }
}
