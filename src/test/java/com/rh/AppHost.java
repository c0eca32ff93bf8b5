package com.rh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rh.network.OkHttpHelper;
import com.rh.stub.BackendStub;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * What the system does for the app under Robolectric beyond what Robolectric itself does: it
 * creates the manifest's content providers (Firebase's init provider among them), starts the
 * launcher activity and the activities the app starts, and runs the backend stand-in that the
 * app's client is pointed at.
 */
public final class AppHost {
  public static final Path BACKEND_DATA = Paths.get("stubs/backend/data.json");

  private AppHost() {}

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  public static SharedPreferences prefs() {
    return app().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
  }

  /** A user registered at the stand-in and stored as SplashActivity stores it; returns its name. */
  public static String registerUser(BackendStub backend) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(
        URI.create(backend.baseUrl() + "/register2?manufacturer=m&sdkApi=35&model=t")).build();
    JsonNode user = new ObjectMapper().readTree(
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
    String username = user.get("username").asText();
    prefs().edit().putString("username", username).putString("password", user.get("password").asText())
        .putInt("version", 3).commit();
    return username;
  }

  /** Whether the app still holds its latest wake lock or a Wi-Fi lock of that context's manager. */
  public static boolean locksHeld(Context context) {
    return ShadowPowerManager.getLatestWakeLock().isHeld()
        || shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount() > 0;
  }

  /** The manifest's content providers, created the way the system does at process start. */
  public static void installProviders() throws Exception {
    Application app = app();
    ProviderInfo[] providers = app.getPackageManager()
        .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
    for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
      Robolectric.setupContentProvider(
          Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
    }
  }

  /** The backend stand-in on a free port of this machine, with the app's setting pointed at it. */
  public static BackendStub startBackend(Path stateFile) throws Exception {
    BackendStub backend = BackendStub.start(0, BACKEND_DATA, stateFile);
    System.setProperty(OkHttpHelper.BACKEND_PROPERTY, backend.baseUrl());
    return backend;
  }

  public static void stopBackend(BackendStub backend) {
    System.clearProperty(OkHttpHelper.BACKEND_PROPERTY);
    if (backend != null) {
      backend.stop();
    }
  }

  /** The manifest's launcher activity, started as the system starts it. */
  public static Activity launch() throws Exception {
    Application app = app();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    Class<? extends Activity> launcher =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(launcher, intent).setup().get();
  }

  /** Registers through the app's own start sequence; returns the MainActivity it ends in. */
  public static Activity registerThroughSplash() throws Exception {
    launch();
    Activity splash = startNextActivity();
    if (!(splash instanceof SplashActivity)) {
      throw new AssertionError("not sent to SplashActivity: " + splash);
    }
    if (!idleUntil(() -> prefs().getString("username", null) != null, Duration.ofSeconds(20))) {
      throw new AssertionError("no user registered");
    }
    return startNextActivity();
  }

  /** Starts the activity the app asked for last, or returns null when it asked for none. */
  public static Activity startNextActivity() throws Exception {
    Intent intent = shadowOf(app()).getNextStartedActivity();
    if (intent == null) {
      return null;
    }
    Class<? extends Activity> cls =
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  /** Runs the main looper while the app's background work (network, threads) goes on. */
  public static boolean idleUntil(BooleanSupplier done, Duration timeout) throws InterruptedException {
    long end = System.nanoTime() + timeout.toNanos();
    while (System.nanoTime() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (done.getAsBoolean()) {
        return true;
      }
      Thread.sleep(20);
    }
    return done.getAsBoolean();
  }
}
