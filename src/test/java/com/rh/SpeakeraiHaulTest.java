/*
 * Robolectric tests that drive the app's Speaker AI tab against a local test backend whose state
 * is saved to a JSON file. Each test launches the app, waits on the main looper until the
 * recordings list or preferences show the expected state, and plays the system's part by hand.
 * That means completing DownloadManager requests, starting requested services and registering
 * media durations. Helpers read the same recordings back from Room and regroup them in page order,
 * so assertions can use list positions without fixed ids. The last three tests call the grouping
 * and excerpt utilities directly on handmade rows.
 */
package com.rh;

import static com.rh.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rh.database.dao.HaulDao;
import com.rh.database.entity.HaulEntity;
import com.rh.network.OkHttpHelper;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationRecordingGroupView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerStationRecordingView;
import com.rh.pojo.model.speaker.SpeakerHaulSpeakerView;
import com.rh.pojo.pojo.Excerpt;
import com.rh.service.SpeakeraiPlayerService;
import com.rh.stub.BackendStub;
import com.rh.ui.speakerai.SpeakeraiHaulFragment;
import com.rh.ui.speakerai.SpeakeraiYoutubeFragment;
import com.rh.ui.speakeraiplayer.SpeakeraiPlayerActivity;
import com.rh.utils.HaulHasteUtils;
import com.rh.utils.HaulUtils;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Speaker AI, part 1: page routing, quotas, recordings (haul), downloads, the two players, clean files. */
@RunWith(RobolectricTestRunner.class)
public class SpeakeraiHaulTest {
  /**
   * Upper bound for every wait on the app; long because downloads, players and services run on
   * their own threads.
   */
  private static final Duration WAIT = Duration.ofSeconds(30);
  /**
   * Parses the backend's saved state file and the downloads list kept in preferences.
   */
  private static final ObjectMapper JSON = new ObjectMapper();
  /**
   * Backend started fresh for each test; its state is persisted to the path in state.
   */
  private BackendStub backend;
  private Path state;
  private String username;
  /**
   * One live controller per service class, so repeated start intents reach the same instance as
   * they would on a device; tearDown destroys whatever is left.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  /**
   * Increasing start id handed to each onStartCommand, never reused within a test.
   */
  private int startId;

  @Before
  public void setUp() throws Exception {
    AppHost.installProviders();
    // The temp file is deleted right away so only a free path is kept; played() treats the file's
    // absence as nothing reported yet.
    state = Files.createTempFile("stand-in", ".json");
    Files.delete(state);
    backend = AppHost.startBackend(state);
    // The registered username is the key under which played() finds this user's usage reports in
    // the state file.
    username = AppHost.registerUser(backend);
  }

  @After
  public void tearDown() throws Exception {
    services.values().forEach(ServiceController::destroy); // their threads would outlive the test in this process
    AppHost.stopBackend(backend);
    Files.deleteIfExists(state);
  }


