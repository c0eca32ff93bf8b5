/*
 * Tests the alarm feature end to end: editing alarms in the alarms tab, uploading them to the
 * backend, scheduling through AlarmManager, an alarm firing, rescheduling at boot, and alarms
 * pushed through Firebase. Each test starts a BackendStub that writes its state to a temporary
 * JSON file, and registers a user with two favourite stations. Helpers write alarm slots straight
 * into preferences, poll the state file for uploads, and start the services named by captured
 * intents the way the system would. A fired alarm is simulated by starting the saved intent of the
 * scheduled PendingIntent.
 */
package com.rh;

import static com.rh.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.rh.service.AlarmService;
import com.rh.service.PlayerService;
import com.rh.service.PushNotificationService;
import com.rh.stub.BackendStub;
import com.rh.utils.AlarmUtils;

import java.nio.file.Path;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Alarms: the tab, upload and scheduling, firing, boot, and the pushed alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
  /**
   * Longest time any idleUntil poll may take before its assertion fails.
   */
  private static final Duration WAIT = Duration.ofSeconds(20);
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private BackendStub backend;
  private Path stateFile;

  @Before
  public void setUp() throws Exception {
    AppHost.installProviders();
    // The backend writes its state here, so tests can read what the app uploaded.
    stateFile = tmp.getRoot().toPath().resolve("state.json");
    backend = AppHost.startBackend(stateFile);
    AppHost.registerUser(backend);
    // Two favourites give the station dialog two rows; row 1 is station 1002, titled "Thames Talk"
    // in j21.
    prefs().edit().putString("favorites", "1001,1002").commit();
  }

  @After
  public void tearDown() {
    AppHost.stopBackend(backend);
  }


  private static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE));
  }

  /** Now plus some minutes, to the minute: the form an alarm's time takes. */
  private static ZonedDateTime at(long minutes) {
    // Cutting to the minute matters because a slot stores only hour and minute; at 10:37:42,
    // at(20) gives 10:57:00.
    return ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES).plusMinutes(minutes);
  }

  /** The app's repeat code of a day: "0" Monday ... "6" Sunday. */
  private static String day(ZonedDateTime t) {
    // getValue runs from 1 for Monday to 7 for Sunday, so subtracting one gives "0" to "6"; a
    // Wednesday gives "2".
    return String.valueOf(t.getDayOfWeek().getValue() - 1);
  }

  private static void assertMinute(ZonedDateTime expected, long millis) {
    // Compares whole minutes since the epoch, flooring both sides, so a trigger at 10:57:00.500
    // matches an expected 10:57.
    assertEquals(expected.toEpochSecond() / 60, millis / 60000);
  }

  /** An alarm slot as the app stores it once switched on; onceTime is t. */
  private static void putAlarm(int i, int stationId, ZonedDateTime t, String repeat) {
    // alarmCount only grows, from its default of 1; putAlarm(2, ...) makes it 2 and leaves slot 1
    // alone. onceTime keeps the full epoch millis, date included, so a once-alarm can fall on
    // another day, as in the midnight test.
    prefs().edit().putInt("alarmCount", Math.max(i, prefs().getInt("alarmCount", 1)))
        .putInt("alarmStationId" + i, stationId).putString("alarmStationTitle" + i, "S" + stationId)
        .putInt("alarmHour" + i, t.getHour()).putInt("alarmMinute" + i, t.getMinute())
        .putString("alarmRepeat" + i, repeat).putLong("alarmOnceTime" + i, t.toInstant().toEpochMilli())
        .putBoolean("alarmOnOff" + i, true).commit();
  }

  private static MainActivity alarmsTab() throws Exception {
    MainActivity main = (MainActivity) AppHost.launch();
    ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
    shadowOf(Looper.getMainLooper()).idle();
    return main;
  }

  private static void click(View v) {
    // Idling after each click runs posted work, such as showing a dialog, before the next step.
    v.performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void clickTab(MainActivity main, String label) {
    // Finds the toolbar tab whose label matches; "+" adds an alarm and numbered tabs pick a slot.
    // Throws AssertionError when no label matches.
    ViewGroup tabs = main.findViewById(R.id.toolbar_alarm_alarms_cont);
    for (int i = 0; i < tabs.getChildCount(); i++) {
      View tab = tabs.getChildAt(i);
      if (label.equals(((TextView) tab.findViewById(R.id.toolbar_alarm_text)).getText().toString())) {
        click(tab);
        return;
      }
    }
    throw new AssertionError("no tab " + label);
  }

  private static String text(MainActivity main, int id) {
    return ((TextView) main.findViewById(id)).getText().toString();
  }

  private static void positive(Dialog dialog) {
    click(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE));
  }

  private static void setTime(MainActivity main, int hour, int minute) {
    click(main.findViewById(R.id.contTime));
    // The time picker is expected to be the latest dialog shown after the click.
    TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateTime(hour, minute);
    positive(picker);
  }

  /** What the stand-in keeps for the user (a missing node while its state file is written). */
  private JsonNode user() {
    try {
      // Reads the file again on each call so polls see new uploads; a read that fails while the
      // file is being written returns a MissingNode, whose paths are all missing, so the poll just
      // tries again.
      return new ObjectMapper().readTree(stateFile.toFile()).path("users").path(prefs().getString("username", null));
    } catch (Exception e) {
      return com.fasterxml.jackson.databind.node.MissingNode.getInstance();
    }
  }

  /** The alarms the stand-in keeps for the user, once they satisfy done. */
  private JsonNode uploaded(Predicate<JsonNode> done) throws Exception {
    // Waits until the alarms node is an array that done accepts, then reads it again; that final
    // read returns the file as it stands then.
    assertTrue(AppHost.idleUntil(() -> user().path("alarms").isArray() && done.test(user().path("alarms")), WAIT));
    return user().path("alarms");
  }

  /** The next start the app asked of a service of this class (others skipped). */
  private static Intent started(Class<? extends Service> cls) throws Exception {
    // A one-element array lets the lambda pass the intent out. getNextStartedService takes intents
    // out of the queue, so those of other classes are thrown away and later calls cannot see them.
    Intent[] intent = new Intent[1];
    assertTrue(AppHost.idleUntil(() -> {
      Intent i;
      while ((i = shadowOf(AppHost.app()).getNextStartedService()) != null) {
        if (i.getComponent().getClassName().equals(cls.getName())) {
          intent[0] = i;
          return true;
        }
      }
      return false;
    }, WAIT));
    return intent[0];
  }

  /** Creates the service of the intent and hands it the intent, as the system does. */
  @SuppressWarnings("unchecked")
  private static ServiceController<Service> start(Intent intent) throws Exception {
    // The service class comes from the intent's component; startCommand(0, 1) passes flags 0 and
    // start id 1.
    return Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent)
        .create().startCommand(0, 1);
  }

  /** The stand-in has a usage report of the station playing (status 202). */
  private void assertPlays(int stationId) throws Exception {
    // Matches on text forms, so the id matches whether the backend stored it as a number or a
    // string.
    assertTrue(AppHost.idleUntil(() -> {
      for (JsonNode u : user().path("stationUsage")) {
        if (u.path("id").asText().equals("" + stationId) && u.path("status").asText().equals("202")) {
          return true;
        }
      }
      return false;
    }, WAIT));
  }

  private static RemoteMessage pushedAlarm(String baseUrl) {
    // A data message of type alarm for station 1002, with image and audio URLs served by the
    // backend.
    return new RemoteMessage.Builder("alarm@fcm").addData("type", "alarm").addData("stationId", "1002")
        .addData("stationTitle", "Thames Talk").addData("stationImageUrl", baseUrl + "/media/image/station-1002.png")
        .addData("stationMediaUrl", baseUrl + "/media/audio/station-1002.wav").build();
  }

  @Test
  public void j21AlarmsTabAddsSetsSwitchesOnAndDeletesAnAlarm() throws Exception {
    // With exact alarms allowed, switching an alarm on can schedule it.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    MainActivity main = alarmsTab();
    // Waits for the favourites cache, so the station dialog lists both stations.
    assertTrue(AppHost.idleUntil(() -> prefs().getString("cacheFavorites", null) != null, WAIT));

    clickTab(main, "+");
    // "+" added slot 2, so the count goes from 1 to 2.
    assertEquals(2, prefs().getInt("alarmCount", 1));
    ZonedDateTime time = at(180);
    setTime(main, time.getHour(), time.getMinute());
    click(main.findViewById(R.id.contStation));
    AlertDialog stations = (AlertDialog) ShadowDialog.getLatestDialog();
    ListView list = stations.getListView();
    // Row 1 is the second favourite, 1002.
    list.performItemClick(list.getChildAt(1), 1, 1);
    positive(stations);
    click(main.findViewById(R.id.contRepeat));
    Dialog repeat = ShadowDialog.getLatestDialog();
    // Ticking five weekdays should read back as "Mon,Tue,Wed,Thu,Fri".
    for (int id : new int[] {R.id.checkbox_monday, R.id.checkbox_tuesday, R.id.checkbox_wednesday,
        R.id.checkbox_thursday, R.id.checkbox_friday}) {
      click(repeat.findViewById(id));
    }
    positive(repeat);
    // While the alarm is off, the when-text stays empty; once it is on, it gives a relative time.
    assertEquals("", text(main, R.id.textWhen));
    click(main.findViewById(R.id.contOn));

    assertEquals(String.format("%02d:%02d", time.getHour(), time.getMinute()), text(main, R.id.textTime));
    assertEquals("Thames Talk", text(main, R.id.textStation));
    assertEquals("Mon,Tue,Wed,Thu,Fri", text(main, R.id.textRepeat));
    assertTrue(prefs().getBoolean("alarmOnOff2", false));
    assertTrue(text(main, R.id.textWhen), text(main, R.id.textWhen).matches(".*\\d+ (minute|hour|day).*"));

    click(main.findViewById(R.id.button_delete));
    positive(ShadowDialog.getLatestDialog());
    // After the delete is confirmed, the count drops back to 1, slot 2's keys are removed, and the
    // toolbar holds two children, the "+" tab among them.
    assertEquals(1, prefs().getInt("alarmCount", 1));
    assertFalse(prefs().contains("alarmRepeat2"));
    assertEquals(2, ((ViewGroup) main.findViewById(R.id.toolbar_alarm_alarms_cont)).getChildCount());
  }

  @Test
  public void j22EveryChangeUploadsTheAlarmsAndSchedulesTheNext() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    ZonedDateTime first = at(180);
    // The slot is stored switched off; opening the tab uploads it with onOff false.
    putAlarm(1, 1001, first, "once");
    prefs().edit().putBoolean("alarmOnOff1", false).commit();
    MainActivity main = alarmsTab();
    uploaded(a -> !a.get(0).get("onOff").asBoolean());

    // Switching on uploads onOff true and schedules one alarm, at the slot's minute, whose intent
    // starts AlarmService with the station id.
    click(main.findViewById(R.id.contOn));
    JsonNode sent = uploaded(a -> a.get(0).get("onOff").asBoolean()).get(0);
    assertEquals(1001, sent.get("stationId").asInt());
    assertEquals(first.getHour(), sent.get("hour").asInt());
    ScheduledAlarm next = alarms().peekNextScheduledAlarm();
    assertMinute(first, next.getTriggerAtMs());
    Intent fires = shadowOf(next.operation).getSavedIntent();
    assertEquals(AlarmService.class.getName(), fires.getComponent().getClassName());
    assertEquals(1001, fires.getIntExtra("serviceStationId", -1));

    ZonedDateTime later = at(300);
    // A new time is uploaded and replaces the earlier alarm instead of adding one, so exactly one
    // alarm stays scheduled.
    setTime(main, later.getHour(), later.getMinute());
    uploaded(a -> a.get(0).get("minute").asInt() == later.getMinute() && a.get(0).get("hour").asInt() == later.getHour());
    assertEquals(1, alarms().getScheduledAlarms().size());
    assertMinute(later, alarms().peekNextScheduledAlarm().getTriggerAtMs());

    // Switching off uploads onOff false and cancels the scheduled alarm.
    click(main.findViewById(R.id.contOff));
    uploaded(a -> !a.get(0).get("onOff").asBoolean());
    assertNull(alarms().peekNextScheduledAlarm());
  }

  @Test
  public void j23FiredAlarmPlaysItsStationShowsThePlayerAndSchedulesTheNext() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // A once-alarm in 10 minutes and a daily one in 20, so the once-alarm is scheduled first.
    putAlarm(1, 1001, at(10), "once");
    ZonedDateTime daily = at(20);
    putAlarm(2, 1002, daily, "0,1,2,3,4,5,6");
    MainActivity main = (MainActivity) AppHost.launch();
    View player = main.findViewById(R.id.fragment_player_cont);
    assertEquals(View.GONE, player.getVisibility());

    // Fires the alarm by starting the service in the saved intent of the scheduled PendingIntent.
    ServiceController<Service> alarm = start(shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent());

    // AlarmService must start PlayerService with the station, its media URL and the alarm flag,
    // and show the player.
    Intent play = started(PlayerService.class);
    assertEquals(1001, play.getIntExtra("serviceStationId", -1));
    assertEquals(backend.baseUrl() + "/media/audio/station-1001.wav", play.getStringExtra("mediaUrl"));
    assertTrue(play.getBooleanExtra("alarm", false));
    assertEquals(View.VISIBLE, player.getVisibility());
    // The fired once-alarm switches off while the daily one stays on, and the daily one, for 1002,
    // becomes the next scheduled.
    assertFalse(prefs().getBoolean("alarmOnOff1", true));
    assertTrue(prefs().getBoolean("alarmOnOff2", false));
    ScheduledAlarm next = alarms().peekNextScheduledAlarm();
    assertMinute(daily, next.getTriggerAtMs());
    assertEquals(1002, shadowOf(next.operation).getSavedIntent().getIntExtra("serviceStationId", -1));
    // the player has the station: the alarm's service stops and lets go of its locks
    assertTrue(shadowOf(alarm.get()).isStoppedBySelf());
    alarm.destroy();
    // After destroy, the alarm service must hold no locks.
    assertFalse(AppHost.locksHeld(alarm.get()));
    // Running the captured player intent must end in a 202 usage report for the alarm's station.
    start(play);
    assertPlays(1001);
  }

  @Test
  public void j24BootCompletedReschedulesTheNextAlarm() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    ZonedDateTime daily = at(20);
    putAlarm(1, 1002, daily, "0,1,2,3,4,5,6");

    // Only a boot broadcast, with no activity launched, must schedule the stored daily alarm
    // again.
    AppHost.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();

    ScheduledAlarm next = alarms().peekNextScheduledAlarm();
    assertNotNull(next);
    assertMinute(daily, next.getTriggerAtMs());
    assertEquals(1002, shadowOf(next.operation).getSavedIntent().getIntExtra("serviceStationId", -1));
  }

  @Test
  public void j25PushedAlarmNearAnAlarmPlaysTheStation() throws Exception {
    // no exact-alarm grant: the push is the backup of an alarm the device could not schedule
    putAlarm(1, 1001, at(2), "once");
    // on a device a push arrives as this broadcast, for Firebase's receiver to hand to the service
    ActivityInfo receiver = AppHost.app().getPackageManager().queryBroadcastReceivers(new Intent(
        "com.google.android.c2dm.intent.RECEIVE").setPackage(AppHost.app().getPackageName()), 0).get(0).activityInfo;
    // The push has to reach the manifest's receiver, guarded by the SEND permission.
    assertEquals("com.google.firebase.iid.FirebaseInstanceIdReceiver", receiver.name);
    assertEquals("com.google.android.c2dm.permission.SEND", receiver.permission);
    PushNotificationService push = Robolectric.buildService(PushNotificationService.class).create().get();

    // The pushed alarm arrives two minutes before a stored once-alarm; the service must hold no
    // locks once the call returns, and the player is started with the pushed station 1002, not the
    // slot's 1001, with source "6".
    push.onMessageReceived(pushedAlarm(backend.baseUrl()));
    assertFalse(AppHost.locksHeld(push));

    Intent play = started(PlayerService.class);
    assertEquals(1002, play.getIntExtra("serviceStationId", -1));
    assertEquals("6", play.getStringExtra("serviceStationIdSource"));
    assertEquals(1002, prefs().getInt("playerStationId", -1));
    start(play);
    assertPlays(1002);
  }

  @Test
  public void pushedAlarmFarFromAnyAlarmPlaysNothing() throws Exception {
    // Three hours away from the only alarm, the same push starts no service and leaves
    // playerStationId at -1.
    putAlarm(1, 1001, at(180), "once");
    PushNotificationService push = Robolectric.buildService(PushNotificationService.class).create().get();

    push.onMessageReceived(pushedAlarm(backend.baseUrl()));
    shadowOf(Looper.getMainLooper()).idle();

    assertNull(shadowOf(AppHost.app()).getNextStartedService());
    assertEquals(-1, prefs().getInt("playerStationId", -1));
  }

  @Test
  public void nextAlarmAcrossMidnightWeekdaysAndOnceAlarms() {
    Context app = AppHost.app();
    // A minute in the past, so today's occurrence is already over.
    ZonedDateTime passed = at(-1);
    // a once-alarm whose time passed today rings tomorrow
    putAlarm(1, 1001, passed.plusDays(1), "once");
    AlarmUtils.NextAlarm next = AlarmUtils.getNextAlarm(null, null, app);
    assertMinute(passed.plusDays(1), next.getTime().getTimeInMillis());
    // alarmIndexOnce gives the once-alarm's slot, so the slot can be switched off when it fires.
    assertEquals(1, (int) next.getAlarmIndexOnce());
    // a weekday alarm of today's passed time rings a week later; of tomorrow's, tomorrow
    putAlarm(1, 1001, passed, day(passed));
    // Today's day code with a passed time gives seven days later.
    assertMinute(passed.plusDays(7), AlarmUtils.getNextAlarm(null, null, app).getTime().getTimeInMillis());
    // Days today+3 and today+1 give tomorrow, the nearer of the two.
    putAlarm(1, 1001, passed, day(passed.plusDays(3)) + "," + day(passed.plusDays(1)));
    assertMinute(passed.plusDays(1), AlarmUtils.getNextAlarm(null, null, app).getTime().getTimeInMillis());
    // an earlier weekday alarm takes the lead from a once-alarm, which must stay on when it fires
    ZonedDateTime soon = at(60);
    putAlarm(1, 1001, at(120), "once");
    putAlarm(2, 1002, soon, day(soon));
    next = AlarmUtils.getNextAlarm(null, null, app);
    assertMinute(soon, next.getTime().getTimeInMillis());
    assertEquals(1002, (int) next.getStationId());
    // -1 means the next alarm is not a once-alarm, so the once-alarm in slot 1 stays on.
    assertEquals(-1, (int) next.getAlarmIndexOnce());
    // a once-alarm whose time is over switches off
    prefs().edit().clear().commit();
    ZonedDateTime over = at(-60);
    putAlarm(1, 1001, over, "once");
    // An hour-old once-alarm gives no next time, switches its slot off and records its time in
    // alarmPrevTime.
    assertNull(AlarmUtils.getNextAlarm(null, null, app).getTime());
    assertFalse(prefs().getBoolean("alarmOnOff1", true));
    assertEquals(over.toInstant().toEpochMilli(), prefs().getLong("alarmPrevTime", 0));
  }

  @Test
  public void alarmWithoutStationOrRepeatCannotBeSwitchedOn() throws Exception {
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    // With no favourites, the station dialog only asks the user to add one.
    prefs().edit().remove("favorites").commit();
    MainActivity main = alarmsTab();

    click(main.findViewById(R.id.contStation));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(AppHost.app().getString(R.string.alarms_add_favorite_station),
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    click(main.findViewById(R.id.contOn));
    assertEquals(AppHost.app().getString(R.string.alarms_fill_all_fields), ShadowToast.getTextOfLatestToast());

    prefs().edit().putInt("alarmStationId1", 1001).putString("alarmStationTitle1", "Harbour Pop 98").commit();
    click(main.findViewById(R.id.contRepeat));
    Dialog repeat = ShadowDialog.getLatestDialog();
    click(repeat.findViewById(R.id.checkbox_once));
    positive(repeat);
    ShadowToast.reset();
    // A slot with a station and the once box clicked is still refused with the fill-all-fields
    // toast, stays off and schedules nothing.
    click(main.findViewById(R.id.contOn));

    assertEquals(AppHost.app().getString(R.string.alarms_fill_all_fields), ShadowToast.getTextOfLatestToast());
    assertFalse(prefs().getBoolean("alarmOnOff1", false));
    assertNull(alarms().peekNextScheduledAlarm());
  }

  @Test
  public void sixthAlarmIsNotAdded() throws Exception {
    MainActivity main = alarmsTab();
    for (int i = 2; i <= 5; i++) {
      clickTab(main, "+");
      // Each "+" selects the new slot, so alarmUiIndex follows it from 2 up to 5.
      assertEquals(i, prefs().getInt("alarmUiIndex", 1));
    }

    // With five alarms the toolbar holds five tabs and the last is labelled "5", so no "+" tab is
    // left to add a sixth.
    assertEquals(5, prefs().getInt("alarmCount", 1));
    ViewGroup tabs = main.findViewById(R.id.toolbar_alarm_alarms_cont);
    assertEquals(5, tabs.getChildCount());
    assertEquals("5", ((TextView) tabs.getChildAt(4).findViewById(R.id.toolbar_alarm_text)).getText().toString());
  }
}
