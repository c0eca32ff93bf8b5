/*
 * On every broadcast it receives, logs the call and has AlarmUtils schedule the next alarm,
 * passing only the context and false.
 */
package com.rh.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rh.utils.AlarmUtils;
import com.rh.utils.Logger;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("BootCompletedReceiver", "onReceive() 01");
        AlarmUtils.scheduleNextAlarm(null, null, context, false);
    }
}
