package com.rh.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Service starts that differ between API levels.
 */
public class CompatibilityUtils {

  /**
   * From API 26 a service that will call startForeground is started with startForegroundService;
   * below 26 a plain startService does the same.
   */
  public static void startForegroundService(Context context, Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      context.startForegroundService(intent);
    } else {
      context.startService(intent);
    }
  }

  public static void startService(Context context, Intent intent) {
    context.startService(intent);
  }
}
