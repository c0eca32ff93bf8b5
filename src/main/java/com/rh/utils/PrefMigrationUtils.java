/*
 * Upgrades the shared preferences based on the stored "version". Version 1 wipes every key and
 * becomes 2, version 2 drops the cached search and becomes 3, and 0 or any other value is left
 * alone.
 */
package com.rh.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefMigrationUtils {

  public static void migratePrefs(Context context) {
    SharedPreferences pref =
        context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);

    Integer version = pref.getInt("version", 0);

    if (version == 0) {
      return;
    }

    if (version == 1) {
      migratePrefs001(context, pref);
    }

    // version is read once at the start, so a file upgraded from 1 to 2 above only gets this
    // second step on a later call.
    if (version == 2) {
      migratePrefs002(context, pref);
    }
  }

  private static void migratePrefs001(Context context, SharedPreferences pref) {
    SharedPreferences.Editor editPref = pref.edit();
    editPref.clear();
    editPref.commit();
    editPref.putInt("version", 2);
    editPref.commit();
  }

  private static void migratePrefs002(Context context, SharedPreferences pref) {
    SharedPreferences.Editor editPref = pref.edit();
    editPref.remove("cacheSearch");
    editPref.putInt("version", 3);
    editPref.commit();
  }
}
