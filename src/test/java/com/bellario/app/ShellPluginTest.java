/*
 * Drives the Shell plugin the way the web app does, through Host.call on the JS bridge. start must
 * produce the CrashService start intent with the options as extras. That intent then runs the
 * service, whose events must reach the WebView as "crash" listener calls, and status must report
 * it running.
 */
package com.bellario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShellPluginTest {

  @Test
  public void webAppStartsCrashDetectionAndHearsItsEvents() throws Exception {
    ShadowWebView wv = shadowOf(Host.launch(null).get().getBridge().getWebView());
    // Registering for "crash" is what lets the sink's notifyListeners reach the WebView.
    Host.call(wv, "addListener", "{\"eventName\":\"crash\"}");
    Host.call(wv, "start", "{\"profile\":\"crash_atv\",\"label\":\"ATV\",\"cfg\":{\"stillS\":1},\"countdown_s\":30}");
    Intent[] started = new Intent[1];
    // The call is answered asynchronously, so await polls until the started service intent
    // appears.
    assertTrue(Host.await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null));
    assertEquals(CrashService.A_START, started[0].getAction());
    // The cfg object becomes a JSON string extra, the form CrashService reads.
    assertEquals("{\"stillS\":1}", started[0].getStringExtra("cfg"));
    assertEquals(30, started[0].getIntExtra("countdown_s", 0));

    SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    // The service is built from the captured intent, because the shadow does not run started
    // services.
    Robolectric.buildService(CrashService.class, started[0]).create().startCommand(0, 1);
    assertTrue(Host.await(() -> String.valueOf(wv.getLastEvaluatedJavascript()).contains("\"phase\":\"armed\"")));
    Host.call(wv, "status", "{}");
    // status resolves with running true while the service is alive.
    assertTrue(Host.await(() -> String.valueOf(wv.getLastEvaluatedJavascript()).contains("\"running\":true")));
  }
}
