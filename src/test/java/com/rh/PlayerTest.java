package com.rh;

import static com.rh.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.rh.pojo.model.StationDetails;
import com.rh.service.PlayerService;
import com.rh.service.ShuffleService;
import com.rh.stub.BackendStub;
import com.rh.utils.StationsCacheUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The station player against the backend stand-in: play, stop, the notification and media
 * session, the previous station, the sleep timer, stream resolution, the orb id and usage reports.
 * Services, alarms and notification buttons are delivered as the system would deliver them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
  /** Long enough for a step on a loaded machine (several JVMs on a few cores). */
  private static final Duration WAIT = Duration.ofSeconds(60);
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private BackendStub backend;
  private Path stateFile;
  /**
   * Set by launch. Every helper that looks at views reads it, so launch must come first.
   */
  private MainActivity main;
  /**
   * At most one live controller per service class, as the system keeps one instance of a running
   * service. An entry leaves the map when its service stops itself, and tearDown destroys whatever
   * remains.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Every service intent delivered so far, in order. Its size doubles as the start id of the
   * latest command.
   */
  private final List<Intent> started = new ArrayList<>();

  @Before
  public void setUp() throws Exception {
    AppHost.installProviders();
    stateFile = tmp.getRoot().toPath().resolve("state.json");
    backend = AppHost.startBackend(stateFile);
    AppHost.registerUser(backend);
  }

  @After
  public void tearDown() throws Exception {
    // Services are destroyed first so they stop starting new work before the thread wait below.
    services.values().forEach(ServiceController::destroy);
    try {
      // Robolectric keeps posted notifications and PendingIntents in static registries: a player
      // thread of this test still running (a notification waiting up to 3 s for Glide) would post
      // into the next test and rewrite the extras of its notification buttons.
      assertTrue("player threads still running", AppHost.idleUntil(() -> !playerThreadsRunning(), WAIT));
    } finally {
      AppHost.stopBackend(backend);
    }
  }

  /** Whether a thread of the player (notification, stream start, usage report) or a request is still running. */
  private static boolean playerThreadsRunning() {
    // Looks at every thread's stack for a frame whose class name starts with PlayerService's name,
    // which also covers its nested and anonymous classes, or with the network package. The calling
    // thread is excluded because it is running this check.
    return Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() != Thread.currentThread()
        && Arrays.stream(t.getValue()).map(StackTraceElement::getClassName)
            .anyMatch(c -> c.startsWith(PlayerService.class.getName()) || c.startsWith("com.rh.network.")));
  }


  /** A station played in an earlier session, now stopped: the mini player shows it. */
  private void lastStation(int id, String title) {
    // With playerPlaying false the mini player shows this station as "Stopped", without a service
    // having run.
    prefs().edit().putInt("playerStationId", id).putString("playerStationTitle", title)
        .putBoolean("playerPlaying", false).commit();
  }

  /** Starts the services the app asked for as the system does, keeping each running one. */
  private void deliverServices() {
    Intent intent;
    // The queue is drained, including any service that a command delivered in this same pass asks
    // for.
    while ((intent = shadowOf(AppHost.app()).getNextStartedService()) != null) {
      started.add(intent);
      Class<? extends Service> cls;
      try {
        cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      ServiceController<? extends Service> c = services.get(cls);
      if (c == null) {
        // The service is created only once. Later intents reach the running instance, as the
        // system delivers them.
        c = Robolectric.buildService(cls, intent).create();
        services.put(cls, c);
      }
      // The start id is the number of intents delivered so far, so ids run 1, 2, 3 as the system
      // numbers them.
      c.withIntent(intent).startCommand(0, started.size());
      // After stopSelf the controller is dropped, so the next intent creates a fresh service, and
      // the destroy runs its teardown.
      if (shadowOf(c.get()).isStoppedBySelf()) {
        services.remove(cls).destroy();
      }
    }
  }

  /** Runs the app, delivering its services, until done holds. */
  private void until(BooleanSupplier done) throws Exception {
    // Delivery happens inside each poll round, so services that background work asks for are run
    // while the test waits.
    assertTrue(AppHost.idleUntil(() -> {
      deliverServices();
      return done.getAsBoolean();
    }, WAIT));
  }

  private JsonNode state() {
    try {
      // Null while the file is absent or half written. Callers treat that as nothing reported yet.
      return new ObjectMapper().readTree(stateFile.toFile());
    } catch (Exception e) {
      return null;
    }
  }

  /** The usage reports the stand-in holds for the station, as "status details source" lines. */
  private List<String> usage(int stationId) {
    List<String> out = new ArrayList<>();
    JsonNode s = state();
    if (s != null) {
      // Only the current user's stationUsage entries count, and ids are compared as text.
      for (JsonNode u : s.get("users").get(prefs().getString("username", null)).get("stationUsage")) {
        if (u.get("id").asText().equals("" + stationId)) {
          out.add(u.get("status").asText() + " " + u.get("details").asText() + " " + u.get("source").asText());
        }
      }
    }
    return out;
  }

  private long count(int stationId, String prefix) {
    // A prefix match, so "202" counts every 202 report whatever its details and source.
    return usage(stationId).stream().filter(u -> u.startsWith(prefix)).count();
  }

  private String audioUrl(int stationId) {
    JsonNode s = state();
    // asText(null) on a missing node gives null, so a station with no resolved address yields null
    // instead of throwing.
    return s == null ? null : s.path("audioUrls").path("" + stationId).asText(null);
  }

  private void launch() throws Exception {
    main = (MainActivity) AppHost.launch();
  }

  private View miniPlayer(int id) {
    // The search stays inside the mini player's container, since ids such as text_status also
    // occur in other views.
    return main.findViewById(R.id.fragment_player_cont).findViewById(id);
  }

  private String miniStatus() {
    return ((TextView) miniPlayer(R.id.text_status)).getText().toString();
  }

  /** Presses the play control on the favourites tab's row at index. */
  private void playFavourite(int index) throws Exception {
    ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_favorites);
    // Switching tabs fills the list asynchronously, so the wait lasts until the row at index is
    // bound.
    until(() -> row(index) != null);
    row(index).findViewById(R.id.cont_media_play).performClick();
  }

  private View row(int index) {
    RecyclerView list = main.findViewById(R.id.favorite_list);
    // Null until the list exists and has a holder bound at that adapter position.
    RecyclerView.ViewHolder holder = list == null ? null : list.findViewHolderForAdapterPosition(index);
    return holder == null ? null : holder.itemView;
  }

  private PlayerService player() {
    // Valid only while a PlayerService controller is kept, that is, after a play has been
    // delivered and before the service stops itself.
    return (PlayerService) services.get(PlayerService.class).get();
  }

  /** The player notification's big view as the system draws it, or null. */
  private View notificationView() {
    // The player's notification is looked up under id 1.
    Notification n = shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(1);
    if (n == null || n.bigContentView == null) {
      return null;
    }
    // The RemoteViews are inflated into a throwaway parent. The tests press the resulting views'
    // buttons to fire the notification's actions.
    return n.bigContentView.apply(AppHost.app(), new FrameLayout(AppHost.app()));
  }

  private boolean notificationShows(String title, String status) {
    View v = notificationView();
    return v != null && title.equals(((TextView) v.findViewById(R.id.text_title)).getText().toString())
        && status.equals(((TextView) v.findViewById(R.id.text_status)).getText().toString());
  }

  private static Object field(Class<?> cls, Object owner, String name) throws Exception {
    // getDeclaredField looks only at cls itself, so the class that declares the private field must
    // be passed.
    Field f = cls.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(owner);
  }

  /** A media key as the system hands it to the player's session (there is no other way in here). */
  private void mediaButton(int keyCode) throws Exception {
    Object session = field(PlayerService.class, player(), "mediaSession");
    Object stub = field(MediaSession.class, session, "mCbStub");
    Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    // Every public method named onMediaButton on the session's callback stub is called with these
    // arguments. Only the key intent carries the key that was pressed.
    for (Method m : stub.getClass().getMethods()) {
      if (m.getName().equals("onMediaButton")) {
        m.invoke(stub, "com.android.systemui", 0, 1000, key, 0, null);
      }
    }
  }

  /** The stop the sleep timer scheduled, or null. */
  private ShadowAlarmManager.ScheduledAlarm playerAlarm() {
    AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
      // Only an alarm whose PendingIntent targets PlayerService counts. Alarms with no operation
      // are skipped.
      if (a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
          .equals(PlayerService.class.getName())) {
        return a;
      }
    }
    return null;
  }

  private AlertDialog openSnooze() throws Exception {
    miniPlayer(R.id.cont_snooze).performClick();
    // The dialog opened by this click is the latest one, so its dialogs must not be stacked by an
    // earlier call.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Picks a row of the sleep-timer list and presses its Play button. */
  private void chooseSnooze(AlertDialog menu, int position) {
    ListView list = menu.getListView();
    // The click passes a freshly built row view for that position, as a tap on the list would.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void playOnAFavouriteRowStartsTheServiceInTheForegroundAndTheStream() throws Exception {
    // Favourites are stored as comma-separated ids in row order, so row 0 is station 1001.
    prefs().edit().putString("favorites", "1001,1002").commit();
    launch();

    playFavourite(0);

    // First a 202 report carrying isPlaying=true, then the exact report of the play command.
    until(() -> count(1001, "202 isPlaying=true") > 0);
    until(() -> usage(1001).contains("204 PlayerService, action=play 11"));
    assertNotNull(shadowOf(player()).getLastForegroundNotification());
    // The service must be in the foreground with the media-playback type.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, player().getForegroundServiceType());
    until(() -> notificationShows("Harbour Pop 98", "Playing"));
    assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_player_cont).getVisibility());
    assertEquals("Harbour Pop 98", ((TextView) miniPlayer(R.id.text_title)).getText().toString());
    assertEquals("Playing", miniStatus());
  }

  @Test
  public void miniPlayerControlPlaysThenStopsTheStation() throws Exception {
    lastStation(1002, "Thames Talk");
    launch();
    assertEquals("Stopped", miniStatus());

    // With the stored station stopped, the same control plays it. The second press below stops it
    // again.
    miniPlayer(R.id.cont_media).performClick();
    // each command builds its notification on its own thread: the play's is awaited before the
    // stop, or it could be posted after the stops'
    until(() -> count(1002, "202") > 0 && notificationShows("Thames Talk", "Playing"));
    assertEquals("Playing", miniStatus());
    // The ExoPlayer instance is kept now, so the end of its playback thread can be checked after
    // the service releases it.
    ExoPlayer exo = (ExoPlayer) field(PlayerService.class, player(), "exoPlayer");

    miniPlayer(R.id.cont_media).performClick();
    // Both stop reports must arrive before the stopped state is checked.
    until(() -> usage(1002).contains("204 PlayerService, action=stop 9")
        && usage(1002).contains("204 PlayerService, action=stop 13"));
    assertFalse(prefs().getBoolean("playerPlaying", true));
    // No wake lock may stay held once playback has stopped.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    until(() -> "Stopped".equals(miniStatus()) && notificationShows("Thames Talk", "Stopped"));
    // the stopped player is released: its playback thread ends
    until(() -> !exo.getPlaybackLooper().getThread().isAlive());
  }

  @Test
  public void notificationAndMediaSessionControlThePlayer() throws Exception {
    lastStation(1002, "Thames Talk");
    launch();
    miniPlayer(R.id.cont_media).performClick();
    until(() -> count(1002, "202") > 0 && notificationShows("Thames Talk", "Playing"));

    // This press goes through the notification's own button, not the mini player.
    notificationView().findViewById(R.id.cont_media).performClick();
    // the count of starts is taken once no report of the playing stream is still on its way
    until(() -> notificationShows("Thames Talk", "Stopped")
        && usage(1002).contains("204 PlayerService, action=stop 3") && !playerThreadsRunning());
    assertFalse(prefs().getBoolean("playerPlaying", true));
    // A snapshot of the 202 reports taken once the stopped state has settled. Replaying must raise
    // the count above it.
    long played = count(1002, "202");

    notificationView().findViewById(R.id.cont_media).performClick();
    until(() -> count(1002, "202") > played && notificationShows("Thames Talk", "Playing"));
    until(() -> usage(1002).contains("204 PlayerService, action=play 4"));

    ExoPlayer exo = (ExoPlayer) field(PlayerService.class, player(), "exoPlayer");
    // here the 4 s file ends and restarts within moments; a press that lands in between toggles
    // a player that is not playing on again, so press until one lands while it plays
    for (int n = 0; exo.getPlayWhenReady(); n++) {
      assertTrue(n < 20);
      until(exo::isPlaying);
      mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // A play key must set the play-when-ready flag again.
    mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(exo.getPlayWhenReady());
    // The next key must make the app start ShuffleService, which shows in the list of delivered
    // intents.
    mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
    until(() -> started.stream().anyMatch(i -> i.getComponent().getClassName().equals(ShuffleService.class.getName())));

    // Close must make the service stop itself, which removes it from services, and must remove
    // notification 1.
    notificationView().findViewById(R.id.cont_close).performClick();
    until(() -> !services.containsKey(PlayerService.class));
    assertNull(shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(1));
    assertFalse(prefs().getBoolean("playerPlaying", true));
  }

  @Test
  public void notificationShuffleSwitchesToThePreviousStation() throws Exception {
    lastStation(1002, "Thames Talk");
    // With a previous station stored, the notification offers a shuffle button.
    prefs().edit().putInt("playerPreviousStationId", 1001).putString("playerPreviousStationTitle", "Harbour Pop 98").commit();
    launch();
    miniPlayer(R.id.cont_media).performClick();
    until(() -> count(1002, "202") > 0 && notificationShows("Thames Talk", "Playing"));
    View shuffle = notificationView().findViewById(R.id.cont_shuffle);
    assertEquals(View.VISIBLE, shuffle.getVisibility());

    shuffle.performClick();

    until(() -> count(1001, "202") > 0 && notificationShows("Harbour Pop 98", "Playing"));
    until(() -> usage(1001).contains("204 PlayerService, action=play 7"));
    // The shuffle swaps the current and previous stations in the preferences.
    assertEquals(1001, prefs().getInt("playerStationId", -1));
    assertEquals(1002, prefs().getInt("playerPreviousStationId", -1));
    // the next notification offers the way back
    assertEquals(View.VISIBLE, notificationView().findViewById(R.id.cont_shuffle).getVisibility());
  }

  @Test
  public void sleepTimerStopsThePlayerAtTheChosenTime() throws Exception {
    // Lets the shadow alarm manager accept exact alarms.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    lastStation(1002, "Thames Talk");
    launch();
    // already playing: the player's own stop PendingIntent, the same one, exists before the timer's
    miniPlayer(R.id.cont_media).performClick();
    until(() -> count(1002, "202") > 0);

    // Row 1 is "5 minutes", by the labels checked in sleepTimerListOffersOffAndElevenDelays.
    chooseSnooze(openSnooze(), 1);
    long chosenAt = System.currentTimeMillis();
    // Choosing a delay adds a second play report and schedules the alarm.
    until(() -> count(1002, "204 PlayerService, action=play") == 2 && playerAlarm() != null);
    ShadowAlarmManager.ScheduledAlarm alarm = playerAlarm();
    // 5 × 60000 = 300000 ms after the choice, with 10 s allowed for the time the steps take.
    assertEquals(chosenAt + 5 * 60000, alarm.triggerAtTime, 10000);

    AlertDialog info = openSnooze();
    String left = ((TextView) info.findViewById(R.id.text_time)).getText().toString();
    // Only seconds have passed since the choice, so the time left reads 00:04:ss or 00:05:ss.
    assertTrue(left, left.matches("00:0[45]:\\d\\d"));
    // The positive button on the info dialog keeps the timer: playback goes on, and the alarm
    // still holds the same PendingIntent.
    info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(prefs().getBoolean("playerPlaying", false));
    assertSame(alarm.operation, playerAlarm().operation);

    // Sending the alarm's PendingIntent by hand delivers the stop as the alarm would.
    alarm.operation.send();
    until(() -> usage(1002).contains("203 uploadHint=snooze null")
        && usage(1002).contains("204 PlayerService, action=stop 12"));
    assertFalse(prefs().getBoolean("playerPlaying", true));
    // After the alarm fires, playerSnooze is removed.
    assertFalse(prefs().contains("playerSnooze"));
    until(() -> "Stopped".equals(miniStatus()));

    // a running timer can also be stopped at once
    chooseSnooze(openSnooze(), 2);
    until(() -> count(1002, "204 PlayerService, action=play") == 3 && playerAlarm() != null);
    openSnooze().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(prefs().contains("playerSnooze"));
    until(() -> usage(1002).contains("204 PlayerService, action=stop 10")
        && usage(1002).contains("204 PlayerService, action=stop 13"));
    assertNull(playerAlarm());
    assertFalse(prefs().getBoolean("playerPlaying", true));
  }

  @Test
  public void sleepTimerPlayWithoutAChosenRowPlaysWithoutATimer() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    lastStation(1002, "Thames Talk");
    launch();

    // Play with no row chosen must play without an alarm or a stored playerSnooze.
    openSnooze().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    until(() -> count(1002, "202") > 0);
    assertNull(playerAlarm());
    assertFalse(prefs().contains("playerSnooze"));
    assertTrue(prefs().getBoolean("playerPlaying", false));
  }

  @Test
  public void sleepTimerListOffersOffAndElevenDelays() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    lastStation(1002, "Thames Talk");
    launch();
    // Row 0 is "Off", so labels[i] goes with minutes[i - 1]. For example, i = 10 ("3 hours") gives
    // minutes[9] = 180, and the delay must be at least 10800000 ms and below 10810000 ms.
    int[] minutes = {5, 10, 15, 20, 30, 45, 60, 90, 120, 180, 240};
    String[] labels = {"Off", "5 minutes", "10 minutes", "15 minutes", "20 minutes", "30 minutes",
        "45 minutes", "60 minutes", "90 minutes", "2 hours", "3 hours", "4 hours"};

    for (int i = 0; i < labels.length; i++) {
      AlertDialog menu = openSnooze();
      assertEquals(labels.length, menu.getListView().getAdapter().getCount());
      assertEquals(labels[i], menu.getListView().getAdapter().getItem(i));
      chooseSnooze(menu, i);
      long chosenAt = System.currentTimeMillis();
      if (i == 0) {
        assertFalse(prefs().contains("playerSnooze"));
        continue;
      }
      // the services run only once the timer is stopped, so that no stream plays meanwhile
      assertTrue(AppHost.idleUntil(() -> playerAlarm() != null, WAIT));
      long delay = playerAlarm().triggerAtTime - chosenAt;
      assertTrue(labels[i] + ": " + delay, delay >= minutes[i - 1] * 60000L && delay < minutes[i - 1] * 60000L + 10000);
      // playerSnooze holds the alarm's trigger time in milliseconds.
      assertEquals(prefs().getLong("playerSnooze", 0), playerAlarm().triggerAtTime);
      openSnooze().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
      // The next row is chosen only once the stored timer and the alarm are both gone.
      until(() -> !prefs().contains("playerSnooze") && playerAlarm() == null);
    }
  }

  @Test
  public void onlineRadioBoxStreamIsResolvedAndTheOrbScanResolvesTheNextStation() throws Exception {
    // Station 1009 is row 0 and station 1001 is row 1.
    prefs().edit().putString("favorites", "1009,1001").commit();
    launch();

    playFavourite(0);
    until(() -> count(1009, "202") > 0 && audioUrl(1009) != null);
    assertEquals(backend.baseUrl() + "/media/audio/orb-gb-harbourorb.wav", audioUrl(1009));
    // Before any orb id is stored, no address for station 2007 is resolved.
    assertNull(audioUrl(2007));

    // the id the hidden web page left (J19) lets the next start scan
    prefs().edit().putString("orbId", "ouid-1").commit();
    playFavourite(1);
    // Once an orb id is stored, the next start also resolves station 2007's stream and records
    // when that request was made.
    until(() -> count(1001, "202") > 0 && audioUrl(2007) != null);
    assertEquals(backend.baseUrl() + "/media/audio/orb-de-rheinorb.wav", audioUrl(2007));
    assertTrue(prefs().getLong("lastOrbRequest", 0) > 0);
  }

  @Test
  public void hiddenWebPageCookieBecomesTheOrbId() throws Exception {
    launch();
    WebView web = main.findViewById(R.id.webview);
    // Launching MainActivity loads the hidden web view's page.
    assertEquals("https://onlineradiobox.com", shadowOf(web).getLastLoadedUrl());

    // what the site's page leaves behind once it has loaded
    CookieManager.getInstance().setCookie("https://onlineradiobox.com", "_ouid=ouid-42");
    // The cookie is set first and the client's onPageFinished is then called by hand, as the
    // loaded page would trigger it.
    shadowOf(web).getWebViewClient().onPageFinished(web, "https://onlineradiobox.com");

    // The value of the _ouid cookie becomes the stored orbId.
    assertEquals("ouid-42", prefs().getString("orbId", null));
  }

  @Test
  public void firstPlayAsksForTheNotificationPermissionOnceAndPlaysWhenGranted() throws Exception {
    String play = "204 PlayerService, action=play 11";
    lastStation(1002, "Thames Talk");
    launch();
    miniPlayer(R.id.cont_media).performClick();
    // The first press gives one play report and a request for POST_NOTIFICATIONS.
    until(() -> count(1002, play) == 1);
    ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

    shadowOf(AppHost.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The grant reaches the app through the activity's own result callback and leads to a second
    // play report.
    main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    until(() -> count(1002, play) == 2);

    // taken back in the settings: the app does not ask again
    shadowOf(AppHost.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // Two presses after the permission is revoked add exactly one play report.
    miniPlayer(R.id.cont_media).performClick();
    miniPlayer(R.id.cont_media).performClick();
    until(() -> count(1002, play) == 3);
    // The same object as before means no new permission request was recorded.
    assertSame(request, shadowOf(main).getLastRequestedPermission());
  }

  @Test
  public void cachedDetailsComeBeforeTheNetworkAndAnUnknownStreamGivesTheUnavailableToast() throws Exception {
    StationsCacheUtils.saveDetails(AppHost.app(), new StationDetails(1002, "Thames Talk", null,
        backend.baseUrl() + "/media/audio/gone.mp3"));
    lastStation(1002, "Thames Talk");
    launch();

    miniPlayer(R.id.cont_media).performClick();

    String unavailable = "The station is unavailable (Thames Talk)";
    until(() -> unavailable.equals(ShadowToast.getTextOfLatestToast()));
    // The failure is reported as a 501 usage entry naming ExoPlayer's bad-HTTP-status error.
    until(() -> usage(1002).stream().anyMatch(u -> u.startsWith("501 ") && u.contains("ERROR_CODE_IO_BAD_HTTP_STATUS")));
    // No 202 report may appear for a stream that never played.
    assertEquals(0, count(1002, "202"));
  }

  @Test
  public void anM3u8UrlIsOpenedAsHls() throws Exception {
    // The address contains .m3u8 only in its query, which is still enough for it to be opened as
    // HLS.
    StationsCacheUtils.saveDetails(AppHost.app(), new StationDetails(1002, "Thames Talk", null,
        backend.baseUrl() + "/media/audio/station-1002.wav?list=.m3u8"));
    lastStation(1002, "Thames Talk");
    launch();

    miniPlayer(R.id.cont_media).performClick();

    // the stand-in answers with the WAV itself, which HLS reads as a malformed playlist
    until(() -> usage(1002).stream().anyMatch(u -> u.startsWith("501 ") && u.contains("ERROR_CODE_PARSING_MANIFEST_MALFORMED")));
    // No 202 report appears, since the malformed manifest stops playback.
    assertEquals(0, count(1002, "202"));
  }
}
