/*
 * Robolectric tests drive MainActivity's start, search, results and favourites tabs against a
 * BackendStub HTTP server, and check the screens, the shared preferences and what the server
 * stores. Before each test, setUp installs providers and starts a fresh backend; tearDown stops
 * it. Each test first registers through the splash screen, which sets the `main` activity that
 * every `view` lookup searches. Because the app loads data off the main thread, each step polls
 * through `await` until the UI or the preferences show the expected state. Some tests change the
 * stored preferences or the backend URL property while they run, and `AppHost.launch` replaces
 * `main`.
 */
package com.rh;

import static com.rh.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rh.network.OkHttpHelper;
import com.rh.pojo.model.Station;
import com.rh.stub.BackendStub;
import com.rh.ui.commons.PrefCommons;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Start page, search, results and favourites, from MainActivity's tabs against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
  /**
   * Reassigned or set to null by tests that stop the server themselves; tearDown receives whatever
   * is left here.
   */
  private BackendStub backend;
  /**
   * Replaced on each register or relaunch, so later `view` calls always search the newest
   * activity.
   */
  private Activity main;

  @Before
  public void setUp() throws Exception {
    AppHost.installProviders();
    backend = AppHost.startBackend(null);
  }

  @After
  public void tearDown() {
    AppHost.stopBackend(backend);
  }


  /**
   * Fails the test unless the condition holds within 20 s of idling; polling is needed because
   * loads finish asynchronously.
   */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    assertTrue(AppHost.idleUntil(condition, Duration.ofSeconds(20)));
  }

  /** A fresh install registers through SplashActivity and ends in MainActivity on its start tab. */
  private void register() throws Exception {
    main = AppHost.registerThroughSplash();
  }

  private <T extends View> T view(int id) {
    return main.findViewById(id);
  }

  /** The station titles the list holds, in order (the loading row left out). */
  private static List<String> titles(RecyclerView list) {
    List<String> titles = new ArrayList<>();
    // Rows are read from the adapter's current list rather than from views, so rows that are off
    // screen still count.
    for (Object station : ((ListAdapter<?, ?>) list.getAdapter()).getCurrentList()) {
      // A null entry is the loading row shown while a page is fetched.
      if (station != null) {
        titles.add(((Station) station).getTitle());
      }
    }
    return titles;
  }

  private static void select(Spinner spinner, String title) {
    for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
      if (title.equals(spinner.getAdapter().getItem(i))) {
        spinner.setSelection(i);
        return;
      }
    }
    // Failing here with the title names the missing entry instead of silently leaving the old
    // selection.
    throw new AssertionError(title + " not in the list");
  }

  private static int count(Spinner spinner) {
    // Reports 0 while the spinner has no adapter yet, so `await` can poll before the lists arrive.
    return spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
  }

  /** The Search tab, its lists loaded. */
  private void openSearchTab() throws Exception {
    view(R.id.navigation_search).performClick();
    // Ready once countries (6), genres (11) and languages (6) hold their full counts and at least
    // one city is present.
    await(() -> count(view(R.id.spinner_country)) == 6 && count(view(R.id.spinner_genre)) == 11
        && count(view(R.id.spinner_lang)) == 6 && count(view(R.id.spinner_city)) > 0);
  }

  private void searchAndAwaitResults() throws Exception {
    view(R.id.button_search).performClick();
    ViewPager2 pager = view(R.id.pager);
    // `&&` binds tighter than `||`: either a non-empty result list on pager page 1 or a visible
    // no-stations text ends the wait.
    await(() -> pager.getCurrentItem() == 1 && view(R.id.station_list) != null
        && ((RecyclerView) view(R.id.station_list)).getAdapter().getItemCount() > 0
        || view(R.id.no_stations) != null && view(R.id.no_stations).getVisibility() == View.VISIBLE);
  }

  /** A new user's start tab: waits for the genre text in that cell, taps it, waits for the results. */
  private RecyclerView startTabResults(int cell, String genre) throws Exception {
    register();
    TextView text = view(cell);
    // The cell's text appears only when the start genres have loaded, and a tap before then does
    // nothing.
    await(() -> genre.equals(text.getText().toString()));
    ((View) text.getParent()).performClick();
    // Page 1 of the pager holds the results, so the wait needs both that page and at least one
    // title.
    ViewPager2 pager = view(R.id.pager);
    await(() -> pager.getCurrentItem() == 1 && view(R.id.station_list) != null
        && !titles(view(R.id.station_list)).isEmpty());
    return view(R.id.station_list);
  }

  @Test
  public void startTabGenreCellSearchesThatGenreInTheStoredCountry() throws Exception {
    RecyclerView list = startTabResults(R.id.genre4, "Dance");

    assertEquals(Arrays.asList("Harbour Pop 98", "Mancunian Beats"), titles(list));
  }

  @Test
  public void aGenreCellTappedBeforeAnyGenreListIsThereDoesNothing() throws Exception {
    register();
    await(() -> "Pop".equals(((TextView) view(R.id.genre1)).getText().toString()));
    // Setting the field to null leaves tearDown no already stopped server to stop again.
    backend.stop(); // no genre list comes in, and none is cached
    backend = null;
    // With no cached genres, the relaunched start tab has no genre list at all; `commit` writes
    // before the launch reads it.
    prefs().edit().remove("cacheStartGenres").commit();
    main = AppHost.launch();
    await(() -> view(R.id.genre1Cont) != null);

    view(R.id.genre1Cont).performClick();

    // Still on pager page 0, so the tap started no search.
    assertEquals(0, ((ViewPager2) view(R.id.pager)).getCurrentItem());
  }

  @Test
  public void searchTabLoadsItsListsAndTheChosenCountrysCities() throws Exception {
    register();
    openSearchTab();
    Spinner country = view(R.id.spinner_country);
    Spinner city = view(R.id.spinner_city);
    assertEquals("United Kingdom", country.getSelectedItem());
    // Index 0 holds an entry before the cities; the first city is at index 1.
    assertEquals("London", city.getAdapter().getItem(1));

    select(country, "Germany");

    // Changing the country reloads the cities asynchronously; Germany yields four entries, with
    // Berlin at 1 and Munich at 3.
    await(() -> count(city) == 4 && "Berlin".equals(city.getAdapter().getItem(1)));
    assertEquals("Munich", city.getAdapter().getItem(3));
  }

  @Test
  public void searchTabWithNoStoredCountryStaysOnNoneAndCachesTheCountries() throws Exception {
    register();
    // Removed after registration so that the search tab opens with no country stored.
    prefs().edit().remove("searchCountry").remove("searchCountryText").commit();
    view(R.id.navigation_search).performClick();

    // The countries cache being written shows the list arrived, yet the selection stays on the
    // "------" entry.
    await(() -> prefs().getString("cacheSearchConfigCountries", null) != null);
    assertEquals("------", ((Spinner) view(R.id.spinner_country)).getSelectedItem());
  }

  @Test
  public void searchButtonShowsTheStationsMatchingFiltersAndText() throws Exception {
    register();
    openSearchTab();
    ((TextView) view(R.id.text_input)).setText("jAzz");

    searchAndAwaitResults();

    RecyclerView list = view(R.id.station_list);
    assertEquals(Arrays.asList("Clyde Jazz Lounge"), titles(list));

    // a city of the country chosen before no longer filters once the country changes
    ((MainActivity) main).getOnBackPressedDispatcher().onBackPressed();
    await(() -> view(R.id.button_search) != null);
    Spinner city = view(R.id.spinner_city);
    select(city, "Glasgow");
    // Waits until the city choice is stored before the country changes.
    await(() -> "Glasgow".equals(prefs().getString("searchCityText", null)));
    select(view(R.id.spinner_country), "Germany");
    select(view(R.id.spinner_genre), "Rock");
    ((TextView) view(R.id.text_input)).setText("");
    // Searches only once Germany's cities have replaced the old ones and Rock is stored.
    await(() -> count(city) == 4 && "Berlin".equals(city.getAdapter().getItem(1)) && "Rock".equals(prefs().getString("searchGenreText", null)));
    view(R.id.button_search).performClick();
    // The same RecyclerView is reused, so the wait is for the old rows to be replaced.
    await(() -> !titles(list).contains("Clyde Jazz Lounge"));
    assertEquals(Arrays.asList("Isar Rock", "Rhein Orb Test"), titles(list));

    // those two fit on the screen, so their empty next page came and went: later results still show their rows
    ((MainActivity) main).getOnBackPressedDispatcher().onBackPressed();
    await(() -> view(R.id.button_search) != null);
    select(city, "Munich");
    await(() -> "Munich".equals(prefs().getString("searchCityText", null)));
    view(R.id.button_search).performClick();
    // A single Munich result: this checks that a row is bound even after the earlier empty
    // follow-up page.
    await(() -> titles(list).equals(Arrays.asList("Isar Rock")));
    assertEquals("Isar Rock", ((TextView) row(list, 0).findViewById(R.id.text_title)).getText().toString());
  }

  /** Scrolls the list to its last row until it stops growing; returns the titles. */
  private static List<String> scrollToTheEnd(RecyclerView list) throws Exception {
    int before;
    do {
      // Size before the scroll; growth afterwards means another page came in.
      before = titles(list).size();
      // Scrolling to the last row makes the list ask for the next page.
      list.scrollToPosition(list.getAdapter().getItemCount() - 1);
      // the loading row (null) stays until the page is in
      await(() -> !((ListAdapter<?, ?>) list.getAdapter()).getCurrentList().contains(null));
    } while (titles(list).size() > before);
    return titles(list);
  }

  @Test
  public void resultsLoadTheNextPagesUntilTheStandInHasNoMore() throws Exception {
    register();
    openSearchTab();
    // "------" drops the country filter so that every station can match.
    select(view(R.id.spinner_country), "------");
    Spinner lang = view(R.id.spinner_lang);
    select(lang, "English");
    await(() -> "English".equals(prefs().getString("searchLangText", null)));
    // The literal "------" is stored as the language; the search must still treat it as no
    // language filter.
    select(lang, "------"); // stored as such: the paging must still leave it out
    await(() -> "------".equals(prefs().getString("searchLangText", null)));

    searchAndAwaitResults();
    RecyclerView list = view(R.id.station_list);
    // The first page holds 10 rows.
    assertEquals(10, titles(list).size());

    List<String> all = scrollToTheEnd(list);
    assertEquals(36, all.size());
    // The set size equal to the list size shows no page was loaded twice.
    assertEquals(36, new HashSet<>(all).size());

    // a new search pages again from its first page
    ((MainActivity) main).getOnBackPressedDispatcher().onBackPressed();
    await(() -> view(R.id.button_search) != null);
    view(R.id.button_search).performClick();
    // Back to 10 rows: the new search starts again from the first page.
    await(() -> titles(list).size() == 10);
    assertEquals(all, scrollToTheEnd(list));
  }

  @Test
  public void aFailedPageLeavesNoLoadingRowAndIsAskedForAgain() throws Exception {
    register();
    openSearchTab();
    select(view(R.id.spinner_country), "------");
    searchAndAwaitResults();
    RecyclerView list = view(R.id.station_list);
    // Port 0 picks a free port; the socket accepts the connection but never answers.
    try (ServerSocket silent = new ServerSocket(0)) { // takes the page request, answers nothing
      // Bounds the `accept` below to 20 s so the test cannot hang.
      silent.setSoTimeout(20000);
      System.setProperty(OkHttpHelper.BACKEND_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
      // Row 9 is the last row of the first page, so reaching it requests page two, which goes to
      // the silent socket.
      list.scrollToPosition(9);
      // The loading row is present while the request is in flight.
      await(() -> ((ListAdapter<?, ?>) list.getAdapter()).getCurrentList().contains(null));
      silent.accept().close(); // the page request fails
      // A failed page must remove its loading row rather than leave it in place.
      await(() -> !((ListAdapter<?, ?>) list.getAdapter()).getCurrentList().contains(null));
    }
    // Points the app back at the working backend for the retry.
    System.setProperty(OkHttpHelper.BACKEND_PROPERTY, backend.baseUrl());
    list.scrollToPosition(0);
    // Waiting for row 0 makes the next scroll to the end a fresh move that requests the failed
    // page again.
    row(list, 0);

    // All 36 stations, none twice: the failed page was fetched again and not appended twice.
    assertEquals(36, new HashSet<>(scrollToTheEnd(list)).size());
  }

  /** The ids of the user's favourites as the stand-in keeps them. */
  private List<Integer> standInFavorites() {
    try {
      HttpRequest request = HttpRequest.newBuilder(URI.create(backend.baseUrl() + "/v1/user/favorites"))
          .header("Authorization", "Bearer " + prefs().getString("bearer", null)).build();
      String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
      List<Integer> ids = new ArrayList<>();
      // Takes the `id` of each station in the `content` array, in the order the server keeps them.
      new ObjectMapper().readTree(body).get("content").forEach(station -> ids.add(station.get("id").asInt()));
      return ids;
    } catch (Exception e) {
      // Checked exceptions are wrapped because this is called inside `BooleanSupplier` lambdas.
      throw new IllegalStateException(e);
    }
  }

  private static View row(RecyclerView list, int position) throws Exception {
    // Waits until the row is laid out; a position never scrolled into view times out.
    await(() -> list.findViewHolderForAdapterPosition(position) != null);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** Taps the row's menu button and then the menu's item with that text. */
  private void rowMenu(View row, int item) {
    row.findViewById(R.id.cont_dots).performClick();
    // Robolectric records the popup that the dots button just showed.
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    Menu menu = popup.getMenu();
    for (int i = 0; i < menu.size(); i++) {
      // Items are matched by their displayed text from the string resource.
      if (main.getString(item).equals(menu.getItem(i).getTitle())) {
        // Calls the menu's listener directly, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
        return;
      }
    }
    throw new AssertionError(main.getString(item) + " not in the menu");
  }

  /** The favourites tab, the user's stored favourites being these ids. */
  private RecyclerView openFavorites(String favorites) throws Exception {
    // Stored before the tab opens, because the tab loads these ids; `commit` writes at once.
    prefs().edit().putString("favorites", favorites).commit();
    view(R.id.navigation_favorites).performClick();
    await(() -> view(R.id.favorite_list) != null);
    return view(R.id.favorite_list);
  }

  @Test
  public void favouriteToggleOnAResultRowIsStoredAndSent() throws Exception {
    RecyclerView list = startTabResults(R.id.genre4, "Dance");
    // Row 1 of the Dance results is station 1006.
    row(list, 1).findViewById(R.id.cont_favorite).performClick();

    await(() -> standInFavorites().equals(Arrays.asList(1006)));
    assertEquals("1006", prefs().getString("favorites", null));
    assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.img_favorite_yes).getVisibility());

    row(list, 1).findViewById(R.id.cont_favorite).performClick();

    await(() -> standInFavorites().isEmpty());
    // Removing the only favourite leaves an empty string, not a missing key.
    assertEquals("", prefs().getString("favorites", null));
    assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.img_favorite_no).getVisibility());
  }

  @Test
  public void aStationAlreadyAFavouriteIsNotAddedTwice() throws Exception {
    register();
    PrefCommons.addToFavorites(AppHost.app(), 1004);
    PrefCommons.addToFavorites(AppHost.app(), 2001);

    // Adding 1004 again returns the stored order unchanged and keeps the preference as it was.
    assertEquals(Arrays.asList("1004", "2001"), PrefCommons.addToFavorites(AppHost.app(), 1004));
    assertEquals("1004,2001", prefs().getString("favorites", null));
  }

  @Test
  public void favouritesTabListsTheUsersFavourites() throws Exception {
    register();
    RecyclerView list = openFavorites("1004,2001,3001");

    // Titles follow the stored id order, not the catalogue order.
    await(() -> titles(list).equals(Arrays.asList("Clyde Jazz Lounge", "Spree Pop Welle", "Seine Pop")));
    assertEquals(View.GONE, view(R.id.no_favorites).getVisibility());
  }

  @Test
  public void deleteFromTheRowMenuRemovesTheFavourite() throws Exception {
    register();
    RecyclerView list = openFavorites("1004,2001,3001");

    // Row 1 is station 2001.
    rowMenu(row(list, 1), R.string.favorites_delete);

    await(() -> titles(list).equals(Arrays.asList("Clyde Jazz Lounge", "Seine Pop")));
    await(() -> standInFavorites().equals(Arrays.asList(1004, 3001)));
    assertEquals("1004,3001", prefs().getString("favorites", null));
  }

  @Test
  public void draggingARowByItsHandleReordersTheFavourites() throws Exception {
    register();
    RecyclerView list = openFavorites("1004,2001,3001");
    // The move item makes the reorder handles visible; the drag below waits for that.
    rowMenu(row(list, 0), R.string.favorites_move);
    await(() -> list.findViewHolderForAdapterPosition(0) != null && list.findViewHolderForAdapterPosition(0)
        .itemView.findViewById(R.id.cont_reorder).getVisibility() == View.VISIBLE);
    View first = row(list, 0);
    View handle = first.findViewById(R.id.cont_reorder);

    int[] at = new int[2];
    int[] origin = new int[2];
    handle.getLocationInWindow(at);
    list.getLocationInWindow(origin);
    // Handle centre in the list's own coordinates: its window position minus the list's, plus half
    // its size.
    float x = at[0] - origin[0] + handle.getWidth() / 2f;
    float y = at[1] - origin[1] + handle.getHeight() / 2f;
    touch(list, MotionEvent.ACTION_DOWN, x, y);
    // Moves a quarter row per step, at most 8 steps (two rows), and stops once the new order is
    // stored.
    for (int step = 1; step <= 8 && !"2001,1004,3001".equals(prefs().getString("favorites", null)); step++) {
      touch(list, MotionEvent.ACTION_MOVE, x, y + step * first.getHeight() / 4f);
    }
    // Releasing two rows below the start completes the drag of the first row past the second.
    touch(list, MotionEvent.ACTION_UP, x, y + 2 * first.getHeight());

    await(() -> standInFavorites().equals(Arrays.asList(2001, 1004, 3001)));
    await(() -> titles(list).equals(Arrays.asList("Spree Pop Welle", "Clyde Jazz Lounge", "Seine Pop")));
  }

  private static void touch(View view, int action, float x, float y) throws Exception {
    long now = SystemClock.uptimeMillis();
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    // Waits up to 2 s for layout after each event; a timeout is not treated as a failure here.
    AppHost.idleUntil(() -> !view.isLayoutRequested(), Duration.ofSeconds(2));
  }

  @Test
  public void tappingAFavouriteShowsItInTheMiniPlayerWithoutPlaying() throws Exception {
    register();
    RecyclerView list = openFavorites("1004,2001");
    await(() -> titles(list).size() == 2);

    row(list, 1).performClick();

    View player = view(R.id.fragment_player_cont);
    await(() -> player.getVisibility() == View.VISIBLE);
    assertEquals("Spree Pop Welle", ((TextView) player.findViewById(R.id.text_title)).getText().toString());
    // The player shows the station as stopped.
    assertEquals(main.getString(R.string.notification_stopped),
        ((TextView) player.findViewById(R.id.text_status)).getText().toString());
    // No service was started, so tapping only selected the station without playing it.
    assertNull(shadowOf(AppHost.app()).getNextStartedService());
  }

  @Test
  public void searchWithNoMatchShowsTheNoStationsText() throws Exception {
    register();
    openSearchTab();
    ((TextView) view(R.id.text_input)).setText("no such station");

    searchAndAwaitResults();

    assertEquals(View.VISIBLE, view(R.id.no_stations).getVisibility());
    // The list is hidden when the no-stations text shows.
    assertEquals(View.GONE, view(R.id.station_list).getVisibility());
  }

  @Test
  public void standInErrorBodyShowsItsMessage() throws Exception {
    register();
    // "x" is not a number, so the server answers 400 with that message, which the app shows in a
    // toast.
    openFavorites("1004,x");

    await(() -> "Not a station id: x".equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void cachedListsReadBackForTheSameUserAndNotForAnother() throws Exception {
    register();
    // Each tab is opened once while the server is up, which fills the start, search and favourites
    // caches.
    await(() -> "Pop".equals(((TextView) view(R.id.genre1)).getText().toString()));
    openSearchTab();
    RecyclerView favorites = openFavorites("1004");
    await(() -> titles(favorites).equals(Arrays.asList("Clyde Jazz Lounge")));
    backend.stop(); // the app's calls now fail: only the caches can fill the tabs
    backend = null;

    main = AppHost.launch();
    // Read with no wait: the favourites come from the cache as the activity starts.
    assertEquals(Arrays.asList("Clyde Jazz Lounge"), titles(view(R.id.favorite_list)));
    view(R.id.navigation_start).performClick();
    await(() -> view(R.id.genre1) != null && "Pop".equals(((TextView) view(R.id.genre1)).getText().toString()));
    view(R.id.navigation_search).performClick();
    await(() -> view(R.id.spinner_country) != null && count(view(R.id.spinner_country)) == 6);

    // With another username the caches of the first user must not be read, so no favourites show.
    prefs().edit().putString("username", "another-user").commit();
    main = AppHost.launch();
    view(R.id.navigation_favorites).performClick();
    await(() -> view(R.id.favorite_list) != null);
    assertTrue(titles(view(R.id.favorite_list)).isEmpty());
    assertEquals(View.VISIBLE, view(R.id.no_favorites).getVisibility());
  }
}
