/*
 * Resolves a stream address by requesting the given URL with a fixed set of cookies and recording
 * the URL of each request that reaches the network. The network interceptor overwrites a shared
 * holder and counts down a latch of two, so after a redirect the holder ends up with the last
 * hop's URL. If the request throws or the wait is interrupted, the original URL is returned
 * unchanged.
 */
package com.rh.utils;

import android.content.Context;

import com.rh.pojo.model.Holder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.RandomStringUtils;

public class OrbUtils {

  public static String getStream(Context context, String orb, String url, String cs) {

    CountDownLatch cdl = new CountDownLatch(2);
    Holder<String> streamUrl = new Holder<>();

    // Cookies from responses are discarded. Every request carries the same cookies, built from the
    // orb and cs arguments plus fixed values, with a fresh random 17-digit fraction for vlm.
    CookieJar cookieJar =
        new CookieJar() {
          @Override
          public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {}

          @Override
          public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = new ArrayList<>();
            cookies.add(getCookie("sfv", "1"));
            cookies.add(getCookie("ampm", "0"));
            cookies.add(getCookie("vlm", "0." + RandomStringUtils.randomNumeric(17)));
            cookies.add(getCookie("tzLoc", "Europe/London"));
            cookies.add(getCookie("_ouid", orb));
            cookies.add(getCookie("cs", cs));

            return cookies;
          }
        };

    Interceptor interceptor = new Interceptor() {
      @Override
      public Response intercept(Chain chain) throws IOException {
        Logger.info("OrbUtils", "chain: " + chain.request().url().toString());
        Logger.info("OrbUtils", "chain: " + chain.request());
        streamUrl.setValue(chain.request().url().toString());
        cdl.countDown();
        return chain.proceed(chain.request());
      }
    };

    OkHttpClient httpClient = new OkHttpClient.Builder().cookieJar(cookieJar).addNetworkInterceptor(interceptor).build();

    try {
      // execute runs synchronously, so every hop has already passed the interceptor before the
      // wait starts. The body is only closed, never read. When fewer than two network requests
      // happen, the wait ends after 60 seconds.
      httpClient.newCall(new Request.Builder().url(url).build()).execute().close();
      try {
        cdl.await(60, TimeUnit.SECONDS);
        return streamUrl.getValue();
      } catch (InterruptedException e) {
        Logger.error(context, "OrbUtils", e.getMessage(), e);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return url;
  }

  private static Cookie getCookie(String name, String value) {
    return new Cookie.Builder()
        .domain("onlineradiobox.com")
        .path("/")
        .name(name)
        .value(value)
        .build();
  }
}
