/*
 * Robolectric tests that drive the app's Speaker AI screens through real views, popups, dialogs
 * and push messages against a BackendStub, then check the UI, the app's prefs and the state file
 * the stub writes. Each test follows the same order: setUp builds an in-memory State, the test may
 * edit it, startBackend writes it to a temporary JSON file and starts the stub on that file, and
 * startApp or a notification intent brings up MainActivity. The page and view helpers all read the
 * current activity held in main, and saved() re-reads the file to see what the stub persisted.
 * tearDown stops the stub after every test.
 */
package com.rh;

import static com.rh.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;
import com.rh.consts.Consts;
import com.rh.pojo.model.Station;
import com.rh.service.PushNotificationService;
import com.rh.stub.BackendStub;
import com.rh.stub.State;
import com.rh.ui.commons.PrefCommons;
import com.rh.ui.speakerai.SpeakeraiCandidatesFragment;
import com.rh.ui.speakerai.SpeakeraiHaulFragment;
import com.rh.ui.speakerai.SpeakeraiSpeakersFragment;
import com.rh.ui.speakerai.SpeakeraiYoutubeFragment;
import com.rh.ui.speakerai.SpeakeraiYoutubeInfoFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Speaker AI part 2: the speakers page and its actions, the training wizard and its pushes. */
@RunWith(RobolectricTestRunner.class)
public class SpeakeraiModelsTest {
  /**
   * Upper bound for every waitFor poll; a condition still false after 20 seconds fails the test
   * instead of hanging it.
   */
  private static final Duration WAIT = Duration.ofSeconds(20);
  /**
   * Used both to write the initial State and to read back what the stub has persisted.
   */
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Speaker id of u1's own model: its key in the models map, the id sent in the training push, and
   * the id filtered for in the haul table.
   */
  private static final int MINE = 50;

  /**
   * Fresh folder per test, holding the state file and the image files the picker tests write.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Stays null in tests that never start the stub; tearDown hands it to AppHost.stopBackend either
   * way.
   */
  private BackendStub backend;
  private Path stateFile;
  /** The stand-in's state at start: one user u1 with one trained model of their own. */
  private State state;
  /**
   * Reassigned by startApp, restoredOn and every test that opens the app from a notification, so
   * the helpers always look at the newest activity.
   */
  private MainActivity main;

  @Before
  public void setUp() throws Exception {
    AppHost.installProviders();
    state = new State();
    // Tests that create a new model expect it under id 100: diarized(), the pushes and step 3's
    // models.get(100) all use that value.
    state.nextModelId = 100;
    State.User u = new State.User();
    u.password = "p1";
    u.countryCode = "GB";
    u.quotas.putAll(Map.of("available", 3, "ytinfo", 5, "diarize", 3, "track", 3));
    State.Model m = new State.Model();
    m.speakerId = MINE;
    m.title = "My speaker";
    m.icon = "/media/image/speaker-50.png";
    m.maxProbability = 0.55;
    u.models.put(MINE, m);
    state.users.put("u1", u);
    // Only the path is set here; the file is written in startBackend.
    stateFile = tmp.getRoot().toPath().resolve("state.json");
  }

  @After
  public void tearDown() {
    AppHost.stopBackend(backend);
  }


  /**
   * Reads the whole file again on each call, so it reflects the stub's latest write; callers first
   * wait on the UI so that write has happened.
   */
  private State.User saved() throws Exception {
    return JSON.readValue(stateFile.toFile(), State.class).users.get("u1");
  }

  /** The stand-in on the state above, and the app's stored user for it. */
  private void startBackend() throws Exception {
    // The stub is started from the file path, so the state must be on disk before it starts.
    JSON.writeValue(stateFile.toFile(), state);
    backend = AppHost.startBackend(stateFile);
    // commit() stores the credentials synchronously, so they are in prefs before startApp launches
    // the activity.
    prefs().edit().putString("username", "u1").putString("password", "p1").commit();
  }

  /** The stand-in, and the app as its signed-up user opens it. */
  private void startApp() throws Exception {
    startBackend();
    main = (MainActivity) AppHost.launch();
  }

