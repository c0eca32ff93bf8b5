/*
 * Converts objects to and from JSON with Jackson, creating a new ObjectMapper on each call.
 * serialize logs the JSON string it produced, while deserialize reads without logging.
 */
package com.rh.utils;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SerializationUtils {

  private static final String TAG = "SerializationUtils";

  public static <T> String serialize(Object object) throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    String jsonStr = objectMapper.writeValueAsString(object);
    Logger.info(TAG, "en() jsonStr=" + jsonStr);
    return jsonStr;
  }

  /**
   * Failures are logged rather than thrown, and the result is then null.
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
   * Parsing errors reach the caller as JsonProcessingException.
   */
  public static <T> T deserialize(TypeReference<T> typeReference, String str)
      throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    return objectMapper.readValue(str, typeReference);
  }
}