  /**
   * Fetches a URL's body with the JDK client, outside the app, so completed downloads hold exactly
   * what the backend serves.
   */
  private static byte[] get(String url) throws Exception {
    return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
        HttpResponse.BodyHandlers.ofByteArray()).body();
  }

  /**
   * Directory where the app's downloaded recordings end up; tests count its files to check
   * downloads and cleaning.
   */
  private static File downloadDir() {
    return new File(AppHost.app().getExternalFilesDir(Environment.DIRECTORY_MUSIC), "radiohubai");
  }

  private static <T, R> List<R> map(List<T> list, Function<T, R> f) {
    return list.stream().map(f).collect(Collectors.toList());
  }

  /** Launches the app and taps the Speaker AI tab. */
  private static FragmentActivity openSpeakerTab() throws Exception {
    // The performed click only posts work, so the main looper is idled before the tab's fragment
    // is looked up.
    FragmentActivity main = (FragmentActivity) AppHost.launch();
    main.findViewById(R.id.navigation_speakerai).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    return main;
  }

  /** The Speaker AI tab once the recordings are shown. */
  private static FragmentActivity openHaul() throws Exception {
    FragmentActivity main = openSpeakerTab();
    // Recordings arrive asynchronously from the backend, so this polls until at least one group
    // row exists.
    assertTrue(AppHost.idleUntil(() -> !rows(main, R.id.text_probability).isEmpty(), WAIT));
    return main;
  }

  /** Rows of the recordings list holding the view: speakers (img_expand), stations (cont_haste), groups (text_probability). */
  private static List<View> rows(Activity main, int id) {
    // Every row type is a direct child of contHaul; a row is classified by which child id it
    // contains, and a missing container yields an empty list.
    ViewGroup haul = main.findViewById(R.id.contHaul);
    List<View> rows = new ArrayList<>();
    for (int i = 0; haul != null && i < haul.getChildCount(); i++) {
      if (haul.getChildAt(i).findViewById(id) != null) {
        rows.add(haul.getChildAt(i));
      }
    }
    return rows;
  }

  /** The group rows under the station-th station row. */
  private static List<View> groupsOf(Activity main, int station) {
    // Relies on group rows sitting directly after their station row as siblings; the loop stops at
    // the first sibling with no probability text, which is the next station or speaker row.
    View first = rows(main, R.id.cont_haste).get(station);
    ViewGroup haul = (ViewGroup) first.getParent();
    List<View> groups = new ArrayList<>();
    for (int i = haul.indexOfChild(first) + 1; i < haul.getChildCount()
        && haul.getChildAt(i).findViewById(R.id.text_probability) != null; i++) {
      groups.add(haul.getChildAt(i));
    }
    return groups;
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  private static String text(Activity activity, int id) {
    return text(activity.getWindow().getDecorView(), id);
  }

  private static boolean shown(View row, int id) {
    return row.findViewById(id).getVisibility() == View.VISIBLE;
  }

  /** The app's Room rows; rows given are stored first (off the main thread, as Room wants). */
  private static List<HaulEntity> roomRows(HaulEntity... insert) throws Exception {
    // Room rejects queries on the main thread, so the insert and read run on a new thread; join()
    // waits for it and makes the filled list visible here.
    HaulDao dao = ((RadioHubApplication) AppHost.app()).getDatabase().haulDao();
    List<HaulEntity> rows = new ArrayList<>();
    Thread t = new Thread(() -> {
      // With no arguments this inserts nothing and the call only reads.
      dao.insertAll(insert);
      rows.addAll(dao.getAll());
    });
    t.start();
    t.join();
    return rows;
  }

  /**
   * Builds a Room row whose titles and icon come from the ids, so assertions can predict them,
   * with a one-value probability list.
   */
  private static HaulEntity haul(int speakerId, int isMy, int stationId, String groupId, int haulId, long at, double max, String url) {
    HaulEntity h = new HaulEntity();
    h.setSpeakerId(speakerId);
    h.setSpeakerTitle("speaker " + speakerId);
    h.setSpeakerIcon("icon" + speakerId);
    h.setIsMy(isMy);
    h.setStationId(stationId);
    h.setStationTitle("station " + stationId);
    h.setGroupId(groupId);
    h.setHaulId(haulId);
    h.setHaulAt(at);
    h.setMaxProbability(max);
    h.setProbabilityJson("[0.1]");
    h.setUrl(url);
    return h;
  }

  /** Room's recordings as the page lists them: stations (public speakers, then stations, by id descending), newest group first, recordings by time. */
  private static List<List<List<HaulEntity>>> roomStations() throws Exception {
    // The grouping key puts speaker id above station id: speaker 7 station 100 gives -700100,
    // speaker 5 station 200 gives -500200, speaker 5 station 100 gives -500100, and TreeMap's
    // ascending order sorts them in that order, that is by id descending. Within a station,
    // recordings are grouped by group id, each group is sorted by time, and groups are ordered by
    // their first recording, newest first.
    return roomRows().stream()
        .collect(Collectors.groupingBy(h -> -h.getSpeakerId() * 100_000L - h.getStationId(), TreeMap::new, Collectors.toList()))
        .values().stream().map(station -> station.stream().collect(Collectors.groupingBy(HaulEntity::getGroupId)).values().stream()
            .map(g -> g.stream().sorted(Comparator.comparing(HaulEntity::getHaulAt)).collect(Collectors.toList()))
            .sorted(Comparator.comparing((List<HaulEntity> g) -> g.get(0).getHaulAt()).reversed()).collect(Collectors.toList()))
        .collect(Collectors.toList());
  }

  /** {station, group}: the first station of several groups with a group of at least that many recordings. */
  private static int[] find(int recordings) throws Exception {
    // Scans in page order and returns the first match, so the indexes can be passed straight to
    // groupsOf and roomStations.
    List<List<List<HaulEntity>>> stations = roomStations();
    for (int s = 0; s < stations.size(); s++) {
      // Stations with a single group are skipped, because callers also need a neighbouring group.
      for (int g = 0; stations.get(s).size() > 1 && g < stations.get(s).size(); g++) {
        if (stations.get(s).get(g).size() >= recordings) {
          return new int[] {s, g};
        }
      }
    }
    throw new AssertionError("no station of several groups with a group of " + recordings + " recordings");
  }

  /** Completes the app's downloads as the system would: the file written where the request points, status successful. */
  private static void completeDownloads() throws Exception {
    DownloadManager dm = (DownloadManager) AppHost.app().getSystemService(Context.DOWNLOAD_SERVICE);
    // Request ids from zero up to the shadow's request count are tried; an id with no request is
    // skipped.
    for (long id = 0; id < shadowOf(dm).getRequestCount(); id++) {
      DownloadManager.Request request = shadowOf(dm).getRequest(id);
      // Already completed requests are left alone, so calling this again only completes requests
      // made since.
      if (request != null && shadowOf(request).getStatus() != DownloadManager.STATUS_SUCCESSFUL) {
        // Writes the backend's bytes to the request's destination path, as the system would before
        // reporting success.
        Files.write(Path.of(shadowOf(request).getDestination().getPath()), get(shadowOf(request).getUri().toString()));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
      }
    }
  }

  /** Taps a group row's download control, completes the downloads and waits for the app to see them done. */
  private static void download(View group) throws Exception {
    group.findViewById(R.id.cont_media_download).performClick();
    completeDownloads();
    // The pending list in preferences back to empty means the app has processed every completion,
    // not just this group's.
    assertTrue(AppHost.idleUntil(() -> shown(group, R.id.cont_media_play) && prefs().getString("speakeraiDownloads", "").equals("{\"files\":[]}"), WAIT));
  }

  /** Starts the services the app asked for as the system would: one instance a class, gone after stopSelf. */
  private void deliverStartedServices() throws Exception {
    Intent intent;
    while ((intent = shadowOf(AppHost.app()).getNextStartedService()) != null) {
      // The class comes from the intent's component, so only explicit service intents can be
      // delivered this way.
      Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      if (!services.containsKey(cls)) {
        services.put(cls, Robolectric.buildService(cls, intent).create());
      }
      // Each intent goes through the same controller in arrival order, mirroring how the system
      // queues start commands.
      services.get(cls).withIntent(intent).startCommand(0, ++startId);
      // A service that called stopSelf is destroyed and forgotten, so the next start intent for
      // that class creates a new instance and an empty services map means no service is left
      // running.
      if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
        services.remove(cls).destroy();
      }
    }
  }

  private static android.app.Notification notification(int id) {
    return shadowOf((NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
  }

  /**
   * The center icon's state is read from the resource id its drawable was created from.
   */
  private static int centerIcon(Activity player) {
    return shadowOf(((ImageView) player.findViewById(R.id.player_center_icon)).getDrawable()).getCreatedFromResId();
  }

  private static List<String> ids(List<HaulEntity> group) {
    return map(group, h -> String.valueOf(h.getHaulId()));
  }

  /** The recordings the stand-in was told started to play (haul usage 205), in order. */
  private List<String> played() {
    List<String> ids = new ArrayList<>();
    try {
      // Collects, in saved order, the id of each usage report for this user whose status is 205.
      JSON.readTree(state.toFile()).path("users").path(username).path("haulUsage").forEach(u -> {
        if (u.get("status").asText().equals("205")) {
          ids.add(u.get("id").asText());
        }
      });
    } catch (IOException e) { // not saved yet
    }
    return ids;
  }

  // ------------------------------------------------------------------ jobs

  @Test
  public void speakerTabShowsThePageNamedByInitPageSpeakerai() throws Exception {
    FragmentActivity main = openSpeakerTab();

    assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contSpeaker) instanceof SpeakeraiHaulFragment);
    assertEquals(main.getString(R.string.sai_subtitle), text(main, R.id.toolbar_subtitle));

    // A reopened main screen follows this preference rather than the default page.
    prefs().edit().putString("initPageSpeakerai", "trainYoutube").commit();
    FragmentActivity again = (FragmentActivity) AppHost.launch(); // reopens on the tab it was left on

    assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.contSpeaker) instanceof SpeakeraiYoutubeFragment);
    assertEquals(again.getString(R.string.sai_subtitle_train_1), text(again, R.id.toolbar_subtitle));
  }

  /** Visibility of header 1, header 2, footer 10 and footer 11. */
  private static List<Boolean> buttons(Activity main) {
    return map(List.of(R.id.cont_header1, R.id.cont_header2, R.id.cont_footer10, R.id.cont_footer11),
        id -> main.findViewById(id).getVisibility() == View.VISIBLE);
  }

  @Test
  public void quotasFromTheBackendPickTheHeaderAndFooterButtons() throws Exception {
    FragmentActivity main = openSpeakerTab();

    assertTrue(AppHost.idleUntil(() -> prefs().contains("speakeraiQuotaTrack") && prefs().contains("speakeraiSpeakers"), WAIT));
    shadowOf(Looper.getMainLooper()).idle();
    // Each quota the backend reported is stored under speakeraiQuota plus its name; -1 would mean
    // it was never stored.
    assertEquals(List.of(3, 5, 3, 3), map(List.of("Available", "Ytinfo", "Diarize", "Track"), q -> prefs().getInt("speakeraiQuota" + q, -1)));
    // With these quotas only header 2 and footer 11 are shown.
    assertEquals(List.of(false, true, false, true), buttons(main));
  }

  @Test
  public void storedQuotasAndSpeakersPickTheButtonsWhileTheBackendIsUnreachable() throws Exception {
    // Binding port 0 takes a free port and closing it frees it again, so the backend property
    // points at an address where nothing listens.
    try (ServerSocket closed = new ServerSocket(0)) {
      System.setProperty(OkHttpHelper.BACKEND_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
    }
    // Each case stores three quotas and either stores an empty speakers list or removes it, then
    // expects the four button visibilities in the order buttons() reads them.
    Object[][] cases = { // ytinfo, diarize, track, speakers stored → header1, header2, footer10, footer11
        {0, 0, 0, true, List.of(false, false, true, false)}, {0, 1, 0, false, List.of(true, false, false, true)},
        {0, 0, 2, true, List.of(false, true, false, true)}, {0, 0, 0, false, List.of(false, false, false, true)}};
    for (Object[] c : cases) {
      SharedPreferences.Editor e = prefs().edit().putInt("speakeraiQuotaYtinfo", (Integer) c[0])
          .putInt("speakeraiQuotaDiarize", (Integer) c[1]).putInt("speakeraiQuotaTrack", (Integer) c[2]);
      ((Boolean) c[3] ? e.putString("speakeraiSpeakers", "{\"speakers\":[]}") : e.remove("speakeraiSpeakers")).commit();

      // Each case launches the tab anew so it reads the preferences just written; the case is
      // printed if it fails.
      assertEquals(Arrays.toString(c), c[4], buttons(openSpeakerTab()));
    }
  }

  @Test
  public void recordingsAreFetchedStoredInRoomAndShownExpandable() throws Exception {
    FragmentActivity main = openHaul();

    List<List<List<HaulEntity>>> stored = roomStations();
    int groups = stored.stream().mapToInt(List::size).sum();
    // One group row per Room group and one station row per Room station proves the page shows
    // exactly what was stored.
    assertEquals(groups, rows(main, R.id.text_probability).size());
    assertEquals(stored.size(), rows(main, R.id.cont_haste).size());
    assertEquals(List.of("Night jazz host (public)", "Weather presenter (public)"), map(rows(main, R.id.img_expand), r -> text(r, R.id.text_title)));
    assertEquals(View.GONE, main.findViewById(R.id.contLoader).getVisibility());

    // Collapsing the first speaker hides its group rows and records the choice in a per-speaker
    // preference.
    rows(main, R.id.img_expand).get(0).findViewById(R.id.cont_shrink).performClick();

    assertFalse(prefs().getBoolean("speakeraiSpeakerExpanded_9002", true));
    // With the test backend's data, the collapsed speaker's hidden groups are exactly those of the
    // first station in Room order.
    assertEquals(groups - stored.get(0).size(), rows(main, R.id.text_probability).size());
    rows(main, R.id.img_expand).get(0).findViewById(R.id.cont_expand).performClick();
    assertEquals(groups, rows(main, R.id.text_probability).size());

    // Loading recordings again shows the loader until the new set arrives.
    main.findViewById(R.id.button_load_recordings11).performClick();

    assertEquals(View.VISIBLE, main.findViewById(R.id.contLoader).getVisibility());
    assertTrue(AppHost.idleUntil(() -> main.findViewById(R.id.contLoader).getVisibility() == View.GONE, WAIT));
    String oldGroup = stored.get(0).get(0).get(0).getGroupId();
    // None of the earlier group ids is left in Room, so the fetched recordings replaced the stored
    // ones rather than being added to them.
    assertFalse(roomRows().stream().anyMatch(h -> h.getGroupId().equals(oldGroup))); // stored anew
    assertEquals(groups, rows(main, R.id.text_probability).size());
  }

  @Test
  public void downloadsSwitchTheRowsFromDownloadToPlay() throws Exception {
    FragmentActivity main = openHaul();
    // Number of files in the first station, summed over all its groups.
    long files = roomStations().get(0).stream().mapToInt(List::size).sum();

    // A station row's download control enqueues every file of that station at once.
    rows(main, R.id.cont_haste).get(0).findViewById(R.id.cont_media_download).performClick();

    List<View> groups = groupsOf(main, 0);
    // Every enqueued file is recorded in the pending downloads list before any completes, while
    // the rows still offer download.
    assertEquals(files, JSON.readTree(prefs().getString("speakeraiDownloads", null)).get("files").size());
    assertTrue(groups.stream().allMatch(r -> shown(r, R.id.cont_media_download) && !shown(r, R.id.cont_media_play)));

    completeDownloads();

    assertTrue(AppHost.idleUntil(() -> prefs().getString("speakeraiDownloads", null).equals("{\"files\":[]}")
        && groups.stream().allMatch(r -> shown(r, R.id.cont_media_play) && !shown(r, R.id.cont_media_download)), WAIT));
    // Each of the station's files landed in the download directory.
    assertEquals(files, downloadDir().list().length);

    download(groupsOf(main, 1).get(0)); // one group alone
    // Downloading one group of the second station adds just that group's files.
    assertEquals(files + roomStations().get(1).get(0).size(), downloadDir().list().length);
  }

  /** An audio device drains what is written at its own pace (here twenty times real time). */
  private static void drain(AudioTrack track, byte[] data) {
    try {
      // Sleeps for the written audio's duration divided by twenty: 44100 bytes at 22050 Hz mono is
      // one second of 2-byte samples, and 44100 × 50 / 44100 gives a 50 ms sleep.
      Thread.sleep(data.length * 50L / (2L * track.getSampleRate() * track.getChannelCount()));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Players not yet released (each holds its playback thread). */
  private static long playerThreads() {
    // Each unreleased player keeps a thread with this name, so the count drops by one when a
    // player is released.
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
  }

  /** Whether a thread of a player screen still runs (its wait for downloads). */
  private static boolean waitsForDownloads() {
    // Looks through all stack frames for code of a nested or anonymous class of the player
    // activity.
    return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
        .anyMatch(f -> f.getClassName().startsWith(SpeakeraiPlayerActivity.class.getName() + "$"));
  }

  @Test
  public void playingAGroupPlaysItsFilesInOrderWithItsNotificationAndSeekBar() throws Exception {
    // Without draining, written audio would finish at once and playback would skip through the
    // files.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> drain(track, data));
    FragmentActivity main = openHaul();
    // Needs a group of at least two recordings so playback can move from the first file to the
    // second.
    int[] at = find(2);
    List<HaulEntity> recordings = roomStations().get(at[0]).get(at[1]);
    View group = groupsOf(main, at[0]).get(at[1]);
    download(group);

    group.findViewById(R.id.cont_media_play).performClick();
    Activity player = AppHost.startNextActivity();
    deliverStartedServices();

    assertEquals(SpeakeraiPlayerActivity.class, player.getClass());
    assertEquals(recordings.get(0).getSpeakerTitle(), text(player, R.id.speaker_title));
    assertEquals(recordings.get(0).getStationTitle(), text(player, R.id.station_title));
    View bars = player.findViewById(R.id.player_probabilities);
    // Drawing lays out the probability bars; at this size the view builds one rectangle per value.
    bars.draw(new Canvas(Bitmap.createBitmap(510, 200, Bitmap.Config.ARGB_8888)));
    // Each recording contributes 51 bars.
    assertEquals(51 * recordings.size(), ((List<?>) ReflectionHelpers.getField(bars, "rectList")).size());
    assertEquals(R.drawable.able2_play, centerIcon(player));

    // The first Play starts the player service, which comes up in the foreground as a media
    // playback service.
    player.findViewById(R.id.player_center_icon).performClick();
    deliverStartedServices();

    assertTrue(prefs().getBoolean("speakeraiPlayerPlaying", false));
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, services.get(SpeakeraiPlayerService.class).get().getForegroundServiceType());
    // The notification's content intent carries the group's file URLs in order, comma separated,
    // so it can reopen the player on the same group.
    Intent content = shadowOf(notification(4).contentIntent).getSavedIntent();
    assertEquals(String.join(",", map(recordings, HaulEntity::getUrl)), content.getStringExtra("mp3Urls"));
    assertTrue(AppHost.idleUntil(() -> played().size() == 1, WAIT));

    // The length of each downloaded file in milliseconds is registered as (file length − 44) / 8,
    // so the player can map seek-bar progress onto files.
    for (File f : downloadDir().listFiles()) { // the length the system reads from each file
      ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(player, Uri.parse(f.getAbsolutePath())),
          MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf((f.length() - 44) / 8));
    }
    SeekBar seekBar = player.findViewById(R.id.player_seekbar);
    // The seek bar spans 0 to 100 over the whole group; with two recordings this gives 49, just
    // before the second file starts at 50.
    int nearEndOfFirst = 100 / recordings.size() - 1;
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, nearEndOfFirst, true);
    deliverStartedServices();

    assertTrue(AppHost.idleUntil(() -> played().size() == 2, WAIT));
    assertEquals(ids(recordings).subList(0, 2), played());
    assertTrue(AppHost.idleUntil(() -> seekBar.getProgress() > nearEndOfFirst + 1, WAIT));
    // Each recording is expected to last 306 seconds; two give 612 seconds, shown as 10:12.
    int seconds = recordings.size() * 306;
    assertEquals(seconds / 60 + ":" + String.format("%02d", seconds % 60), text(player, R.id.file_complete_position));
    // The player screen rebuilt from the notification's saved intent shows the same station.
    Activity reopened = Robolectric.buildActivity(SpeakeraiPlayerActivity.class,
        shadowOf(notification(4).contentIntent).getSavedIntent()).setup().get();
    assertEquals(recordings.get(0).getStationTitle(), text(reopened, R.id.station_title));

    // played to its end, the group starts again on Play
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 99, true);
    // At progress 99 the last file runs out, playback stops and the playing flag clears.
    deliverStartedServices();
    assertTrue(AppHost.idleUntil(() -> !prefs().getBoolean("speakeraiPlayerPlaying", true), WAIT));
    player.findViewById(R.id.player_center_icon).performClick();
    deliverStartedServices();
    String first = ids(recordings).get(0);
    // Play after the end starts again from the first file, which is reported a second time.
    assertTrue(AppHost.idleUntil(() -> Collections.frequency(played(), first) == 2, WAIT));
    assertTrue(prefs().getBoolean("speakeraiPlayerPlaying", false));

    // stopped in the second file, its player is released and Play goes on in that file
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, nearEndOfFirst, true);
    deliverStartedServices();
    String second = ids(recordings).get(1);
    assertTrue(AppHost.idleUntil(() -> Collections.frequency(played(), second) == 2, WAIT));
    // Threads counted before stopping, so the stop is shown to release exactly one player.
    long players = playerThreads();
    player.findViewById(R.id.player_center_icon).performClick();
    deliverStartedServices();
    assertTrue(AppHost.idleUntil(() -> playerThreads() == players - 1, WAIT));
    int reports = played().size();
    player.findViewById(R.id.player_center_icon).performClick();
    deliverStartedServices();
    // Play after the stop reports the second file again rather than going back to the first.
    assertTrue(AppHost.idleUntil(() -> played().size() > reports, WAIT));
    assertEquals(second, played().get(reports));
  }

  @Test
  public void previousAndNextOpenTheNeighbourGroupsWhichDownloadBeforeTheyPlay() throws Exception {
    FragmentActivity main = openHaul();
    // Any station with several groups will do; its newest group is the one opened first.
    int station = find(1)[0];
    List<List<HaulEntity>> groups = roomStations().get(station);
    View newestRow = groupsOf(main, station).get(0);
    download(newestRow);
    newestRow.findViewById(R.id.cont_media_play).performClick();
    Activity newest = AppHost.startNextActivity();
    deliverStartedServices();

    newest.findViewById(R.id.previous_song).performClick();
    Activity older = AppHost.startNextActivity();
    deliverStartedServices();

    // Previous opens the next older group, named by the time of its first recording.
    assertEquals(groups.get(1).get(0).getHaulAt().longValue(), older.getIntent().getLongExtra("timeStart", 0));
    // The older group's files are not on disk, so its screen offers download instead of play.
    assertEquals(R.drawable.able2_download, centerIcon(older));
    older.findViewById(R.id.player_center_icon).performClick();
    // Tapping it only enqueues the downloads; no service is started while files are missing.
    assertNull(shadowOf(AppHost.app()).peekNextStartedService()); // nothing to play yet

    completeDownloads();

    // The screen sees the completed downloads on its own and switches to Play.
    assertTrue(AppHost.idleUntil(() -> centerIcon(older) == R.drawable.able2_play, WAIT));
    older.findViewById(R.id.player_center_icon).performClick();
    deliverStartedServices();
    assertTrue(AppHost.idleUntil(() -> !played().isEmpty(), WAIT));
    assertEquals(ids(groups.get(1)).subList(0, 1), played());

    older.findViewById(R.id.next_song).performClick();
    // Next from the older group goes back to the newest one.
    assertEquals(groups.get(0).get(0).getHaulAt().longValue(), AppHost.startNextActivity().getIntent().getLongExtra("timeStart", 0));
  }

  @Test
  public void aStoppedGroupWhoseFilesWereCleanedDownloadsThemAgainUntilItsScreenIsLeft() throws Exception {
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> drain(track, data));
    FragmentActivity main = openHaul();
    View group = groupsOf(main, 0).get(0);
    download(group);
    group.findViewById(R.id.cont_media_play).performClick();
    Activity player = AppHost.startNextActivity();
    deliverStartedServices();
    player.findViewById(R.id.player_center_icon).performClick();
    deliverStartedServices();
    assertTrue(AppHost.idleUntil(() -> played().size() == 1, WAIT));
    // The second tap stops playback before the downloads are cleaned.
    player.findViewById(R.id.player_center_icon).performClick();
    deliverStartedServices();
    ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_clean_downloads, 0);

    // Reopening from the notification gives a player screen for a group whose files are now gone.
    ActivityController<SpeakeraiPlayerActivity> reopened = Robolectric.buildActivity(SpeakeraiPlayerActivity.class,
        shadowOf(notification(4).contentIntent).getSavedIntent()).setup();
    SeekBar seekBar = reopened.get().findViewById(R.id.player_seekbar);
    // Seeking on it cannot play: it shows download, starts no service and keeps a thread waiting
    // for the files.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);

    assertEquals(R.drawable.able2_download, centerIcon(reopened.get()));
    assertNull(shadowOf(AppHost.app()).peekNextStartedService()); // nothing to play yet
    assertTrue(waitsForDownloads());
    // Leaving the screen through destroy must end that waiting thread.
    reopened.pause().stop().destroy();
    assertTrue(AppHost.idleUntil(() -> !waitsForDownloads(), WAIT));
  }

  /** Runs the app's clock in steps of 100 ms, for the players, until done. */
  private static boolean run(Callable<Boolean> done, Duration timeout) throws Exception {
    // Polls against the wall clock while advancing the main looper's clock 100 ms per step, so
    // looper-driven timers in the players fire; the 10 ms sleep gives background threads time to
    // run.
    long end = System.nanoTime() + timeout.toNanos();
    while (System.nanoTime() < end && !done.call()) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(10);
    }
    // The condition is checked once more so a success on the last step is not lost.
    return done.call();
  }

  @Test
  public void highlightsPlayTheExcerptsWithTheDelimiterBetweenAndStopAgain() throws Exception {
    List<Integer> rates = Collections.synchronizedList(new ArrayList<>()); // sample rate of each run of audio written
    Set<AudioTrack> excerptTracks = ConcurrentHashMap.newKeySet(); // one a started excerpt
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
      // Audio written at 4000 Hz is counted per track as an excerpt, so each new excerpt adds a
      // track to the set.
      if (track.getSampleRate() == 4000) {
        excerptTracks.add(track);
      }
      // Only changes of sample rate are recorded, so consecutive writes of one clip count once.
      if (rates.isEmpty() || rates.get(rates.size() - 1) != track.getSampleRate()) {
        rates.add(track.getSampleRate());
      }
      drain(track, data);
    });
    FragmentActivity main = openHaul();
    View station = rows(main, R.id.cont_haste).get(0);
    long players = playerThreads();

    // Tapping a station's highlight control starts the highlight service for that station.
    station.findViewById(R.id.cont_haste).performClick();
    deliverStartedServices();

    HaulEntity first = roomStations().get(0).get(0).get(0);
    // The highlight id combines speaker id and station id of the first station.
    assertEquals(first.getSpeakerId() + "_" + first.getStationId(), prefs().getString("speakeraiHasteId", null));
    assertNotNull(notification(6));
    assertNotNull(station.findViewById(R.id.img_haste).getAnimation());
    int files = roomStations().get(0).stream().mapToInt(List::size).sum();
    // Downloads are completed on every step because the highlight service enqueues the station's
    // files while it plays.
    assertTrue(run(() -> { // until the delimiter has played and the service has every file of the station
      completeDownloads();
      return rates.size() >= 3 && downloadDir().list().length == files;
    }, Duration.ofSeconds(60)));
    assertEquals(List.of(4000, 22050, 4000), List.of(rates.toArray()).subList(0, 3)); // excerpt, haste_delimeter.wav, excerpt
    assertTrue(prefs().getInt("speakeraiHasteExcerptIndex", 0) > 0);
    assertTrue(run(() -> excerptTracks.size() >= 2, Duration.ofSeconds(60))); // the next excerpt plays

    station.findViewById(R.id.cont_haste).performClick();
    deliverStartedServices();

    assertFalse(prefs().getBoolean("speakeraiHastePlayerPlaying", true));
    assertNull(notification(6));
    // Stopping leaves no started service running, no notification 6, no highlight animation and no
    // Wi-Fi lock held.
    assertTrue(services.isEmpty());
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(station.findViewById(R.id.img_haste).getAnimation());
    assertEquals(0, shadowOf((WifiManager) AppHost.app().getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
    // Players are released back to the count seen before highlights started.
    assertTrue(AppHost.idleUntil(() -> playerThreads() <= players, WAIT));
  }

  @Test
  public void cleanFilesDeletesTheDownloadsAndTheRowsOfferDownloadAgain() throws Exception {
    FragmentActivity main = openHaul();
    View group = groupsOf(main, 0).get(0);
    download(group);
    assertTrue(downloadDir().list().length > 0);

    ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_clean_downloads, 0);

    // Cleaning empties the download directory at once; the rows switch back to download
    // afterwards.
    assertEquals(0, downloadDir().list().length);
    assertTrue(AppHost.idleUntil(() -> shown(group, R.id.cont_media_download) && !shown(group, R.id.cont_media_play), WAIT));
  }

  // ------------------------------------------------------------------ rules

  @Test
  public void roomRowsGroupBackIntoSpeakersStationsAndRecordingGroups() throws Exception {
    // Speaker 3 is the user's own; speaker 5 has two stations, and station 100 has groups g1 and
    // g2, with g1 inserted out of time order.
    roomRows(haul(5, 0, 100, "g1", 12, 400_000, 0.6, "u12"), haul(5, 0, 100, "g1", 11, 1000, 0.7, "u11"),
        haul(5, 0, 100, "g2", 13, 5_000_000, 0.6, "u13"), haul(5, 0, 200, "g3", 14, 2000, 0.6, "u14"),
        haul(3, 1, 100, "g4", 15, 3000, 0.6, "u15"), haul(7, 0, 100, "g5", 16, 4000, 0.6, "u16"));

    List<SpeakerHaulSpeakerView> speakers = HaulUtils.getHaul(AppHost.app(), ((RadioHubApplication) AppHost.app()).getDatabase()).getSpeakers();

    // The user's own speaker comes first, then the others by id descending.
    assertEquals(List.of(3, 7, 5), map(speakers, SpeakerHaulSpeakerView::getSpeakerId)); // own first, then by id descending
    assertEquals(List.of(true, false, false), map(speakers, SpeakerHaulSpeakerView::getIsMy));
    assertEquals("icon5", speakers.get(2).getIcon());
    // Stations within a speaker are ordered by id descending.
    assertEquals(List.of(200, 100), map(speakers.get(2).getStations(), st -> st.getStationId()));
    assertEquals("station 100", speakers.get(2).getStations().get(1).getTitle());
    List<SpeakerHaulSpeakerStationRecordingGroupView> groups = speakers.get(2).getStations().get(1).getRecordingsGroups();
    // Groups are newest first: g2 starts at 5 000 000, g1 at 1000.
    assertEquals(List.of("g2", "g1"), map(groups, SpeakerHaulSpeakerStationRecordingGroupView::getGroupId));
    // A group starts at its earliest recording; with these rows its end is 300 000 ms after its
    // last recording starts (400 000 + 300 000).
    assertEquals(List.of(1000L, 700_000L), List.of(groups.get(1).getHaulAt(), groups.get(1).getHaulAtEnd()));
    // Recordings inside a group are sorted by time, so 11 (at 1000) precedes 12 (at 400 000).
    assertEquals(List.of(11, 12), map(groups.get(1).getRecordings(), SpeakerHaulSpeakerStationRecordingView::getHaulId));
    assertEquals("u11", groups.get(1).getRecordings().get(0).getUrl());
    assertEquals(0.7, groups.get(1).getRecordings().get(0).getMaxProbability(), 0);
  }

  /** A recording whose 51 probabilities are 0.1 but at the given (fragment, probability) pairs. */
  private static SpeakerHaulSpeakerStationRecordingView recording(int haulId, double... hot) {
    // The pairs in hot are read two at a time: a fragment index in 0 to 50 and the probability to
    // put there.
    double[] p = new double[51];
    Arrays.fill(p, 0.1);
    for (int i = 0; i < hot.length; i += 2) {
      p[(int) hot[i]] = hot[i + 1];
    }
    return SpeakerHaulSpeakerStationRecordingView.builder().haulId(haulId).url("u" + haulId).probabilityJson(Arrays.toString(p)).build();
  }

  @Test
  public void excerptsAreTheRunsAboveOneHalfWithInterpolatedEdges() {
    // A null first argument is accepted here; only the recordings' probabilities and URLs shape
    // the excerpts.
    List<Excerpt> excerpts = HaulHasteUtils.getExcerpts(null, List.of(
        recording(1, 0, 0.8, 1, 0.2, 9, 0.3, 10, 0.9, 11, 0.9, 12, 0.5),
        recording(2, 0, 0.3, 1, 0.9, 50, 0.7)));

    // Each row is haul id, start ms and end ms. Going by these values a fragment spans 6000 ms, so
    // fragment 50 of recording 2 gives 300 000 to 305 999, and runs next to lower values get edges
    // between fragment bounds, such as 6856 and 58 500.
    double[][] expected = {{1, 0, 6856}, {1, 58_500, 74_999}, {2, 4800, 11_999}, {2, 300_000, 305_999}};
    assertEquals(expected.length, excerpts.size());
    for (int i = 0; i < expected.length; i++) {
      assertEquals("u" + (int) expected[i][0], excerpts.get(i).getUrl());
      assertEquals((int) expected[i][0], excerpts.get(i).getHaulId().intValue());
      // Start and end are compared with a tolerance of 1 ms.
      assertEquals("start " + i, expected[i][1], excerpts.get(i).getStart(), 1);
      assertEquals("end " + i, expected[i][2], excerpts.get(i).getEnd(), 1);
    }
  }

  @Test
  public void groupRowsLabelTheirProbabilityAndOfferPlayOnlyWhenEveryFileIsDownloaded() throws Exception {
    String media = backend.baseUrl() + "/media/audio/haul-";
    // Groups a to d start at 4 000 000, 3 000 000, 2 000 000 and 1 000 000, so they are listed in
    // that order; group c has two recordings.
    roomRows(haul(1, 0, 10, "a", 101, 4_000_000, 0.66, media + "101.wav"), haul(1, 0, 10, "b", 102, 3_000_000, 0.65, media + "102.wav"),
        haul(1, 0, 10, "c", 103, 2_000_000, 0.56, media + "103.wav"), haul(1, 0, 10, "c", 104, 2_100_000, 0.40, media + "104.wav"),
        haul(1, 0, 10, "d", 105, 1_000_000, 0.55, media + "105.wav"));
    downloadDir().mkdirs();
    // Files for 101, 102 and 103 exist on disk; 104 and 105 do not.
    for (String id : List.of("101", "102", "103")) {
      Files.write(new File(downloadDir(), "haul-" + id + ".wav").toPath(), new byte[] {1});
    }
    DownloadManager dm = (DownloadManager) AppHost.app().getSystemService(Context.DOWNLOAD_SERVICE);
    // 102 is also listed as still downloading, so its file on disk does not count as done.
    long inFlight = dm.enqueue(new DownloadManager.Request(Uri.parse(media + "102.wav")));
    prefs().edit().putString("speakeraiDownloads", "{\"files\":[{\"downloadId\":" + inFlight
        + ",\"fileName\":\"haul-102.wav\",\"url\":\"" + media + "102.wav\"}]}").commit();

    List<View> groups = rows(openSpeakerTab(), R.id.text_probability);

    // Group a at 0.66 reads high and group d at 0.55 reads low; b and c are labelled average.
    assertEquals(map(List.of(R.string.sai_probability_high, R.string.sai_probability_average, R.string.sai_probability_average,
        R.string.sai_probability_low), AppHost.app()::getString), map(groups, g -> text(g, R.id.text_probability)));
    // Only group a has every file downloaded and none pending: b's file is still in the pending
    // list, c lacks 104 and d lacks 105.
    assertEquals(List.of(true, false, false, false), map(groups, g -> shown(g, R.id.cont_media_play)));
    assertEquals(List.of(false, true, true, true), map(groups, g -> shown(g, R.id.cont_media_download)));
  }
}