  private Fragment page() {
    // Null until the Speaker AI tab has put a fragment into this container.
    return main.getSupportFragmentManager().findFragmentById(R.id.contSpeaker);
  }

  /** A view of the page now shown in the Speaker AI tab. */
  private View onPage(int id) {
    // requireView throws when the fragment has no view yet, which is why callers wait with
    // waitForPage or an isShown check first.
    return page().requireView().findViewById(id);
  }

  private void waitFor(BooleanSupplier condition) throws InterruptedException {
    // idleUntil returns false on timeout, and assertTrue turns that into a failure.
    assertTrue(AppHost.idleUntil(condition, WAIT));
  }

  private void waitForPage(Class<? extends Fragment> cls) throws InterruptedException {
    // Both checks are needed: a fragment can be attached before its view exists, and onPage would
    // then throw.
    waitFor(() -> cls.isInstance(page()) && page().getView() != null);
  }

  /** The Speaker AI tab on its haul page, then that button of the page once shown. */
  private void openHaul(int button) throws InterruptedException {
    main.findViewById(R.id.navigation_speakerai).performClick();
    // The button is clicked only once shown, so the click reaches the haul page's view and not one
    // that is still loading.
    waitFor(() -> page() instanceof SpeakeraiHaulFragment && onPage(button).isShown());
    onPage(button).performClick();
  }

  /** A data message handed to the app's messaging service as Firebase does, off the main thread. */
  private void push(String type, int speakerId) throws Exception {
    PushNotificationService service = Robolectric.buildService(PushNotificationService.class).create().get();
    // Data values are strings, hence String.valueOf on the speaker id; the app reads the type and
    // speakerId keys.
    RemoteMessage message = new RemoteMessage.Builder("x").addData("type", type)
        .addData("speakerId", String.valueOf(speakerId)).build();
    Thread firebase = new Thread(() -> service.onMessageReceived(message));
    firebase.start();
    // The thread is polled through waitFor rather than joined, so a push that never finishes fails
    // after WAIT.
    waitFor(() -> !firebase.isAlive());
  }

  private Notification notification(int id) {
    // Returns null when nothing was posted under that id, so the later contentIntent access fails
    // the test.
    return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  /** The stand-in has diarized the first video for speaker 100; the app holds the video's info. */
  private void diarized() {
    State.Diarization d = new State.Diarization();
    d.yid = "stubVideo01";
    // Must run before startBackend so the diarization is in the file the stub reads.
    state.users.get("u1").diarizations.put(100, d);
    // Puts the wizard's prefs as step 2 leaves them; the length 1520 seconds is 25 × 60 + 20, the
    // 25:20 shown in step 1.
    prefs().edit().putString("speakeraiYoutubeYid", "stubVideo01").putString("speakeraiYoutubeTitle", "Morning show")
        .putInt("speakeraiYoutubeLength", 1520).putInt("speakeraiDiarizationStartSpeakerId", 100).commit();
  }

  /** The Speaker AI tab, then the haul page's speakers button; returns the list once it has rows. */
  private RecyclerView openSpeakers() throws Exception {
    openHaul(R.id.button_speakers2);
    waitForPage(SpeakeraiSpeakersFragment.class);
    RecyclerView list = (RecyclerView) onPage(R.id.speakers_list);
    // Waits for exactly three rows; the tests use row 0 (u1's own model) and row 1 (a public model
    // of another user).
    waitFor(() -> list.getChildCount() == 3);
    return list;
  }

  /** The app brought back on that Speaker AI page after the system killed it, its state saved before onStop (as below API 28). */
  private void restoredOn(String page) {
    // These prefs choose the page the activity opens on.
    prefs().edit().putString("initPage", "speakerai").putString("initPageSpeakerai", page).commit();
    Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
    ActivityController<MainActivity> killed = Robolectric.buildActivity(MainActivity.class, launch).setup();
    // Runs the fragment transactions posted during setup, so the page fragment exists before its
    // state is saved.
    shadowOf(Looper.getMainLooper()).idle();
    Bundle saved = new Bundle();
    // Saving after pause and before stop follows the lifecycle order used below API 28.
    killed.pause().saveInstanceState(saved).stop().destroy();
    // A second activity from the same launch intent and the saved bundle, as the system recreates
    // a killed app.
    main = Robolectric.buildActivity(MainActivity.class, launch).setup(saved).get();
  }

  private static long playerThreads() {
    // Counts live threads with ExoPlayer's playback thread name, one per player not yet released.
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback") && t.isAlive()).count();
  }

  /** Taps the row's dots and the popup's item of that title. */
  private void popup(View row, String title) {
    row.findViewById(R.id.cont_dots).performClick();
    // The latest popup is the one the dots click just opened.
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    for (int i = 0; i < popup.getMenu().size(); i++) {
      if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
        // Calls the popup's listener with the matching item, as a tap on it would; only the first
        // match is used.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
        return;
      }
    }
    // Fails when the row's menu has no item of that title.
    throw new AssertionError("no popup item " + title);
  }

