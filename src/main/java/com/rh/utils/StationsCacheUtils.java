package com.rh.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.consts.Consts;
import com.rh.pojo.model.StationDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the details of every station played so far, so a station can start without asking the
 * backend again. They are stored as one JSON object from station id to details under
 * PREF_CACHE_STATIONS_DETAILS.
 */
public class StationsCacheUtils {

  private static final String TAG = "StationsCacheUtils";

  /**
   * Returns null when the station is not cached (also for a null id or -1), or when the cache
   * cannot be read.
   */
  public static StationDetails getDetails(Context context, Integer stationId) {
    Map<Integer, StationDetails> details = readDetails(context);
    return details.get(stationId);
  }

  /**
   * Adds the details, replacing any earlier entry for the same station id.
   */
  public static void saveDetails(Context context, StationDetails stationDetails) {
    Map<Integer, StationDetails> details = readDetails(context);
    details.put(stationDetails.getId(), stationDetails);
    try {
      SharedPreferences.Editor editor = getPreferences(context).edit();
      editor.putString(Consts.PREF_CACHE_STATIONS_DETAILS, SerializationUtils.serialize(details));
      editor.commit();
    } catch (JsonProcessingException e) {
      Logger.error(context, TAG, "saveDetails()", e);
    }
  }

  private static Map<Integer, StationDetails> readDetails(Context context) {
    String json = getPreferences(context).getString(Consts.PREF_CACHE_STATIONS_DETAILS, null);
    if (json != null) {
      try {
        return SerializationUtils.deserialize(
            new TypeReference<HashMap<Integer, StationDetails>>() {}, json);
      } catch (JsonProcessingException e) {
        Logger.error(context, TAG, "readDetails()", e);
      }
    }
    return new HashMap<>();
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getApplicationContext()
        .getSharedPreferences(Consts.SHARED_PREF, Context.MODE_PRIVATE);
  }
}
