/*
 * Runs one authenticated HTTP call on an AsyncTask background thread and hands the parsed result
 * to a UI callback. doInBackground takes an OkHttpParams and, for auth calls, checks that the
 * bearer token cached in SharedPreferences is still valid, refreshing it through auth under a
 * class-wide lock. It then builds a GET or POST, retries once with a fresh token on 401, and maps
 * the JSON body to T. Failures yield an empty T with isOk false, or null, and may fill the error
 * field; onPostExecute passes both to UpdateUI.preUpdate on the main thread. The keys "bearer" and
 * "bearerExpiredAt" are shared by every instance using the same preferences.
 */
package com.rh.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.pojo.backend.ApiErrorResponse;
import com.rh.pojo.backend.ApiResponse;
import com.rh.pojo.model.AuthenticationResult;
import com.rh.pojo.model.Token;
import com.rh.pojo.okhttp.OkHttpParams;
import com.rh.utils.Logger;
import com.rh.utils.SerializationUtils;

import java.io.ByteArrayOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.tuple.Pair;

public class OkHttpHandler<T extends ApiResponse> extends AsyncTask<Object, Integer, T> {
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
  private Context context;
  private SharedPreferences pref;
  private OkHttpClient client;
  /**
   * Target type for Jackson when the body parses; it carries the generic parameter that a plain
   * Class cannot.
   */
  private TypeReference<T> typeReference;
  /**
   * Used only on failure, to build an empty T through its no-arg constructor; if that constructor
   * cannot be called, the task returns null.
   */
  private Class responseClass;
  private UpdateUI updateUI;
  /**
   * Stays null unless a 400, 404, 408 or 500 body parses as ApiErrorResponse; it is read in
   * onPostExecute.
   */
  private ApiErrorResponse error;

  public OkHttpHandler(Context context, SharedPreferences pref,
                       UpdateUI updateUI,
                       TypeReference<T> typeReference,
                       Class responseClass) {
    super();
    this.context = context;
    this.pref = pref;
    this.updateUI = updateUI;
    this.typeReference = typeReference;
    this.responseClass = responseClass;
    // Each handler gets its own client, so the DNS watchdog toasts through this handler's
    // UpdateUI.
    this.client = OkHttpHelper.getClient(context, updateUI);

  }

  @Override
  protected T doInBackground(Object... paramsIn) {
    Logger.info("OkHttpHandler1", SerializationUtils.serializeSafe(context, paramsIn));

    // Only the first argument is used; it must be an OkHttpParams.
    OkHttpParams params = (OkHttpParams) paramsIn[0];
    String bearer = pref.getString("bearer", null);
    Long bearerExpiredAt = pref.getLong("bearerExpiredAt", 0);
    // The first check runs without the lock, so tasks with a fresh token never contend for it.
    if (params.getIsAuth() && (bearerExpiredAt < System.currentTimeMillis())) {
      // The token is read again under the lock, so when several tasks see an expired token
      // together only the first calls auth; the others pick up the token it stored.
      synchronized (OkHttpHandler.class) {
        bearer = pref.getString("bearer", null);
        bearerExpiredAt = pref.getLong("bearerExpiredAt", 0);
        if (bearerExpiredAt < System.currentTimeMillis()) {
          Pair<String, Integer> result = auth(pref);
          // A null result means auth failed: the user sees a toast and onPostExecute receives
          // null.
          if (result == null) {
            showInternetProblem();
            return null;
          }
          bearer = result.getLeft();
          Integer expirationSec = result.getRight();
          SharedPreferences.Editor editor = pref.edit();
          editor.putString("bearer", bearer);
          // The expiry is shortened by five seconds so a token isn't sent right at its limit. For
          // example, expiresIn 3600 stores now + 3,595,000 ms.
          editor.putLong("bearerExpiredAt", System.currentTimeMillis() + ((expirationSec-5)*1000));
          // commit writes synchronously, so the next task entering the lock sees the new token.
          editor.commit();
        }
      }
    }

    Logger.info("OkHttpHandler2", SerializationUtils.serializeSafe(context, paramsIn));
    ObjectMapper om = new ObjectMapper();

    Request request = null;
    String responseStr = null;
    Request.Builder builder = null;
    Response response = null;
    switch (params.getMethod()) {
      case GET:
        builder = new Request.Builder();
        builder.header("Authorization", "Bearer " + bearer);
        builder.method("GET", null);
        builder.url(params.getUrl());
        request = builder.build();
        break;
      case POST:
        Logger.info("OkHttpHandler", "post");
        try {
          RequestBody body = null;
          // A multipart body is passed through as a ready-made RequestBody; any other body is
          // serialized to JSON with Jackson.
          if (Boolean.TRUE.equals(params.getIsMultipartBody())) {
            body = (RequestBody)params.getPostBody();
          } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            om.writeValue(baos, params.getPostBody());
            body = RequestBody.create(JSON, new String(baos.toByteArray()));
            Logger.info("OkHttpHandler", "body=" + new String(baos.toByteArray()));
          }

          builder = new Request.Builder();
          builder.header("Authorization", "Bearer " + bearer);
          builder.method("POST", body);
          builder.url(params.getUrl());
          request = builder.build();
        } catch (Exception ex) {
          Logger.error(context, "OkHttpHandler", ex.getMessage(), ex);
        }
        break;
    }
    try {
      response = client.newCall(request).execute();
      // Any 401 triggers a fresh auth, whatever the stored expiry, followed by exactly one retry.
      if (response.code() == 401) {
        Logger.info("OkHttpHandler", "authorization on 401");
        response.close();
        Pair<String, Integer> result = auth(pref);
        String bearer2 = result.getLeft();
        Integer expirationSec2 = result.getRight();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("bearer", bearer2);
        editor.putLong("bearerExpiredAt", System.currentTimeMillis() + ((expirationSec2-5)*1000));
        editor.commit();
        // header replaces the previous Authorization value on the same builder, so the retry keeps
        // the method, URL and body.
        builder.header("Authorization", "Bearer " + bearer2);
        request = builder.build();
        response = client.newCall(request).execute();
      }
      responseStr = response.body().string();
      Logger.info("OkHttpHandler", "response.code=" + response.code());
      Logger.info("OkHttpHandler", "response=" + responseStr);
      // Success is decided by parsing alone: a body of any status that maps onto T comes back with
      // isOk true.
      T responseObject = om.readValue(responseStr, typeReference);
      responseObject.setIsOk(true);
      return responseObject;
    } catch (Exception ex) {
      Logger.error(context, "OkHttpHandler", ex.getMessage(), ex);

      if (responseStr != null) {
        // Only these four statuses get their body parsed into error; any other failure returns an
        // empty T with error left null.
        if ((response.code() == 500) || (response.code() == 404) || (response.code() == 400) || (response.code() == 408)) {
          try {
            this.error = om.readValue(responseStr, new TypeReference<ApiErrorResponse>() {
            });
            T responseObject = (T)this.responseClass.getDeclaredConstructor().newInstance();
            responseObject.setIsOk(false);
            return responseObject;
          } catch (Exception ex3) {

            Logger.error(context, "OkHttpHandler", ex3.getMessage(), ex3);
          }
        }
      }

      try {
        T responseObject = (T)this.responseClass.getDeclaredConstructor().newInstance();
        responseObject.setIsOk(false);
        return responseObject;
      } catch (Exception ex2) {
        Logger.error(context, "OkHttpHandler", ex2.getMessage(), ex2);
      }
    }

