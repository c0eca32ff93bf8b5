package com.rh.utils;

import android.content.Context;
import android.util.Log;

/**
 * Writes to logcat through android.util.Log. A null message is written as "null", because Log
 * rejects a null message. The Context is accepted for the callers' convenience and may be null;
 * nothing is sent to the backend from here (OkHttpHandler logs through this class).
 */
public class Logger {

  public static void info(String tag, String msg) {
    Log.i(tag, String.valueOf(msg));
  }

  public static void warn(Context context, String tag, String msg) {
    Log.w(tag, String.valueOf(msg));
  }

  public static void error(Context context, String tag, String msg) {
    Log.e(tag, String.valueOf(msg));
  }

  public static void error(Context context, String tag, String msg, Throwable e) {
    Log.e(tag, String.valueOf(msg), e);
  }
}
