package com.rh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import android.app.Activity;
import android.content.Context;
import android.view.Menu;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The manifest's launcher activity, as the system starts it, with and without a stored user. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Before
  public void setUp() throws Exception {
    AppHost.installProviders();
  }

  @Test
  public void storedUserSeesMainActivityWithItsFiveTabs() throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("rhpreferences", Context.MODE_PRIVATE).edit()
        .putString("username", "u1").putString("password", "p1").commit();

    Activity activity = AppHost.launch();

    assertEquals(MainActivity.class, activity.getClass());
    BottomNavigationView nav = activity.findViewById(R.id.nav_view);
    Menu menu = nav.getMenu();
    assertEquals(5, menu.size());
    int[] tabs = {R.id.navigation_start, R.id.navigation_search, R.id.navigation_favorites,
        R.id.navigation_speakerai, R.id.navigation_notifications};
    // Each tab is checked at its index, so the test fails when the tabs are reordered as well as
    // when one is missing.
    for (int i = 0; i < tabs.length; i++) {
      assertEquals(tabs[i], menu.getItem(i).getItemId());
    }
    assertEquals(R.id.navigation_start, nav.getSelectedItemId());
  }

  @Test
  public void noStoredUserIsSentToSplashActivity() throws Exception {
    AppHost.launch();

    // The launched activity only asks for the splash screen, and startNextActivity starts it so
    // its layout can be checked.
    Activity next = AppHost.startNextActivity();
    assertEquals(SplashActivity.class, next.getClass());
    assertNotNull(next.findViewById(R.id.contLoader));
  }
}
