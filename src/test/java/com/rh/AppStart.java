package com.rh;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rh.stub.BackendStub;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the backend stand-in and the app as its users start it,
 * from the manifest's launcher activity, on the data stored by the previous run (none at first: a
 * fresh install). Writes target/app-start/screen.png, prints the texts on the screen, and keeps
 * the app's stored preferences and the stand-in's state in target/app-start/ for the next run.
 * Not a test: Surefire runs it only when named, mvn test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
  private static final Path DIR = Paths.get("target/app-start");
  private static final ObjectMapper JSON = new ObjectMapper();

  @Test
  public void start() throws Exception {
    Files.createDirectories(DIR);
    Path portFile = DIR.resolve("port");
    int port;
    if (Files.exists(portFile)) {
      port = Integer.parseInt(Files.readString(portFile).trim());
    } else {
      try (ServerSocket free = new ServerSocket(0)) {
        port = free.getLocalPort();
      }
      Files.writeString(portFile, Integer.toString(port));
    }
    BackendStub backend = BackendStub.start(port, AppHost.BACKEND_DATA, DIR.resolve("backend-state.json"));
    System.setProperty(com.rh.network.OkHttpHelper.BACKEND_PROPERTY, backend.baseUrl());
    try {
      // This is the same preferences file the app reads. It is restored before the providers and
      // the launcher run, so the app's first read already sees the previous run's values.
      SharedPreferences prefs = AppHost.app().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE);
      restore(prefs, DIR.resolve("prefs.json"));
      AppHost.installProviders();

      Activity activity = AppHost.launch();
      Activity next;
      // Each activity gets up to 20 s to finish its work and ask for the next one, and the loop
      // ends when one asks for nothing. For example, the launcher asks for SplashActivity, which
      // registers and then asks for MainActivity. MainActivity satisfies the condition after a
      // single 50 ms idle round, so it is not held up.
      while (true) {
        System.out.println("started " + activity.getClass().getSimpleName());
        Activity current = activity;
        AppHost.idleUntil(() -> current instanceof MainActivity, Duration.ofSeconds(20));
        if ((next = AppHost.startNextActivity()) == null) {
          break;
        }
        activity = next;
      }
      // genre1 is null when the chain ended on some other activity. The null check in the
      // condition then makes the wait run out its full 20 s instead of throwing.
      TextView genre1 = activity.findViewById(R.id.genre1);
      AppHost.idleUntil(() -> genre1 != null && genre1.getText().length() > 0, Duration.ofSeconds(20));
      // A condition that never holds makes idleUntil run for the whole 2 s, giving late images and
      // texts time to land before the screen is drawn. The result is ignored.
      AppHost.idleUntil(() -> false, Duration.ofSeconds(2));

      View screen = activity.getWindow().getDecorView();
      // The decor view's laid-out size sets the bitmap size. Drawing yields real pixels only
      // because the class runs in native graphics mode.
      Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
      screen.draw(new Canvas(bitmap));
      try (OutputStream out = new FileOutputStream(DIR.resolve("screen.png").toFile())) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("== " + activity.getClass().getSimpleName() + " (" + DIR.resolve("screen.png") + ")");
      List<String> texts = new ArrayList<>();
      collectTexts(screen, texts);
      texts.forEach(System.out::println);

      // Preferences are written only after a complete run. A run that throws earlier leaves the
      // previous prefs.json as it was.
      save(prefs, DIR.resolve("prefs.json"));
    } finally {
      System.clearProperty(com.rh.network.OkHttpHelper.BACKEND_PROPERTY);
      backend.stop();
    }
  }

  /**
   * Depth-first, in child order. A view that is not shown is skipped together with its whole
   * subtree, because isShown is false for every descendant of a hidden view.
   */
  private static void collectTexts(View view, List<String> texts) {
    if (!view.isShown()) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        collectTexts(group.getChildAt(i), texts);
      }
    }
  }

  /** Every stored preference with its type, so the next run stores the same values. */
  private static void save(SharedPreferences prefs, Path file) throws Exception {
    Map<String, List<Object>> typed = new LinkedHashMap<>();
    // Each value is stored as a pair of its class's simple name and the value, for example
    // "version" becomes ["Integer", 3]. The pair is needed because JSON alone does not tell an int
    // from a long or a float.
    prefs.getAll().forEach((key, value) -> typed.put(key, List.of(value.getClass().getSimpleName(), value)));
    JSON.writeValue(file.toFile(), typed);
  }

  /**
   * With no file, as on the first run, nothing is restored and the app starts as freshly
   * installed.
   */
  private static void restore(SharedPreferences prefs, Path file) throws Exception {
    if (!Files.exists(file)) {
      return;
    }
    // Jackson hands JSON numbers back as whichever number class fits, so the cases below convert
    // through Number. For example, a stored float 0.5 comes back as a Double and is narrowed with
    // floatValue.
    Map<String, List<Object>> typed = JSON.readValue(file.toFile(), new TypeReference<Map<String, List<Object>>>() {});
    SharedPreferences.Editor editor = prefs.edit();
    typed.forEach((key, entry) -> {
      Object value = entry.get(1);
      switch ((String) entry.get(0)) {
        case "String": editor.putString(key, (String) value); break;
        case "Integer": editor.putInt(key, ((Number) value).intValue()); break;
        case "Long": editor.putLong(key, ((Number) value).longValue()); break;
        case "Float": editor.putFloat(key, ((Number) value).floatValue()); break;
        case "Boolean": editor.putBoolean(key, (Boolean) value); break;
        // Any type name not listed above is taken as a string set, whose JSON array arrives as a
        // list.
        default: editor.putStringSet(key, new HashSet<>((List<String>) value)); break;
      }
    });
    // commit writes synchronously, so every restored value is in place before the providers and
    // the launcher read it.
    editor.commit();
  }
}
