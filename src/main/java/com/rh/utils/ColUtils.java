/*
 * Converts objects to and from JSON with Jackson and logs each JSON string at info level under the
 * tag "SerializationUtils". A new ObjectMapper is built on every call, so no mapper configuration
 * is shared between calls.
 */
package com.rh.utils;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ColUtils {

  private static final String TAG = "SerializationUtils";

  public static <T> String serialize(Object object) throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    String jsonStr = objectMapper.writeValueAsString(object);
    Logger.info(TAG, "en() jsonStr=" + jsonStr);
    return jsonStr;
  }

  /**
   * Unlike serialize, a failed conversion is logged rather than thrown, and the method then
   * returns null.
   */
  public static <T> String serializeSafe(Context context, Object object) {
    ObjectMapper objectMapper = new ObjectMapper();
    String jsonStr = null;
    try {
      jsonStr = objectMapper.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      Logger.error(context, TAG, "enSafe()", e);
    }
    Logger.info(TAG, "en() jsonStr=" + jsonStr);
    return jsonStr;
  }

  /**
   * The TypeReference keeps the full generic type, so a list of POJOs is read as that list rather
   * than as plain maps.
   */
  public static <T> T deserialize(TypeReference<T> typeReference, String str)
      throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    Logger.info(TAG, "de() jsonStr=" + str);
    return objectMapper.readValue(str, typeReference);
  }
}
