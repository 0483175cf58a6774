package com.bellario.app;

import org.json.JSONObject;

/** On-device crash classifier. One instance per profile. Feed accel samples
 *  and speed fixes; times are monotonic ms.
 *
 *  States: idle → impact (candidate, watch still + not-riding until stillMs
 *  sits-still) → triggered (emit once) → dormant until reset(); a ride-away or
 *  moving during impact resets to idle.  */
final class CrashDetector {
    interface Listener {
        /** triggered: t is the impact-candidate time, endT the trigger time
         *  (monotonic ms). */
        void onTrigger(String trigger, double peakG, Double speedMps,
                       long t, long endT);
    }

    final String profile;
    /**
     * Standard gravity in m/s²; dividing the vector magnitude by it gives acceleration in g, so
     * 1.0 means the device is at rest.
     */
    private static final double G = 9.80665;

    private final boolean roll;
    private final double ffG, minSpeed, rollDeg, stopMps, rideOn;
    private final double impactG, impactNoFfG, stillDev, moveDev;
    private final long ffMs, rollMs, stillMs, settleMs, ffGapMs;
    private final long chunkMs, speedWinMs, speedNowMs, maxWaitMs;

    private String phase = "idle";        // idle | impact | triggered
    private Long ffStart = null;          // freefall tracking
    /**
     * Time at which a freefall lasting at least ffMs ended; 0 means none has been recorded since
     * the last reset.
     */
    private long ffEnd = 0;
    private Long rollStart = null;        // sustained tilt
    private double[] fast, slow;          // tilt references
    private Long lastT = null;
    /**
     * Holds the 64 newest speed fixes; once full, each new fix overwrites the oldest slot.
     */
    private final long[] spT = new long[64];   // speed ring buffer
    private final double[] spV = new double[64];
    private int spN = 0, spHead = 0;
    // candidate
    private long candT, still, chunkT0;
    private String candTrig;
    private double candPeak, chunkSum;
    private Double candSpeed;
    private int chunkN;

    private final Listener listener;

    /** cfg: the profile's config map (ffG/ffMs/impactG/impactNoFfG/speed/roll/
     *  stillS, tunables SETTLE_MS/CHUNK_MS/STILL_DEV/MOVE_DEV/MAX_WAIT_MS/
     *  SPEED_WIN_MS/SPEED_NOW_MS/RIDE_ON_MPS/STOP_MPS/ROLL_DEG/ROLL_MS/
     *  FF_GAP_MS — a missing key takes the default).  */
    CrashDetector(String profile, JSONObject cfg, Listener listener) {
        this.profile = profile;
        this.listener = listener;
        this.ffG = cfg.optDouble("ffG", 0.0);
        this.ffMs = cfg.optLong("ffMs", 200);
        this.impactG = cfg.optDouble("impactG", 4.0);
        this.impactNoFfG = cfg.optDouble("impactNoFfG", 99.0);
        this.minSpeed = cfg.optDouble("speed", 0.0);
        this.roll = cfg.optBoolean("roll", false);
        // Converts seconds to ms, e.g. 30.0 gives 30000.
        this.stillMs = (long) (cfg.optDouble("stillS", 30.0) * 1000);
        this.settleMs = cfg.optLong("SETTLE_MS", 2_000);
        this.chunkMs = cfg.optLong("CHUNK_MS", 2_000);
        this.stillDev = cfg.optDouble("STILL_DEV", 0.15);
        this.moveDev = cfg.optDouble("MOVE_DEV", 0.35);
        this.maxWaitMs = cfg.optLong("MAX_WAIT_MS", 120_000);
        this.speedWinMs = cfg.optLong("SPEED_WIN_MS", 10_000);
        this.speedNowMs = cfg.optLong("SPEED_NOW_MS", 5_000);
        this.rideOn = cfg.optDouble("RIDE_ON_MPS", 3.0);
        this.stopMps = cfg.optDouble("STOP_MPS", 1.5);
        this.rollDeg = cfg.optDouble("ROLL_DEG", 65.0);
        this.rollMs = cfg.optLong("ROLL_MS", 3000);
        this.ffGapMs = cfg.optLong("FF_GAP_MS", 1000);
    }

