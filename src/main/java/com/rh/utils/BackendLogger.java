/*
 * Sends error reports to the backend's error-log endpoint as fire-and-forget POST requests run on
 * the AsyncTask thread pool. Both overloads build an ErrorLog from the given status and message,
 * open the shared "rhpreferences" file for the request handler, and mark the request as
 * authenticated. Only the overload that takes a throwable also attaches a stack trace, and neither
 * waits for or inspects the reply.
 */
package com.rh.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.type.TypeReference;
import com.rh.network.OkHttpHandler;
import com.rh.pojo.backend.ErrorLog;
import com.rh.pojo.backend.Value;
import com.rh.pojo.okhttp.Method;
import com.rh.pojo.okhttp.OkHttpParams;

import java.io.PrintWriter;
import java.io.StringWriter;

public class BackendLogger {

  /**
   * The stack trace is printed into an in-memory writer. If printing fails, for example when the
   * throwable is null, the exception is swallowed and an empty stack trace is sent.
   */
  public static void error(Context context, Integer status, String message, Throwable exception) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    try {
      exception.printStackTrace(pw);
    } catch (Exception e) {
    }

    // The same preferences file the rest of the app reads.
    SharedPreferences pref =
        context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
    OkHttpHandler<Value> okHttpHandler =
        new OkHttpHandler<>(context, pref, null, new TypeReference<Value>() {}, Value.class);

    ErrorLog errorLog =
        ErrorLog.builder().status(status).message(message).stacktrace(sw.toString()).build();
    // Returns as soon as the task is queued on the shared pool, so the caller never sees the
    // outcome of the request.
    okHttpHandler.executeOnExecutor(
        AsyncTask.THREAD_POOL_EXECUTOR,
        OkHttpParams.builder()
            .method(Method.POST)
            .url("https://api.app-backend.example/v1/log/error")
            .postBody(errorLog)
            .isAuth(true)
            .build());
  }

  public static void error(Context context, Integer status, String message) {
    SharedPreferences pref =
        context.getApplicationContext().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
    OkHttpHandler<Value> okHttpHandler =
        new OkHttpHandler<>(context, pref, null, new TypeReference<Value>() {}, Value.class);

    ErrorLog errorLog = ErrorLog.builder().status(status).message(message).build();
    okHttpHandler.executeOnExecutor(
        AsyncTask.THREAD_POOL_EXECUTOR,
        OkHttpParams.builder()
            .method(Method.POST)
            .url("https://api.app-backend.example/v1/log/error")
            .postBody(errorLog)
            .isAuth(true)
            .build());
  }
}
