/*
 * Drives the app under Robolectric against a BackendStub started by each test, covering first
 * registration through the splash screen, storing a bearer, signing in again after a 401, the
 * toast shown when nothing answers, and a refused password. Steps talk to each other only through
 * the app's SharedPreferences, read with AppHost.prefs(). signIn asks the backend directly over
 * HTTP, without the app, so a test can check that the credentials the app stored are the ones the
 * backend accepts.
 */
package com.rh;

import static com.rh.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.rh.stub.BackendStub;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Register, sign-in and the app's start sequence against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  /**
   * Backend of the running test; the backend-down test never sets it, and tearDown hands it to
   * stopBackend either way.
   */
  private BackendStub backend;

  @Before
  public void setUp() throws Exception {
    AppHost.installProviders();
  }

  @After
  public void tearDown() {
    AppHost.stopBackend(backend);
  }


  /**
   * Posts a Cognito InitiateAuth request using USER_PASSWORD_AUTH to the backend root and returns
   * only the HTTP status, so 200 means the pair is accepted and anything else means it is refused.
   */
  private int signIn(String username, String password) throws Exception {
    String body = "{\"AuthFlow\":\"USER_PASSWORD_AUTH\",\"ClientId\":\"c\",\"AuthParameters\":{\"USERNAME\":\""
        + username + "\",\"PASSWORD\":\"" + password + "\"},\"ClientMetadata\":{}}";
    HttpRequest request = HttpRequest.newBuilder(URI.create(backend.baseUrl() + "/"))
        .header("x-amz-target", "AWSCognitoIdentityProviderService.InitiateAuth")
        .POST(HttpRequest.BodyPublishers.ofString(body)).build();
    return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).statusCode();
  }

  @Test
  public void freshInstallRegistersAndEndsInMainActivity() throws Exception {
    backend = AppHost.startBackend(null);

    Activity main = AppHost.registerThroughSplash();

    assertEquals(MainActivity.class, main.getClass());
    String username = prefs().getString("username", null);
    String password = prefs().getString("password", null);
    assertNotNull(password);
    // The stored pair must work against the backend itself, not just be present in preferences.
    assertEquals(200, signIn(username, password));
    assertNotNull(prefs().getString("searchCountryText", null));
    assertEquals(3, prefs().getInt("version", 0));
  }

  @Test
  public void authenticatedCallStoresBearerAndA401SignsInAgain() throws Exception {
    backend = AppHost.startBackend(null);
    AppHost.registerThroughSplash();
    // the start tab's top genres are an authenticated call
    assertTrue(AppHost.idleUntil(() -> prefs().getString("bearer", null) != null, Duration.ofSeconds(20)));
    // The expiry must lie over a minute ahead, so the bearer swapped in below still counts as
    // valid by the app's clock and only the backend's 401 can make the app sign in again.
    long expiresAt = prefs().getLong("bearerExpiredAt", 0);
    assertTrue(expiresAt > System.currentTimeMillis() + 60_000);

    // a bearer the backend no longer knows, though not expired by the app's clock
    prefs().edit().putString("bearer", "revoked").commit();
    // Relaunching makes the app reuse the revoked bearer; the test passes once it has been
    // replaced and genre1 shows text, which means the retried call succeeded.
    Activity main = AppHost.launch();

    assertTrue(AppHost.idleUntil(() -> !"revoked".equals(prefs().getString("bearer", null)), Duration.ofSeconds(20)));
    assertNotNull(prefs().getString("bearer", null));
    TextView genre1 = main.findViewById(R.id.genre1);
    assertTrue(AppHost.idleUntil(() -> genre1.getText().length() > 0, Duration.ofSeconds(20)));
  }

  @Test
  public void backendDownGivesTheInternetProblemToastAndNoUser() throws Exception {
    // Port 0 gets a free port, and closing the socket at the end of the try leaves nothing
    // listening there, so every connection the app tries is refused.
    try (ServerSocket closed = new ServerSocket(0)) {
      System.setProperty(com.rh.network.OkHttpHelper.BACKEND_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
    }
    AppHost.launch();
    // With no backend, registration cannot finish; the test expects the internet-problem toast and
    // no stored username.
    AppHost.startNextActivity();

    String problem = AppHost.app().getString(R.string.toast_internet_problem);
    assertTrue(AppHost.idleUntil(() -> problem.equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(20)));
    assertNull(prefs().getString("username", null));
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    backend = AppHost.startBackend(null);
    AppHost.registerThroughSplash();
    assertTrue(AppHost.idleUntil(() -> prefs().getString("bearer", null) != null, Duration.ofSeconds(20)));
    String username = prefs().getString("username", null);
    // Prefixing "not-" spoils the password, and dropping the bearer and its expiry forces a fresh
    // sign-in with it on the next launch.
    prefs().edit().putString("password", "not-" + prefs().getString("password", null))
        .remove("bearer").remove("bearerExpiredAt").commit();
    // Clears the toasts from registration, so the assertion below can only match a toast shown
    // after this launch.
    ShadowToast.reset();

    AppHost.launch();

    String problem = AppHost.app().getString(R.string.toast_internet_problem);
    assertTrue(AppHost.idleUntil(() -> problem.equals(ShadowToast.getTextOfLatestToast()), Duration.ofSeconds(20)));
    assertNull(prefs().getString("bearer", null));
    assertNotEquals(200, signIn(username, prefs().getString("password", null)));
    // A refused sign-in must not wipe the stored preferences.
    assertFalse(prefs().getAll().isEmpty());
  }
}