    String phase() { return phase; }

    /** Clear candidate state. Speed history is kept; old fixes fall out of
     *  the ring buffer's own window. */
    void reset() {
        // The fast and slow tilt references are not cleared here, so attitude tracking carries
        // across candidates; the chunk fields are set again when the next candidate starts.
        phase = "idle"; ffStart = null; ffEnd = 0; rollStart = null;
        lastT = null; still = 0;
    }

    /** Feed one GPS speed fix; NaN and negative values are dropped. Always
     *  recorded, even dormant, so the post-trigger wait keeps watching speed. */
    void speed(long t, double v) {
        if (Double.isNaN(v) || v < 0.0) return;
        // When full, advancing the head drops the oldest fix. Example: spN=64, spHead=5 gives head
        // 6, spN 63, and the write goes to (6+63)%64=5, the old oldest slot.
        if (spN == spT.length) { spHead = (spHead + 1) % spT.length; spN--; }
        int i = (spHead + spN) % spT.length;
        spT[i] = t; spV[i] = v; spN++;
    }

    /** Peak speed over the last speedWinMs. */
    private double speedRecent(long now) {
        double best = 0.0;
        for (int i = 0; i < spN; i++) {
            int idx = (spHead + i) % spT.length;
            long ts = spT[idx];
            // Skips fixes older than the window, and any stamped more than 1 s ahead of now.
            if (now - ts > speedWinMs || ts > now + 1_000) continue;
            double v = spV[idx];
            if (v > best) best = v;
        }
        // With no usable fixes this is 0.0, so a positive minSpeed gate then fails.
        return best;
    }

    private Double speedNow(long now) {
        if (spN == 0) return null;
        // Index of the newest fix; only that fix is considered, and it counts only if it is at
        // most speedNowMs old.
        int idx = (spHead + spN - 1) % spT.length;
        if (now - spT[idx] > speedNowMs) return null;
        return spV[idx];
    }

    /**
     * Exponential moving average over the three axes; the first call just copies the sample, and
     * alpha is capped at 1 so a long gap cannot overshoot.
     */
    private static double[] ema(double[] prev, double[] sample, double alpha) {
        if (prev == null) return sample.clone();
        double a = Math.min(1.0, alpha);
        return new double[]{prev[0] + a * (sample[0] - prev[0]),
                            prev[1] + a * (sample[1] - prev[1]),
                            prev[2] + a * (sample[2] - prev[2])};
    }

    private static double angle(double[] a, double[] b) {
        double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        double na = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
        double nb = Math.sqrt(b[0] * b[0] + b[1] * b[1] + b[2] * b[2]);
        // A zero-length vector yields 0°, which never counts as a tilt; the clamp keeps rounding
        // from pushing acos outside [-1, 1].
        if (na == 0 || nb == 0) return 0.0;
        double c = Math.max(-1.0, Math.min(1.0, dot / (na * nb)));
        return Math.toDegrees(Math.acos(c));
    }

