/*
 * Records a named analytics event with the given parameter bundle through the Firebase Analytics
 * instance for the context.
 */
package com.rh.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsUtils {

  public static void log(Context context, String name, Bundle bundle) {

    // Obtain the FirebaseAnalytics instance.
    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

    firebaseAnalytics.logEvent(name, bundle);
  }
}
