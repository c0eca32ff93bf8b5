/*
 * Returns a fixed country string and ignores the given context.
 */
package com.rh.backend;

import android.content.Context;

public class BackendService {

    public static String getCountry(Context context) {
        return "asdf_001";
    }
}
