/*
 * Runs CrashService in Robolectric from start to end. start() arms it with an intent shaped like
 * ShellPlugin.start's, crash() pushes accelerometer events through the shadow SensorManager, and
 * action() sends later actions to the same service controller. Results are read from the static
 * CrashService.last and sink, and alerts go to Host.Server, whose status field sets each reply.
 */
package com.bellario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;


import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CrashServiceTest {

  private final Context ctx = RuntimeEnvironment.getApplication();
  private final Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  private ServiceController<CrashService> svc;
  /**
   * The event clock in ms carries across crash() calls, so a second crash keeps moving forward in
   * time.
   */
  private long t;

  private void start() {
    shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE)).addSensor(acc);
    Intent i = new Intent(ctx, CrashService.class).setAction(CrashService.A_START)
        .putExtra("profile", "crash_atv").putExtra("label", "ATV").putExtra("countdown_s", 15)
        .putExtra("cfg", "{\"stillS\":1,\"SETTLE_MS\":0,\"CHUNK_MS\":500}");
    svc = Robolectric.buildService(CrashService.class, i).create().startCommand(0, 1);
  }

  private void action(String a) {
    // Reusing svc makes each action reach the same service instance.
    svc.withIntent(new Intent(ctx, CrashService.class).setAction(a)).startCommand(0, 2);
  }

  private String phase() { return CrashService.last.getString("phase"); }

  /** A 5 g impact, then the phone lies still for 2 s. */
  private void crash() {
    SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    // This sends 21 events 100 ms apart: one at 49 m/s² (about 5 g), then 20 at rest. Timestamps
    // are in nanoseconds.
    for (int n = 0; n <= 20; n++, t += 100) {
      float z = n == 0 ? 49f : 9.80665f;
      shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
          .setValues(new float[] {0f, 0f, z}).setTimestamp(t * 1_000_000L).build());
    }
    // Runs the work posted to the main looper so the new phase shows in CrashService.last.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void crashCountsDownThenQueuesAndRetriesTheSameAlert() throws Exception {
    try (Host.Server srv = new Host.Server()) {
      StringBuilder seen = new StringBuilder();
      // Records every phase that reaches the sink, in order, for the check at the end.
      CrashService.sink = e -> seen.append(e.getString("phase")).append(' ');
      start();
      assertEquals("armed", phase());
      assertTrue(CrashService.running);
      crash();
      assertEquals("countdown", phase());
      assertEquals("impact", CrashService.last.getString("trigger"));
      // remaining starts from the countdown_s of 15 given in start().
      assertEquals(15, (int) CrashService.last.getInteger("remaining"));

      // The first send gets a 503, which should leave the alert queued, not failed.
      srv.status = 503;
      action(CrashService.A_NOW);
      assertTrue(Host.await(() -> "queued".equals(phase())));
      String first = srv.got.poll(5, TimeUnit.SECONDS);
      assertTrue(first, first.startsWith("POST app.example/api/hunt/crash/alert {"));
      // The client_id is kept to show that the retry resends the same alert rather than a new one.
      String id = CrashService.last.getString("client_id");

      srv.status = 200;
      // Moving the looper 30 s ahead lets the queued retry run, now against a 200.
      ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
      assertTrue(Host.await(() -> "sent".equals(phase())));
      String again = srv.got.poll(5, TimeUnit.SECONDS);
      assertTrue(again, again.contains("\"client_id\":\"" + id + "\"") && again.contains("\"queued\":true"));
      // The response is the body Host.Server always sends.
      assertEquals("{}", CrashService.last.getString("response"));
      assertTrue(seen.toString(), seen.toString().equals("armed countdown queued sent "));
    }
  }

  @Test
  public void okCancelsTheCountdownAndARefusedAlertFails() throws Exception {
    try (Host.Server srv = new Host.Server()) {
      start();
      crash();
      // OK during the countdown cancels it, and the next crash starts a new countdown.
      action(CrashService.A_OK);
      assertEquals("cancelled", phase());
      crash();
      assertEquals("countdown", phase());
      srv.status = 401;
      action(CrashService.A_NOW);
      // A 401 ends in failed, not queued, with the message below.
      assertTrue(Host.await(() -> "failed".equals(phase())));
      assertEquals("The server refused the alert (401): signed out.", CrashService.last.getString("message"));

      // Stop stops the service itself; running turns false only after destroy.
      action(CrashService.A_STOP);
      assertEquals("stopped", phase());
      assertTrue(shadowOf(svc.get()).isStoppedBySelf());
      svc.destroy();
      assertEquals(false, CrashService.running);
    }
  }

  @Test
  public void aLateAlertResultChangesNothingAfterOkOrStop() throws Exception {
    try (Host.Server srv = new Host.Server()) {
      start();
      crash();
      action(CrashService.A_NOW);
      // OK follows right after now, while the alert is still in flight. Once the server has the
      // request and its reply is handled, the phase stays armed.
      action(CrashService.A_OK);
      srv.got.poll(5, TimeUnit.SECONDS);
      Thread.sleep(500);
      ShadowLooper.idleMainLooper();
      assertEquals("armed", phase());

      crash();
      srv.status = 503;
      action(CrashService.A_NOW);
      // The service is destroyed while a 503 alert is in flight. Even 30 s of looper time must not
      // set running again.
      svc.destroy();
      srv.got.poll(5, TimeUnit.SECONDS);
      Thread.sleep(500);
      ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
      assertEquals(false, CrashService.running);
    }
  }
}