  /** In the station dialog the app shows: taps the row of that title, then Select. */
  private void selectStation(String title) throws InterruptedException {
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    // Station dialogs are framework AlertDialogs, which ShadowAlertDialog tracks; answer and tapOk
    // go through ShadowDialog for the other kind.
    android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ListView stations = dialog.getListView();
    // The station list fills after the dialog appears, so rows are clicked only once every adapter
    // item has a row view.
    waitFor(() -> stations.getChildCount() == stations.getAdapter().getCount());
    for (int i = 0; i < stations.getAdapter().getCount(); i++) {
      if (title.equals(((Station) stations.getAdapter().getItem(i)).getTitle())) {
        // Every row with the title is clicked; the loop does not stop at the first.
        shadowOf(stations).performItemClick(i);
      }
    }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /** Types into the app's input dialog and taps its positive button. */
  private static void answer(String input) {
    // The input dialog is an appcompat AlertDialog; its first EditText in the view tree takes the
    // input.
    androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    EditText edit = find(dialog.getWindow().getDecorView(), EditText.class);
    edit.setText(input);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs what the positive button posted to the main looper before the test goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String dialogMessage() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // Returns an empty string when no dialog has been shown, so string asserts still work.
    return dialog == null ? "" : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
  }

  /** The OK (positive) button of the dialog the app shows last. */
  private static void tapOk() {
    // The app shows both framework and appcompat dialogs, so the positive button is taken from
    // whichever class the last one has.
    Dialog dialog = ShadowDialog.getLatestDialog();
    (dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
        : ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Depth-first search returning the first view of that class in child order, or null when none.
   */
  private static <T extends View> T find(View v, Class<T> cls) {
    if (cls.isInstance(v)) {
      return cls.cast(v);
    }
    // The instanceof check sits in the loop condition, so a leaf view ends the search at once.
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T found = find(((ViewGroup) v).getChildAt(i), cls);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** Rows of the app's haul table (Room) for that speaker, read off the main thread as Room requires. */
  private static int haulRowsOf(int speakerId) {
    // supplyAsync runs the query on the common pool and join waits for it; mapping each matching
    // row to 1 and summing gives the count as an int.
    return CompletableFuture.supplyAsync(() -> ((RadioHubApplication) AppHost.app()).getDatabase().haulDao().getAll())
        .join().stream().filter(h -> h.getSpeakerId() == speakerId).mapToInt(h -> 1).sum();
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void speakersPageListsModelsWithStatusAndCounts() throws Exception {
    startApp();

    RecyclerView list = openSpeakers();

    assertEquals("My speaker", text(list.getChildAt(0), R.id.text_title));
    // Row 0 is u1's own trained model, shown as ready with no tracking count.
    assertEquals(main.getString(R.string.sai_ready_to_use), text(list.getChildAt(0), R.id.text_status));
    assertEquals("Weather presenter (public)", text(list.getChildAt(1), R.id.text_title));
    // Row 1 is another user's public model tracked on two stations; only it shows the eye icon.
    assertEquals("Stations tracked: 2", text(list.getChildAt(1), R.id.text_status));
    assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.img_eye).getVisibility());
    assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.img_eye).getVisibility());
  }

  @Test
  public void pagesRestoredByTheSystemStillSwitchPages() throws Exception {
    startBackend();
    // Each page is restored after a kill and must still go back to the haul page, proving the
    // restored fragments still switch pages.
    for (String page : List.of("speakers", "trainYoutube", "trainYoutubeInfo", "trainCandidates")) {
      restoredOn(page);
      // page() is checked for null first, since nothing may be in the container yet.
      waitFor(() -> page() != null && page().getView() != null);
      onPage(R.id.button_back).performClick();
      waitForPage(SpeakeraiHaulFragment.class);
    }
    // The haul page itself is restored last and must still open the speakers page.
    restoredOn("haul");
    waitFor(() -> onPage(R.id.button_speakers2).isShown());
    onPage(R.id.button_speakers2).performClick();
    waitForPage(SpeakeraiSpeakersFragment.class);
  }

  @Test
  public void startTrackingOnAFavouriteStation() throws Exception {
    startApp();
    // The favourite must be cached before the start-tracking dialog reads it; the assert expects
    // station 1003 listed under the title selected next.
    PrefCommons.addToFavorites(main, 1003);
    waitFor(() -> prefs().getString("cacheFavorites", null) != null);
    RecyclerView list = openSpeakers();

    popup(list.getChildAt(0), main.getString(R.string.sai_spupup_start_tracking));
    selectStation("Pennine Rock Radio");

    waitFor(() -> "Stations tracked: 1".equals(text(list.getChildAt(0), R.id.text_status)));
    assertEquals(Set.of(1003), saved().models.get(MINE).tracked.keySet());
  }

  @Test
  public void startTrackingWithoutAFavouriteStationSaysSo() throws Exception {
    startApp();
    RecyclerView list = openSpeakers();

    popup(list.getChildAt(0), main.getString(R.string.sai_spupup_start_tracking));

    // With no favourite stored, a message dialog comes up instead of the station list.
    assertEquals("Add favorite station first", dialogMessage());
  }

  @Test
  public void stopTrackingOnOneOfTwoStations() throws Exception {
    // Tracked maps station id to a timestamp; picking "Thames Talk" must leave only 1001, so that
    // title is station 1002.
    state.users.get("u1").models.get(MINE).tracked.putAll(Map.of(1001, 0L, 1002, 0L));
    startApp();
    RecyclerView list = openSpeakers();
    assertEquals("Stations tracked: 2", text(list.getChildAt(0), R.id.text_status));

    popup(list.getChildAt(0), main.getString(R.string.sai_spupup_stop_tracking));
    selectStation("Thames Talk");

    waitFor(() -> "Stations tracked: 1".equals(text(list.getChildAt(0), R.id.text_status)));
    assertEquals(Set.of(1001), saved().models.get(MINE).tracked.keySet());
  }

  @Test
  public void changePrecisionReloadsTheHaul() throws Exception {
    State.Model m = state.users.get("u1").models.get(MINE);
    m.maxProbability = 1.0;
    // 3 × 3,600,000 ms is 10,800,000 ms, a tracking start three hours back, so the haul has a span
    // to reload.
    m.tracked.put(1002, System.currentTimeMillis() - 3 * 3_600_000L);
    startApp();
    RecyclerView list = openSpeakers();

    popup(list.getChildAt(0), main.getString(R.string.sai_spupup_change_precision));
    answer("0.45");

    // Success means haul rows for MINE reach the Room table, the new precision is saved, and the
    // loader hides again.
    waitFor(() -> haulRowsOf(MINE) > 0);
    assertEquals(0.45, saved().models.get(MINE).maxProbability, 0);
    waitFor(() -> !onPage(R.id.contLoader).isShown());
  }

  @Test
  public void precisionOutOfRangeIsRefused() throws Exception {
    startApp();
    RecyclerView list = openSpeakers();

    popup(list.getChildAt(0), main.getString(R.string.sai_spupup_change_precision));
    // 0.3 is refused while 0.45 is accepted above; the loader never appears because no request is
    // made.
    answer("0.3");

    assertEquals("Invalid numeric value", ShadowToast.getTextOfLatestToast());
    assertEquals(View.GONE, onPage(R.id.contLoader).getVisibility());
  }

  @Test
  public void renameAModel() throws Exception {
    startApp();
    RecyclerView list = openSpeakers();

    popup(list.getChildAt(0), main.getString(R.string.sai_spupup_rename));
    answer("Morning host");

    waitFor(() -> "Morning host".equals(text(list.getChildAt(0), R.id.text_title)));
    assertEquals("Morning host", saved().models.get(MINE).title);
  }

  /** Answers the app's image picker as the system does, with a file the test wrote. */
  private void pickImage(String name, int size) throws Exception {
    File file = new File(tmp.getRoot(), name);
    // The file holds size zero bytes; only its length and name matter to the app's checks.
    Files.write(file.toPath(), new byte[size]);
    Uri uri = Uri.parse("content://com.rh.test.picked/" + name);
    // The provider answers the picked file's MIME type, while the content resolver shadow supplies
    // its bytes.
    Robolectric.setupContentProvider(PickedFiles.class, "com.rh.test.picked");
    // The supplier opens a new stream each time it is called; the checked exception is wrapped
    // because the supplier cannot throw one.
    shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> {
      try {
        return new FileInputStream(file);
      } catch (FileNotFoundException e) {
        throw new UncheckedIOException(e);
      }
    });
    // The popup click must already have started the picker; its intent is answered with RESULT_OK
    // and the file's URI.
    Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
  }

