/*
 * Chooses the app's locale: a language saved under "language" in the shared preferences overrides
 * the device's first configured locale. For example, device "en" with saved "de" gives
 * Locale("de"). An empty saved value, or one equal to the device language, keeps the device
 * locale.
 */
package com.rh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Locale;

public class LocaleUtils {

  public static Locale getLocale(Context context) {

    String language = null;

    try {
      Locale locale = context.getResources().getConfiguration().getLocales().get(0);

      SharedPreferences pref =
          context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
      language = pref.getString("language", locale.getLanguage());

      Logger.info("language2", language);
      Log.i("LocaleUtils", "language2=" + language);
    } catch (Exception e) {
      Log.e("LocaleUtils", e.getMessage(), e);
    }

    Locale locale = context.getResources().getConfiguration().getLocales().get(0);

    if (!language.equals("") && !locale.getLanguage().equals(language)) {
      locale = new Locale(language);
    }

    return locale;
  }
}
