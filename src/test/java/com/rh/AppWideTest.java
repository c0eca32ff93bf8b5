package com.rh;

import static com.rh.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rh.stub.BackendStub;
import com.rh.ui.contactus.ContactUsActivity;
import com.rh.ui.contactus.ContactUsResponseActivity;
import com.rh.utils.BackendLogger;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** App-wide jobs: language, contact us and its reply, exit, push token, error log, analytics, pref migration. */
@RunWith(RobolectricTestRunner.class)
public class AppWideTest {
  /**
   * The upper bound for any single polling wait.
   */
  private static final Duration WAIT = Duration.ofSeconds(20);

  /**
   * Each test gets its own state file, and JUnit deletes the folder afterwards.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private BackendStub backend;
  private Path stateFile;
  private String username;

  @Before
  public void setUp() throws Exception {
    // The providers, Firebase's init provider among them, are created before anything else, as at
    // process start.
    AppHost.installProviders();
    stateFile = tmp.getRoot().toPath().resolve("state.json");
    backend = AppHost.startBackend(stateFile);
  }

  @After
  public void tearDown() {
    AppHost.stopBackend(backend);
  }


  private String http(String method, String path, String body) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create(backend.baseUrl() + path))
        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
        .build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  /** A user registered at the stand-in and stored as the app stores it; then MainActivity as launched. */
  private Activity startMain() throws Exception {
    // registerUser stores a username, a password and version 3, so the launch that follows goes
    // straight to MainActivity instead of the splash screen.
    username = AppHost.registerUser(backend);
    return AppHost.launch();
  }

  /** Waits until the stand-in's saved state of this user meets the condition. */
  private JsonNode userStateWhen(Predicate<JsonNode> condition) throws Exception {
    // The one-element array lets the lambda hand back the last parsed node.
    JsonNode[] user = new JsonNode[1];
    assertTrue(AppHost.idleUntil(() -> {
      try {
        // path gives a missing node rather than null while the user is absent. A file that is
        // absent or half written throws, and the catch turns that into another poll round.
        user[0] = new ObjectMapper().readTree(Files.readString(stateFile)).path("users").path(username);
        return condition.test(user[0]);
      } catch (Exception e) {
        return false;
      }
    }, WAIT));
    return user[0];
  }