  @Test
  public void changeTheImageThroughThePicker() throws Exception {
    startApp();
    RecyclerView list = openSpeakers();

    // The menu item's title is the string resource with the accepted types appended.
    popup(list.getChildAt(0), main.getString(R.string.sai_spupup_change_image) + " (jpeg, png)");
    pickImage("face.png", 300);

    // The cached speakers JSON carries the new icon path once the upload is done; 50 in the path
    // is MINE.
    waitFor(() -> prefs().getString("speakeraiSpeakers", "").contains("/media/upload/speaker-50-"));
    String icon = saved().models.get(MINE).icon;
    assertTrue(icon.endsWith(".png"));
    // The stub keys uploads by the icon path without the /media/upload/ prefix; the stored bytes
    // must match the 300 written.
    assertEquals(300, JSON.readValue(stateFile.toFile(), State.class).uploads.get(icon.substring("/media/upload/".length())).length);
  }

  @Test
  public void imageTooBigOrOfAnotherTypeIsRefused() throws Exception {
    startApp();
    RecyclerView list = openSpeakers();
    String change = main.getString(R.string.sai_spupup_change_image) + " (jpeg, png)";

    popup(list.getChildAt(0), change);
    // 5,000,001 bytes is one byte over five million; the test expects this size to be refused.
    pickImage("big.png", 5_000_001);
    assertEquals("The image is too big", ShadowToast.getTextOfLatestToast());

    popup(list.getChildAt(0), change);
    // A .gif name makes the provider report image/gif, which the app refuses.
    pickImage("face.gif", 300);
    assertEquals("Upsupported image type", ShadowToast.getTextOfLatestToast());
  }

