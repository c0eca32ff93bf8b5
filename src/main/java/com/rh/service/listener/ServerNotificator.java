/*
 * Callbacks that player listeners use to report status codes, playback start and end of audio.
 */
package com.rh.service.listener;

import android.content.SharedPreferences;

public interface ServerNotificator {

    void playAudioOnEndEvent();

    void notifyServerAboutError(Integer serviceStationId, Integer errorCode, String description, SharedPreferences pref);

    default void onStartedToPlay() {

    }

}
