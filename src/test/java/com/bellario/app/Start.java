/*
 * The start example: Robolectric is the host. It starts the local HTTPS server for hub.example and
 * app.example, launches the real MainActivity (with -Dlink=<https://hub.example/...> as a deep
 * link), and plays the remote web app's part by the platform's hooks: it answers the back handler's
 * window.__stShell.back(), calls the Shell plugin through the JS bridge, answers
 * BellaRioParty.native.active() when the app is paused, and sends a location broadcast as the
 * background-geolocation plugin would. It prints what the app did. Run: mvn -q test -Dtest=Start
 */
package com.bellario.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void run() throws Exception {
    try (Host.Server srv = new Host.Server()) {
      ActivityController<MainActivity> app = Host.launch(System.getProperty("link"));
      MainActivity a = app.get();
      ShadowWebView wv = shadowOf(a.getBridge().getWebView());
      System.out.println("WebView URL: " + wv.getLastLoadedUrl());
      System.out.println("plugin: " + a.getBridge().getPlugin("Shell").getId());

      a.getOnBackPressedDispatcher().onBackPressed();
      wv.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
      System.out.println("back, unhandled by the web app: "
          + (wv.getGoBackInvocations() > 0 ? "WebView went back" : "task moved to the background"));

      // The web app arms crash detection through the JS bridge; the service runs on the phone's sensor.
      SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
      shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
      Host.call(wv, "addListener", "{\"eventName\":\"crash\"}");
      Host.call(wv, "start", "{\"profile\":\"crash_atv\",\"label\":\"ATV\",\"countdown_s\":30}");
      Intent[] svc = new Intent[1];
      Host.await(() -> (svc[0] = shadowOf(a.getApplication()).getNextStartedService()) != null);
      System.out.println("service started: " + svc[0].getAction());
      Robolectric.buildService(CrashService.class, svc[0]).create().startCommand(0, 1);
      Host.await(() -> String.valueOf(wv.getLastEvaluatedJavascript()).contains("\"crash\""));
      System.out.println("to the web app: " + wv.getLastEvaluatedJavascript());

      // In the background the web app names its party endpoint, and a fix arrives.
      app.pause();
      wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"/api/party/demo/location\"");
      Location l = new Location("gps");
      l.setLatitude(46.52);
      l.setLongitude(7.45);
      LocalBroadcastManager.getInstance(a).sendBroadcastSync(
          new Intent("com.equimaps.capacitor_background_geolocation.broadcast").putExtra("location", l));
      System.out.println("server got: " + srv.got.poll(10, TimeUnit.SECONDS));
      for (NotificationChannel c : a.getSystemService(NotificationManager.class).getNotificationChannels()) {
        System.out.println("channel: " + c.getId() + " (" + c.getName() + ")");
      }
    }
  }
}
