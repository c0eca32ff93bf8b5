/*
 * Stores a new speakers payload in shared preferences only when its serialized text differs from
 * the text already stored under speakeraiSpeakers, and then runs an optional callback so the
 * caller can react to the change.
 */
package com.rh.ui.speakerai.updateui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.rh.backend.UpdateUI;
import com.rh.pojo.model.speaker.SpeakersInfo;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;
import com.rh.utils.UIUtils;

import java.util.function.Function;

public class UpdateSpeakersList implements UpdateUI<SpeakersInfo> {

    private Activity activity = null;
    private Handler handler = null;
    /**
     * Called with a null argument after a changed payload is saved; its result is ignored, and it
     * may be null, in which case nothing is called.
     */
    private Function action = null;

    public UpdateSpeakersList(Activity activity, Handler handler, Function action) {
        this.activity = activity;
        this.handler = handler;
        this.action = action;
    }

    @Override
    public void update(SpeakersInfo pageObject) {
        if (UIUtils.isActivityInactive(activity)) {
            return;
        }
        try {
            Logger.info("UpdateSpeakersList", "update(), speakersInfo=" + SerializationUtils.serializeSafe(activity, pageObject));
            SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
            // When nothing is stored, the comparison uses this default, so a payload serializing
            // to exactly this text is treated as unchanged and is neither saved nor reported.
            String speakersFromPrefs = preferences.getString(
                    "speakeraiSpeakers",
                    "{\"speakers\":[]}"
            );
            String newSpeakersData = SerializationUtils.serializeSafe(activity, pageObject);
            Logger.info("UpdateSpeakersList", "update(), speakersFromPrefs=" + speakersFromPrefs);
            Logger.info("UpdateSpeakersList", "update(), newSpeakersData=" + newSpeakersData);
            if (speakersFromPrefs.equals(newSpeakersData)) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("speakeraiSpeakers", SerializationUtils.serializeSafe(activity, pageObject));
            // commit writes synchronously, so the callback below already sees the new value.
            editor.commit();
            if (action != null) {
                action.apply(null);
            }
        } catch (Exception e) {
            Logger.error(activity, "UpdateSpeakersList", e.getMessage(), e);
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public Context getApplicationContext() {
        return activity.getApplicationContext();
    }
}
