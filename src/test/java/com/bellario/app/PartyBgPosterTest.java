/*
 * Tests PartyBgPoster through the real activity. Pausing asks the web app for its party endpoint
 * via BellaRioParty.native.active(), and later location broadcasts on the background-geolocation
 * action are posted to Host.Server. app and wv stay the same across pause calls, so pause and
 * resume cycles within a test use one activity.
 */
package com.bellario.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PartyBgPosterTest {

  private ActivityController<MainActivity> app;
  private ShadowWebView wv;

  /** Pauses the app; the web app answers BellaRioParty.native.active() with this endpoint. */
  private void pause(String endpoint) {
    // Launches only once per test; later calls pause the same activity again.
    if (app == null) app = Host.launch(null);
    wv = shadowOf(app.get().getBridge().getWebView());
    app.pause();
    assertTrue(wv.getLastEvaluatedJavascript().contains("BellaRioParty.native.active()"));
    // The endpoint is passed as a JSON string literal, the way evaluateJavascript hands results
    // back.
    wv.getLastEvaluatedJavascriptCallback().onReceiveValue(endpoint);
  }

  /** The background-geolocation plugin's broadcast, a minute after the last one. */
  private static void fix(double lat) {
    // Moving the clock 61 s keeps each fix more than a minute after the one before.
    ShadowSystemClock.advanceBy(61, TimeUnit.SECONDS);
    Location l = new Location("gps");
    l.setLatitude(lat);
    l.setLongitude(7.0);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcastSync(
        new Intent("com.equimaps.capacitor_background_geolocation.broadcast").putExtra("location", l));
  }

  @Test
  public void pausedAppPostsFixesUntilTheEndpointIsGone() throws Exception {
    try (Host.Server srv = new Host.Server()) {
      // A relative endpoint is posted to hub.example. The 410 reply should stop later posts, and
      // the sleep gives that reply time to be handled before the second fix.
      pause("\"/api/party/p-1/location\"");
      srv.status = 410;
      fix(46.5);
      String got = srv.got.poll(5, TimeUnit.SECONDS);
      assertTrue(got, got.startsWith("POST hub.example/api/party/p-1/location {") && got.contains("\"lat\":46.5"));
      Thread.sleep(500);
      fix(46.6);
      assertNull(srv.got.poll(1, TimeUnit.SECONDS));
    }
  }

  @Test
  public void onlyAnAppOriginEndpointAndOnlyWhilePaused() throws Exception {
    try (Host.Server srv = new Host.Server()) {
      // An endpoint on app.example gets nothing posted.
      pause("\"https://app.example/api/party/p-1/location\"");
      fix(46.5);
      assertNull(srv.got.poll(1, TimeUnit.SECONDS));
      app.resume();
      pause("\"https://hub.example/api/party/p-1/location?k=1\"");
      // Resumed again, so the fix below must not be posted.
      app.resume();
      fix(46.5);
      assertNull(srv.got.poll(1, TimeUnit.SECONDS));
      // This pause is not answered, yet the post goes to the ?k=1 endpoint from the previous
      // pause.
      app.pause();
      fix(46.6);
      assertTrue(srv.got.poll(5, TimeUnit.SECONDS).startsWith("POST hub.example/api/party/p-1/location?k=1 {"));
    }
  }
}
