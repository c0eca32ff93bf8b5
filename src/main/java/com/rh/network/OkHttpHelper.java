/*
 * Builds the OkHttpClient used by the network code, with an optional redirect of every request to
 * another backend and an event listener that logs each call stage. On dnsStart the listener starts
 * a watcher thread that waits up to TIMEOUT milliseconds. dnsEnd marks the lookup done and
 * interrupts the watcher. If the lookup still hasn't finished when the watcher stops, a toast is
 * posted through the handler of the given UpdateUI.
 */
package com.rh.network;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.rh.R;
import com.rh.backend.UpdateUI;
import com.rh.utils.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;

public class OkHttpHelper {
  /**
   * Milliseconds the DNS watcher waits before treating the lookup as stuck.
   */
  private static final Integer TIMEOUT = 10000;
  /**
   * Setting (a system property): where it holds an address such as http://127.0.0.1:8080, every
   * request of the client goes there instead of the host the code names, path and query unchanged.
   * Unset, the URLs are called as written.
   */
  public static final String BACKEND_PROPERTY = "rh.backend";

  /**
   * A new client and listener are built on every call. Calls made through one client share that
   * listener's fields.
   */
  public static OkHttpClient getClient(Context context, UpdateUI updateUI) {
    return toBackend(new OkHttpClient.Builder()).eventListener(new EventListener() {

      // State of the most recent DNS lookup on this client; a later dnsStart overwrites it.
      private Boolean isDnsResolved = false;
      private Thread dnsThread;
      private Long dnsStartTs;

      // The callbacks other than dnsStart and dnsEnd only log the event name after the default
      // handling.
      @Override
      public void callEnd(Call call) {
        super.callEnd(call);
        Logger.info("OkHttpClient", "callEnd");
      }

      @Override
      public void callStart(Call call) {
        super.callStart(call);
        Logger.info("OkHttpClient", "callStart");
      }

      @Override
      public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        Logger.info("OkHttpClient", "connectEnd");
      }

      @Override
      public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        Logger.info("OkHttpClient", "connectStart");
      }

      @Override
      public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        Logger.info("OkHttpClient", "connectionAcquired");
      }

      @Override
      public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        Logger.info("OkHttpClient", "connectionReleased");
      }

      @Override
      public void secureConnectEnd(Call call, @Nullable Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        Logger.info("OkHttpClient", "secureConnectEnd");
      }

      @Override
      public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        Logger.info("OkHttpClient", "secureConnectStart");
      }

      @Override
      public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        Logger.info("OkHttpClient", "dnsEnd");
        // The flag is set before the interrupt, so the watcher that wakes up sees the lookup as
        // resolved and shows no toast.
        isDnsResolved = true;
        try {
          // The catch covers a dnsEnd with no watcher started, when dnsThread is still null.
          dnsThread.interrupt();
        } catch (Exception ex2) {}
      }

      @Override
      public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        Logger.info("OkHttpClient", "dnsStart");
        dnsStartTs = System.currentTimeMillis();
        isDnsResolved = false;
        // Shows a toast if DNS resolution has not finished within the timeout
        dnsThread = new Thread(new Runnable() {
          @Override
          public void run() {
            // The watcher wakes every 200 ms, so a 10000 ms timeout is at most about 50 sleeps.
            while ((System.currentTimeMillis() - dnsStartTs) < TIMEOUT) {
              try {
                Thread.sleep(200);
              } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
              }
              if (Thread.currentThread().isInterrupted()) {
                break;
              }
            }

            // Reached either by timeout or by interrupt. Only a lookup still unresolved at that
            // point shows the toast.
            if (isDnsResolved == false) {
              Logger.info("OkHttpClient", "dnsStart, timeout");
              try {
                // The watcher is a plain thread, so the toast is posted to the UI handler; any
                // failure is swallowed.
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
          }
        });
        dnsThread.start();
      }

      @Override
      public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        Logger.info("OkHttpClient", "callFailed");
      }

      @Override
      public void canceled(Call call) {
        super.canceled(call);
        Logger.info("OkHttpClient", "canceled");
      }

      @Override
      public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        Logger.info("OkHttpClient", "connectFailed");
      }

      @Override
      public void requestFailed(Call call, IOException ioe) {
        super.requestFailed(call, ioe);
        Logger.info("OkHttpClient", "requestFailed");
      }

      @Override
      public void responseFailed(Call call, IOException ioe) {
        super.responseFailed(call, ioe);
        Logger.info("OkHttpClient", "responseFailed");
      }
    }).build();
  }

  private static OkHttpClient.Builder toBackend(OkHttpClient.Builder builder) {
    // The property is read each time a client is built, so changing it affects only clients built
    // later.
    String backend = System.getProperty(BACKEND_PROPERTY);
    if (backend == null || backend.isEmpty()) {
      return builder;
    }
    // HttpUrl.get throws IllegalArgumentException for a value that isn't a valid http or https
    // URL.
    HttpUrl target = HttpUrl.get(backend);
    return builder.addInterceptor(chain -> {
      Request request = chain.request();
      // Only scheme, host and port are replaced. With an http target on port 8080, for example, an
      // https request on port 443 goes out as http on 8080 with the same path and query.
      HttpUrl url = request.url().newBuilder()
          .scheme(target.scheme()).host(target.host()).port(target.port()).build();
      return chain.proceed(request.newBuilder().url(url).build());
    });
  }
}
