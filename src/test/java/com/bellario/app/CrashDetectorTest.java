/*
 * Tests CrashDetector by feeding it made-up accelerometer samples and speed readings, then
 * checking phase() after each stretch and the log the trigger callback writes. Each test builds a
 * crash_atv detector from a JSON config, sends z-axis samples 100 ms apart through feed, and
 * compares the whole log at the end.
 */
package com.bellario.app;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashDetectorTest {

  /**
   * Each firing appends "trigger peak speed t" with no separator, so matching one exact entry also
   * proves the trigger fired once; an empty log means it never fired.
   */
  private final StringBuilder fired = new StringBuilder();

  private CrashDetector det(String cfg) throws Exception {
    // endT is not logged. Speed comes out as "null" in the expected strings when no speed()
    // reading was given before the impact.
    return new CrashDetector("crash_atv", new JSONObject(cfg),
        (trig, peak, speed, t, endT) -> fired.append(trig).append(' ').append(peak).append(' ').append(speed).append(' ').append(t));
  }

  /** Samples every 100 ms on one axis from t0 up to t1, at g times gravity. */
  private static void feed(CrashDetector d, long t0, long t1, double g) {
    // t1 is excluded, so feed(d, 0, 100, g) sends exactly one sample at t = 0, and feed(d, 100,
    // 6000, 1.0) sends 59 samples at rest (1 g = 9.80665 m/s²).
    for (long t = t0; t < t1; t += 100) d.feed(t, 0, 0, g * 9.80665);
  }

  @Test
  public void impactThenStillnessTriggersOnce() throws Exception {
    CrashDetector d = det("{\"stillS\":2}");
    // A single 5.46 g sample is enough to enter impact under this config.
    feed(d, 0, 100, 5.46);
    assertEquals("impact", d.phase());
    feed(d, 100, 6000, 1.0);
    assertEquals("triggered", d.phase());
    // An 8 g burst after the trigger must not fire again. The one expected entry has peak 5.5
    // (5.46 rounded) and t 0, the impact time.
    feed(d, 6000, 7000, 8.0);
    assertEquals("impact 5.5 null 0", fired.toString());
  }

  @Test
  public void movingOrRidingAwayDropsTheCandidate() throws Exception {
    CrashDetector d = det("{\"stillS\":2,\"speed\":5}");
    d.speed(0, 10.0);
    feed(d, 0, 100, 6.0);
    assertEquals("impact", d.phase());
    // A speed of 4 at 2.5 s, followed by a calm sample, drops the candidate back to idle before
    // any trigger.
    d.speed(2500, 4.0);
    feed(d, 2500, 2600, 1.0);
    assertEquals("idle", d.phase());
    d.speed(3000, 10.0);
    d.speed(3050, 2.0);
    feed(d, 3000, 3100, 6.0);
    assertEquals("impact", d.phase());
    // At 1.5 g for 4.9 s the phone is moving, not still, so the test expects idle and no firing.
    feed(d, 3100, 8000, 1.5);
    assertEquals("idle", d.phase());
    assertEquals("", fired.toString());
  }

  @Test
  public void fallNeedsAFreefallRightBeforeTheImpact() throws Exception {
    CrashDetector d = det("{\"stillS\":2,\"ffG\":0.3,\"impactG\":3}");
    // With ffG 0.3 and impactG 3, a 4 g hit without a freefall before it leaves the detector idle.
    feed(d, 0, 100, 4.0);
    assertEquals("idle", d.phase());
    // Three 0.1 g samples of freefall, 100 ms at rest, then 4 g at 500 ms, give the expected entry
    // "fall 4.0 null 500".
    feed(d, 100, 400, 0.1);
    feed(d, 400, 500, 1.0);
    feed(d, 500, 600, 4.0);
    assertEquals("impact", d.phase());
    feed(d, 600, 6000, 1.0);
    assertEquals("fall 4.0 null 500", fired.toString());
  }
}