  /** Runs until the app's HTTP tasks are done and their results delivered. */
  private static void settle() throws Exception {
    // Done means the AsyncTask pool has no running task and an empty queue. The final idle then
    // delivers the results those tasks posted to the main looper.
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    assertTrue(AppHost.idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), WAIT));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A tap on a toolbar overflow item. */
  private static void tapToolbar(Activity activity, int itemId) {
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    // performIdentifierAction only returns false for an unknown id, so the item's presence is
    // asserted first to make a wrong id fail loudly.
    assertNotNull(toolbar.getMenu().findItem(itemId));
    toolbar.getMenu().performIdentifierAction(itemId, 0);
  }

  private static Activity chooseLanguage(Activity main, int position) throws Exception {
    tapToolbar(main, R.id.toolbar_language);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The row is clicked with no view and with its position as the id. Choosing a language must
    // finish the current activity, and the activity it restarts is then started.
    dialog.getListView().performItemClick(null, position, position);
    assertTrue(main.isFinishing());
    return AppHost.startNextActivity();
  }

  /**
   * The language of the first locale in the activity's own resource configuration, which is where
   * a restart in another language shows.
   */
  private static String language(Activity activity) {
    return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
  }

  @Test
  public void languageMenuRestartsMainActivityInTheChosenLanguageAndDashesGoBackToTheSystemOne() throws Exception {
    Activity main = startMain();
    String system = language(main);

    // Row 12 is the entry that, by the assertions below, stores and applies "de". Row 0 goes back
    // to the system language.
    Activity german = chooseLanguage(main, 12);

    assertEquals("de", prefs().getString("language", null));
    assertEquals(MainActivity.class, german.getClass());
    assertEquals("de", language(german));

    Activity back = chooseLanguage(german, 0);

    assertEquals(system, prefs().getString("language", null));
    assertEquals(system, language(back));
  }

  private ContactUsActivity openContactUs(Activity main) throws Exception {
    tapToolbar(main, R.id.toolbar_contact_us);
    // The cast fails if anything other than ContactUsActivity was asked for.
    return (ContactUsActivity) AppHost.startNextActivity();
  }

  private int sendContactMessage(ContactUsActivity contact, String message) throws Exception {
    ((EditText) contact.findViewById(R.id.message_input)).setText(message);
    contact.findViewById(R.id.button_send).performClick();
    // Sending is asynchronous, and the stored contactUsId is the sign that it finished. Since
    // contains is checked first, the -1 default below is never returned.
    assertTrue(AppHost.idleUntil(() -> prefs().contains("contactUsId"), WAIT));
    assertTrue(contact.isFinishing());
    return prefs().getInt("contactUsId", -1);
  }

  @Test
  public void contactUsSendsTheTypedMessageAndKeepsItsIdButNotAnEmptyOne() throws Exception {
    ContactUsActivity contact = openContactUs(startMain());

    // Sending with an empty field gives only the toast. The same activity then sends a typed
    // message.
    contact.findViewById(R.id.button_send).performClick();
    assertEquals(contact.getString(R.string.contact_us_enter_message), ShadowToast.getTextOfLatestToast());
    int id = sendContactMessage(contact, "Where is my station?");

    // Messages are keyed by their id as text. A size of 1 shows that the empty attempt stored
    // nothing.
    JsonNode message = new ObjectMapper().readTree(Files.readString(stateFile)).path("contactUs");
    assertEquals(1, message.size());
    assertEquals("Where is my station?", message.path(String.valueOf(id)).path("message").asText());
    assertEquals(username, message.path(String.valueOf(id)).path("username").asText());
  }

  @Test
  public void contactReplyOpensOnTheFirstStartAfterTheOperatorWroteItAndOnlyOnce() throws Exception {
    int id = sendContactMessage(openContactUs(startMain()), "Hello");
    // The launch before any reply exists: settle lets the app's reply check finish, and no
    // activity may be asked for.
    AppHost.launch();
    settle();
    assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

    // The reply contains HTML markup. The screen must show only its text, "Found it".
    http("POST", "/operator/contactus/" + id + "/reply", "<b>Found</b> it");
    AppHost.launch();
    assertTrue(AppHost.idleUntil(() -> shadowOf(AppHost.app()).peekNextStartedActivity() != null, WAIT));
    Activity reply = AppHost.startNextActivity();
    assertEquals(ContactUsResponseActivity.class, reply.getClass());
    assertEquals("Found it", ((TextView) reply.findViewById(R.id.text_response)).getText().toString());

    // The third launch asks for nothing, so a reply opens only once.
    AppHost.launch();
    settle();
    assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
  }

  @Test
  public void exitClosesMainActivity() throws Exception {
    Activity main = startMain();

    tapToolbar(main, R.id.toolbar_exit);

    assertTrue(main.isFinishing());
  }

  @Test
  public void firebaseStartsFromTheAppConfigAndAFailedTokenSendsNothing() throws Exception {
    Activity main = startMain();
    // The FirebaseApp set up by the init provider carries the app id from the app's own resources.
    assertEquals(main.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());

    // No Google Play services here: the token request fails, as MainActivity's did.
    Task<String> token = FirebaseMessaging.getInstance().getToken();
    assertTrue(AppHost.idleUntil(token::isComplete, WAIT));
    settle();

    assertFalse(token.isSuccessful());
    assertFalse(main.isFinishing());
    assertTrue(userStateWhen(u -> !u.isMissingNode()).path("fcmToken").isNull());
  }

  @Test
  public void backendLoggerErrorReachesTheBackend() throws Exception {
    Activity main = startMain();

    // The status, the message and the exception's stack trace text must arrive together as one
    // errorLogs entry.
    BackendLogger.error(main, 601, "city", new IllegalStateException("no city"));

    JsonNode log = userStateWhen(u -> u.path("errorLogs").size() == 1).path("errorLogs").get(0);
    assertEquals(601, log.get("status").asInt());
    assertEquals("city", log.get("message").asText());
    assertTrue(log.get("stacktrace").asText().startsWith("java.lang.IllegalStateException: no city"));
  }

  @Test
  public void favoriteToggleWithItsAnalyticsEventsStoresTheFavorite() throws Exception {
    Activity main = startMain();
    TextView genre1 = main.findViewById(R.id.genre1);
    // The label starts as this placeholder and is replaced once the genres have loaded.
    String placeholder = main.getString(R.string.page_start_genre) + " 1";
    assertTrue(AppHost.idleUntil(() -> !genre1.getText().toString().equals(placeholder), WAIT));
    main.findViewById(R.id.genre1Cont).performClick();
    RecyclerView[] list = new RecyclerView[1];
    // The station list is created only after the genre click shows its fragment, so it is looked
    // up again on every poll.
    assertTrue(AppHost.idleUntil(() -> (list[0] = main.findViewById(R.id.station_list)) != null
        && list[0].getChildCount() > 0, WAIT));

    View first = list[0].getChildAt(0);
    first.findViewById(R.id.cont_favorite).performClick();

    String favorites = prefs().getString("favorites", "");
    assertFalse(favorites.isEmpty());
    assertEquals(favorites, userStateWhen(u -> u.path("favorites").size() == 1).path("favorites").get(0).asText());
  }

  /**
   * Commits the prepared preferences and then runs the application's onCreate again, as a new
   * process would, so the migration sees them. Robolectric already ran onCreate once, with empty
   * preferences, when the test started.
   */
  private void startProcess(SharedPreferences.Editor oldPrefs) {
    oldPrefs.commit();
    ((RadioHubApplication) AppHost.app()).onCreate();
  }

  @Test
  public void prefsFromVersion1AreClearedOnOneStartAndMovedToVersion3OnTheNext() {
    // Version 1 data takes two starts. The first clears username and cacheSearch and sets version
    // 2, and the second moves 2 to 3.
    startProcess(prefs().edit().putInt("version", 1).putString("username", "old").putString("cacheSearch", "x"));

    assertEquals(2, prefs().getInt("version", 0));
    assertNull(prefs().getString("username", null));
    assertNull(prefs().getString("cacheSearch", null));

    startProcess(prefs().edit());
    assertEquals(3, prefs().getInt("version", 0));
  }

  @Test
  public void prefsFromVersion2LoseOnlyTheSearchCacheAndVersion3StaysAsItIs() {
    // Version 2 reaches 3 in one start, and only cacheSearch is removed.
    startProcess(prefs().edit().putInt("version", 2).putString("username", "u1").putString("cacheSearch", "x"));

    assertEquals(3, prefs().getInt("version", 0));
    assertNull(prefs().getString("cacheSearch", null));
    assertEquals("u1", prefs().getString("username", null));

    // At version 3 a start changes nothing, so a new cacheSearch survives.
    startProcess(prefs().edit().putString("cacheSearch", "y"));
    assertEquals(3, prefs().getInt("version", 0));
    assertEquals("y", prefs().getString("cacheSearch", null));
  }
}
