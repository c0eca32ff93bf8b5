/*
 * Follows an ExoPlayer through an ordered list of excerpts and shares mutable holders with its
 * owner, so both see the same position. When a track ends, it advances the shared excerpt index,
 * stores it in preferences and raises excerptIndexChanged; it does not load the next excerpt
 * itself. After the last excerpt it calls playAudioOnEndEvent instead. Errors and playback starts
 * are reported through ServerNotificator under the current excerpt's haul id, with each start
 * report sent at most once per haul id.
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
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.rh.R;
import com.rh.pojo.pojo.Excerpt;
import com.rh.utils.FirebaseAnalyticsUtils;
import com.rh.utils.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableObject;

public class SpeakeraiHastePlayerListener implements Player.Listener {

    private static final String LOG_TAG = "SpeakeraiHastePlayerListener";


    private ServerNotificator serverNotificator;
    private SharedPreferences pref;
    private List<String> mp3UrlFilePaths;
    private List<Excerpt> excerpts;
    /**
     * The listener changes these holders in place (add, setTrue) rather than replacing them, so an
     * owner holding the same instances sees each advance.
     */
    private MutableInt excerptIndex;
    private MutableBoolean excerptIndexChanged;
    private MutableObject<String> audioUrl;
    private MutableBoolean playbackNowAuthorized;


    private String title;
    private Service service;
    private ExoPlayer exoPlayer;
    /**
     * Haul ids already reported as playing. Nothing here clears the set, not even setExcerpts, so
     * each id is reported once for the lifetime of this listener.
     */
    private Set<Integer> sentHaulIds = Collections.synchronizedSet(new HashSet<>());

    public SpeakeraiHastePlayerListener(final ServerNotificator serverNotificator,
                                        final SharedPreferences pref,
                                        final List<String> mp3UrlFilePaths,
                                        final List<Excerpt> excerpts,
                                        final MutableInt excerptIndex,
                                        final MutableBoolean excerptIndexChanged,
                                        final MutableObject<String> audioUrl,
                                        final MutableBoolean playbackNowAuthorized,
                                        final String title,
                                        final Service service,
                                        final ExoPlayer exoPlayer) {
        this.serverNotificator = serverNotificator;
        this.pref = pref;
        this.mp3UrlFilePaths = mp3UrlFilePaths;
        this.excerpts = excerpts;
        this.excerptIndex = excerptIndex;
        this.excerptIndexChanged = excerptIndexChanged;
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
        Logger.info(LOG_TAG, "onPlaybackStateChanged(), excerptIndex = " + excerptIndex.getValue());
        // READY and BUFFERING both store true under the same key and commit synchronously; this
        // listener never writes false.
        SharedPreferences.Editor editor = pref.edit();
        if (playbackState == Player.STATE_READY) {
            editor.putBoolean("speakeraiHastePlayerPlaying", true);
            editor.commit();
        } else if (playbackState == Player.STATE_BUFFERING) {
            editor.putBoolean("speakeraiHastePlayerPlaying", true);
            editor.commit();
        } else if (playbackState == Player.STATE_ENDED) {
            Logger.info(LOG_TAG, "STATE_ENDED " + excerpts.stream().map(Excerpt::getHaulId).map(i -> i.toString()).collect(Collectors.joining(";")));
            // Example with three excerpts: ending at index 1 moves the index to 2, commits 2 and
            // sets the flag. Ending at index 2 matches size minus one, so playAudioOnEndEvent is
            // called and the index stays the same. The flag is set only after the new index is
            // saved.
            if (excerptIndex.getValue() != excerpts.size() - 1) {
                excerptIndex.add(1);
                editor.putInt("speakeraiHasteExcerptIndex", excerptIndex.getValue());
                editor.commit();
                excerptIndexChanged.setTrue();
            } else {
                serverNotificator.playAudioOnEndEvent();
            }
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        Player.Listener.super.onIsPlayingChanged(isPlaying);
        Logger.info(LOG_TAG, "onIsPlayingChanged(), isPlaying = " + isPlaying);
        if (isPlaying) {
            // Called on every start or resume, unlike the report below, which is sent only once
            // per haul id.
            serverNotificator.onStartedToPlay();
        }
        // Code 206 and the myHaulPlaying event are sent once per haul id; an analytics failure is
        // only logged.
        if (isPlaying && !sentHaulIds.contains(getHaulId())) {
            sentHaulIds.add(getHaulId());
            serverNotificator.notifyServerAboutError(getHaulId(), 206, "isPlaying=true", pref);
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
        // This listener keeps no enhancer, so a session change needs no work here.
        Player.Listener.super.onAudioSessionIdChanged(audioSessionId);
    }


    /**
     * Looks up the haul id of the excerpt at the shared index. An empty list or an index outside
     * it throws IndexOutOfBoundsException, and error callbacks hit this lookup too.
     */
    private Integer getHaulId() {
        return excerpts.get(excerptIndex.getValue()).getHaulId();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAudioUrl(MutableObject<String> audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setMp3UrlFilePaths(List<String> mp3UrlFilePaths) {
        this.mp3UrlFilePaths = mp3UrlFilePaths;
    }

    public void setExcerpts(List<Excerpt> excerpts) {
        this.excerpts = excerpts;
    }

    /**
     * Replacing a holder means later advances go to the new instance; the old one keeps its last
     * value.
     */
    public void setExcerptIndex(MutableInt excerptIndex) {
        this.excerptIndex = excerptIndex;
    }

    public void setExcerptIndexChanged(MutableBoolean excerptIndexChanged) {
        this.excerptIndexChanged = excerptIndexChanged;
    }

    public void setPlaybackNowAuthorized(MutableBoolean playbackNowAuthorized) {
        this.playbackNowAuthorized = playbackNowAuthorized;
    }
}