  /** The gallery app's provider of the picked files: their type (their bytes come registered). */
  public static class PickedFiles extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) {
      // Files ending in .png are image/png; any other name is image/gif.
      return uri.getPath().endsWith(".png") ? "image/png" : "image/gif";
    }
    /**
     * The remaining operations are not used by the app's picker handling and return null or 0.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void hideAndShowAnotherUsersModelInRecordings() throws Exception {
    startApp();
    RecyclerView list = openSpeakers();

    // Hiding or showing row 1's model changes the eye icon and u1's publicShow entry, keyed 9001
    // for that model.
    popup(list.getChildAt(1), main.getString(R.string.sai_spupup_hide_from_recordings));
    waitFor(() -> list.getChildAt(1).findViewById(R.id.img_eye).getVisibility() == View.GONE);
    assertEquals(false, saved().publicShow.get(9001));

    popup(list.getChildAt(1), main.getString(R.string.sai_spupup_show_from_recordings));
    waitFor(() -> list.getChildAt(1).findViewById(R.id.img_eye).getVisibility() == View.VISIBLE);
    assertEquals(true, saved().publicShow.get(9001));
  }

  @Test
  public void wizardStep1ChecksTheLinkAndStoresItsInfo() throws Exception {
    startApp();
    openHaul(R.id.button_train2);
    waitForPage(SpeakeraiYoutubeFragment.class);
    EditText link = (EditText) onPage(R.id.text_youtube_link);

    // A short link form whose video the stub reports under one minute; the error dialog keeps the
    // user on step 1.
    link.setText("https://youtu.be/stubVideo03");
    onPage(R.id.button_submit).performClick();
    waitFor(() -> ShadowDialog.getLatestDialog() != null);
    assertEquals("The video is too short: at least 1:00 is needed", dialogMessage());
    assertTrue(page() instanceof SpeakeraiYoutubeFragment);

    // The long link form is accepted; the yid is stored and step 2 shows the stub's title and
    // length.
    link.setText("https://www.youtube.com/watch?v=stubVideo01");
    onPage(R.id.button_submit).performClick();
    waitForPage(SpeakeraiYoutubeInfoFragment.class);
    assertEquals("stubVideo01", prefs().getString("speakeraiYoutubeYid", null));
    assertEquals("Morning show interview (stand-in video)", ((TextView) onPage(R.id.youtube_title)).getText().toString());
    assertEquals("25:20", ((TextView) onPage(R.id.video_length)).getText().toString());
  }

  @Test
  public void wizardStep2StartsDiarization() throws Exception {
    // With a video already in prefs, the train button opens step 2 directly.
    prefs().edit().putString("speakeraiYoutubeYid", "stubVideo01").putString("speakeraiYoutubeTitle", "Morning show")
        .putInt("speakeraiYoutubeLength", 1520).commit();
    startApp();
    openHaul(R.id.button_train2);
    waitForPage(SpeakeraiYoutubeInfoFragment.class);

    onPage(R.id.button_submit).performClick();

    // The speaker id the app stores must be the one the stub recorded the diarization under.
    waitFor(() -> prefs().contains("speakeraiDiarizationStartSpeakerId"));
    int speakerId = prefs().getInt("speakeraiDiarizationStartSpeakerId", -1);
    assertEquals("stubVideo01", saved().diarizations.get(speakerId).yid);
    // While the diarization runs, submit is disabled and the caution text is shown.
    waitFor(() -> !onPage(R.id.button_submit).isEnabled() && onPage(R.id.wait_caution).isShown());
  }

  @Test
  public void diarizationEndPushLoadsCandidatesNotifiesAndItsNotificationOpensStep3() throws Exception {
    diarized();
    // No activity is launched: the push is handled by the service alone, and the notification's
    // intent opens the app later.
    startBackend();

    push("speakeraiDiarizationEnd", 100);

    assertEquals(3, prefs().getInt("speakeraiDiarizationCandidatesCount", -1));
    // The push handler must release every lock it took once it has finished.
    assertFalse(AppHost.locksHeld(AppHost.app()));
    notification(Consts.NOTIFICATION_ID_DIARIZATION).contentIntent.send();
    main = (MainActivity) AppHost.startNextActivity();
    waitForPage(SpeakeraiCandidatesFragment.class);
    LinearLayout rows = (LinearLayout) onPage(R.id.candidatesCont);
    assertEquals(3, rows.getChildCount());
    // Row 1 is the first candidate, with a duration of 4:47.
    assertEquals("Speaker 1", text(rows.getChildAt(1), R.id.candidate_id));
    assertEquals("4:47", text(rows.getChildAt(1), R.id.candidate_duration));
  }

  @Test
  public void diarizationFailedPushSendsTheUserBackToStep2() throws Exception {
    diarized();
    // The app was last on step 3, but the failure push must send it back to step 2.
    prefs().edit().putString("initPage", "speakerai").putString("initPageSpeakerai", "trainCandidates").commit();
    startBackend();

    push("speakeraiDiarizationFailed", 100);
    notification(Consts.NOTIFICATION_ID_DIARIZATION_FAILED).contentIntent.send();
    main = (MainActivity) AppHost.startNextActivity();

    waitForPage(SpeakeraiYoutubeInfoFragment.class);
    assertTrue(onPage(R.id.button_submit).isEnabled());
    // Step 2 keeps the video title stored by diarized(), so the user can submit again.
    assertEquals("Morning show", ((TextView) onPage(R.id.youtube_title)).getText().toString());
  }

  /** Step 3 after the diarization push, opened from the Speaker AI tab. */
  private LinearLayout openCandidates() throws Exception {
    diarized();
    startBackend();
    push("speakeraiDiarizationEnd", 100);
    // Unlike the notification tests, the app is opened after the push, so step 3 comes from the
    // Speaker AI tab.
    main = (MainActivity) AppHost.launch();
    main.findViewById(R.id.navigation_speakerai).performClick();
    waitForPage(SpeakeraiCandidatesFragment.class);
    return (LinearLayout) onPage(R.id.candidatesCont);
  }

  @Test
  public void step3PlaysACandidateAndTrainsTheModelFromIt() throws Exception {
    View row = openCandidates().getChildAt(1);

    row.findViewById(R.id.cont_image_play).performClick();
    ImageView playing = row.findViewById(R.id.image_play);
    // Playing turns the icon purple and records that this candidate, SPEAKER_01, was listened to.
    assertEquals(R.drawable.volume_high_purple, shadowOf(playing.getDrawable()).getCreatedFromResId());
    assertTrue(prefs().getBoolean("speakeraiDiarizationCandidateListenedSPEAKER_01", false));
    row.findViewById(R.id.button_train).performClick();
    // The first OK confirms training; the wait dialog follows once the stub has stored the
    // candidate on model 100.
    tapOk();

    waitFor(() -> dialogMessage().startsWith("Please wait around 5-10 minutes"));
    assertEquals("SPEAKER_01", saved().models.get(100).candidateId);
    // Starting training clears the wizard's prefs, so a new wizard begins from step 1.
    assertTrue(!prefs().contains("speakeraiDiarizationCandidates") && !prefs().contains("speakeraiYoutubeYid"));
    tapOk();
    waitForPage(SpeakeraiHaulFragment.class);
  }

  @Test
  public void tappingThePlayingCandidateStopsAndReleasesItsPlayer() throws Exception {
    View row = openCandidates().getChildAt(1);
    // Baseline count, as other tests' players may still be alive in the same process.
    long players = playerThreads();
    row.findViewById(R.id.cont_image_play).performClick();
    assertEquals(players + 1, playerThreads());

    row.findViewById(R.id.cont_image_play).performClick();

    assertEquals(R.drawable.volume_high, shadowOf(((ImageView) row.findViewById(R.id.image_play)).getDrawable()).getCreatedFromResId());
    // The playback thread ends after release, so the count is polled rather than checked at once.
    waitFor(() -> playerThreads() <= players);
  }

  @Test
  public void trainingBeforeListeningIsRefused() throws Exception {
    View row = openCandidates().getChildAt(1);

    // Training is refused with a toast and no confirmation dialog until the candidate has been
    // played.
    row.findViewById(R.id.button_train).performClick();

    assertEquals("You didn't listen to audio sample", ShadowToast.getTextOfLatestToast());
    assertEquals(null, ShadowDialog.getLatestDialog());
  }

  @Test
  public void trainingEndPushReloadsModelsAndItsNotificationOpensSpeakers() throws Exception {
    startBackend();

    push("speakeraiTrainingEnd", MINE);

    // The training push reloads the cached models list, which then holds u1's model title.
    assertTrue(prefs().getString("speakeraiSpeakers", "").contains("My speaker"));
    assertFalse(AppHost.locksHeld(AppHost.app()));
    notification(Consts.NOTIFICATION_ID_TRAINING).contentIntent.send();
    main = (MainActivity) AppHost.startNextActivity();
    waitForPage(SpeakeraiSpeakersFragment.class);
    RecyclerView list = (RecyclerView) onPage(R.id.speakers_list);
    waitFor(() -> list.getChildCount() == 3);
  }
}