    return null;
  }

  // Escapes a value for use inside a JSON string literal
  private static String jsonEscape(String value) {
    // String.valueOf turns a null argument into the text "null" before quoting.
    return new String(JsonStringEncoder.getInstance().quoteAsString(String.valueOf(value)));
  }

  /**
   * Returns the id token and its lifetime in seconds from an InitiateAuth USER_PASSWORD_AUTH call,
   * or null on any failure.
   */
  private Pair<String, Integer> auth(SharedPreferences pref) {
    Logger.info("OkHttpHandler", "auth");
    String username = pref.getString("username", null);
    String password = pref.getString("password", null);
    // Blocks the background thread, checking once a second, until a username is stored. An
    // interrupt is logged and the polling continues.
    while (username == null) {
      try {
        Thread.sleep(1000);
      } catch (InterruptedException ex0) {
        Logger.error(context, "OkHttpHandler", "auth error", ex0);
      }
      username = pref.getString("username", null);
      password = pref.getString("password", null);
    }

    Request.Builder builder = new Request.Builder();
    builder.method("POST",
        RequestBody.Companion.create("{\n" +
            "    \"AuthFlow\": \"USER_PASSWORD_AUTH\",\n" +
            "    \"ClientId\": \"YOUR_COGNITO_CLIENT_ID\",\n" +
            "    \"AuthParameters\": {\n" +
            "        \"USERNAME\": \"" + jsonEscape(username) + "\",\n" +
            "        \"PASSWORD\": \"" + jsonEscape(password) + "\"\n" +
            "    },\n" +
            "    \"ClientMetadata\": {}\n" +
            "}", MediaType.Companion.parse("application/x-amz-json-1.1")));
    builder.header("authority", "cognito-idp.us-east-1.amazonaws.com");
    builder.header("x-amz-target", "AWSCognitoIdentityProviderService.InitiateAuth");
    builder.header("x-amz-user-agent", "aws-amplify/0.1.x js");
    builder.url("https://cognito-idp.ap-northeast-2.amazonaws.com/");
    Request request = builder.build();

    ObjectMapper om = new ObjectMapper();
    try {
      Response response = client.newCall(request).execute();
      String responseStr = response.body().string();
      // Only the AuthenticationResult part of the reply is used; an error reply fails the parse
      // and ends in the catch, which returns null.
      AuthenticationResult authenticationResult = om.readValue(responseStr, Token.class).getAuthenticationResult();
      return Pair.of(authenticationResult.getIdToken(),
          authenticationResult.getExpiresIn());
    } catch (Exception ex) {
      Logger.error(context, "OkHttpHandler", "auth error", ex);
    }
    return null;
  }
  /**
   * doInBackground runs off the main thread, so the toast is posted to the UpdateUI handler.
   * Failures, including a null updateUI, are swallowed.
   */
  private void showInternetProblem() {
    try {
      updateUI.getHandler().post(new Runnable() {
        @Override
        public void run() {
          try {
            Toast.makeText(context
                , context.getResources().getString(R.string.toast_internet_problem), Toast.LENGTH_SHORT)
                .show();
          } catch (Exception ex3) {}
        }
      });
    } catch (Exception ex2) {}
  }

  /**
   * Runs on the main thread. data may be null, and error is non-null only after the error-status
   * branch above.
   */
  @Override
  protected void onPostExecute(T data) {
    super.onPostExecute(data);
    if (updateUI != null) {
      updateUI.preUpdate(data, error);
    }
  }
}