    /** Feed one accel sample (m/s²). */
    void feed(long now, double ax, double ay, double az) {
        if ("triggered".equals(phase)) return; // dormant after a trigger
        double rss = Math.sqrt(ax * ax + ay * ay + az * az) / G;
        double[] acc = {ax, ay, az};
        // Gap since the previous sample, clamped to 1–1000 ms, with 20 ms assumed for the first
        // sample. At 20 ms the fast alpha is 20/500 = 0.04 and the slow alpha 20/10000 = 0.002.
        double dt = (lastT == null) ? 20 : Math.max(1, Math.min(1_000, now - lastT));
        lastT = now;
        fast = ema(fast, acc, dt / 500.0);
        if ("idle".equals(phase) && rollStart == null) {
            // Slow reference attitude: frozen while a tilt is being timed so a
            // slow drift can't bring the reference along.
            slow = ema(slow, acc, dt / 10_000.0);
        }
        // With no speed gate configured, every sample counts as in a vehicle.
        boolean vehicleOk = (minSpeed <= 0.0) || speedRecent(now) >= minSpeed;
        if ("idle".equals(phase)) {
            String trig = null;
            if (ffG > 0.0) {
                if (rss < ffG) {                     // freefall
                    if (ffStart == null) ffStart = now;
                } else {
                    // A low-g run counts as a freefall only if it lasted ffMs. Example: ffMs 200,
                    // rss below ffG from 0 to 250 ms, so ffEnd = 250.
                    if (ffStart != null && now - ffStart >= ffMs) ffEnd = now;
                    ffStart = null;
                }
                // Continuing the example, an impact at 900 ms is 650 ms after ffEnd, within the
                // default 1000 ms gap, so it is a "fall". The speed gate is not applied on this
                // branch.
                if (rss >= impactG && ffEnd > 0 && now - ffEnd <= ffGapMs) {
                    trig = "fall";                   // impact shortly after freefall
                } else if (rss >= impactNoFfG) {
                    trig = "impact";                 // spike strong enough without freefall
                }
                // impactG only corroborates freefall; it never triggers alone.
            } else if (rss >= impactG && vehicleOk) {
                trig = "impact";
            }
            // Rollover: the fast attitude must stay more than rollDeg from the slow reference for
            // rollMs, e.g. 65° for 3000 ms by default; any sample back under the angle restarts
            // the timer.
            if (trig == null && roll && vehicleOk && slow != null) {
                if (angle(fast, slow) > rollDeg) {
                    if (rollStart == null) rollStart = now;
                    if (now - rollStart >= rollMs) trig = "rollover";
                } else {
                    rollStart = null;
                }
            }
            if (trig != null) {
                phase = "impact"; candT = now; candTrig = trig; candPeak = rss;
                // Records the peak recent speed at impact, or null when no speed gate is
                // configured.
                candSpeed = (minSpeed > 0.0) ? speedRecent(now) : null;
                // The first stillness chunk starts only after the settle period, so post-impact
                // ringing is not averaged.
                chunkT0 = now + settleMs; chunkSum = 0; chunkN = 0; still = 0;
            }
            return;
        }
        // phase == impact: settle, then per-chunk |rss-1|-mean vs
        // STILL_DEV/MOVE_DEV; the still run accumulates and fires at stillMs.
        if (now < candT + settleMs) { candPeak = Math.max(candPeak, rss); return; }
        Double latestSpeed = speedNow(now); // latest speed fix; null = no recent fix
        // A fresh fix at or above rideOn means the rider is moving on, so the candidate is
        // dropped.
        if (minSpeed > 0.0 && latestSpeed != null && latestSpeed >= rideOn) { reset(); return; }
        chunkSum += Math.abs(rss - 1.0);
        chunkN++;
        if (now - chunkT0 >= chunkMs) {
            // Mean deviation from 1 g over the chunk; chunkN is at least 1 here because it was
            // just incremented.
            double m = chunkSum / chunkN;
            if (m >= moveDev) { reset(); return; }            // victim moving
            // Still only counts while the vehicle is also near-stopped.
            still = (m < stillDev && !(minSpeed > 0.0 && latestSpeed != null
                     && latestSpeed > stopMps)) ? still + (now - chunkT0) : 0;
            chunkT0 = now; chunkSum = 0; chunkN = 0;
            if (still >= stillMs) {
                phase = "triggered";
                // Peak is rounded to one decimal, e.g. 5.46 becomes 5.5; after this, feed returns
                // immediately until reset().
                if (listener != null) listener.onTrigger(candTrig,
                    Math.round(candPeak * 10.0) / 10.0, candSpeed, candT, now);
            } else if (now - candT > maxWaitMs) {
                reset();                                       // abandon
            }
        }
    }
}
