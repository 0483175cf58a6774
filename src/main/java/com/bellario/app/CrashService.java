/*
 * Runs crash and fall monitoring as a long-lived service driven by action intents: start arms it
 * from extras or saved preferences, stop clears the preferences and ends it, OK cancels an alarm,
 * and NOW cuts a running countdown short. Accelerometer samples arrive on a dedicated sensor
 * thread, and GPS speed is posted to that same thread, so the detector is fed from one thread
 * only. Its trigger callback hops to the main thread, which owns the phase and every timer
 * Runnable. The phase moves from armed to countdown to sending, then to sent, queued or failed.
 * Network posts run on a single-thread executor and report back through the main handler, and each
 * state change goes out through emitX.
 */
package com.bellario.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.CookieManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Native crash / fall detector.
 *
 * Foreground service: the accelerometer is registered on a background HandlerThread and, together
 * with GPS speed, fed to CrashDetector. A trigger starts a countdown; when it runs out the alert is
 * POSTed to the server, and after a successful send the location is pinged periodically.
 *
 * The armed state persists to SharedPreferences so START_STICKY recreation after an OS kill can
 * resume (Android re-delivers a null intent on sticky restart; we rebuild from prefs). An alert is
 * built once and retried on the same client_id.
 */
public class CrashService extends Service implements SensorEventListener, LocationListener {

  private static final String TAG = "STCrash";
  /**
   * Notification ids: N_RIDE is the ongoing foreground notice, and N_ALERT is the single countdown
   * or result notice that each alertNote call replaces.
   */
  private static final int N_RIDE = 7101;
  private static final int N_ALERT = 7102;
  private static final String CH_RIDE = "st_ride";
  /**
   * Compared in send against the alert's detected_at wall-clock time; 6 h is 21,600,000 ms.
   */
  private static final long MAX_AGE_MS = 6 * 3600_000L;   // give up retrying after 6 hours
  /**
   * Each retry is posted only after the previous attempt's result comes back on the main thread,
   * so attempts never overlap.
   */
  private static final long RETRY_MS = 30_000L;
  private static final long PING_MS = 120_000L;           // location ping cadence after "sent"

  /**
   * Actions handled by onStartCommand; A_OK and A_NOW are also fired by the alert notification
   * buttons, and A_STOP by the ride notification.
   */
  static final String A_START = "st.crash.START";
  static final String A_STOP = "st.crash.STOP";
  static final String A_OK = "st.crash.OK";
  static final String A_NOW = "st.crash.NOW";

  /** JS-side event sink. */
  interface Sink { void emit(JSObject e); }

  /** Latest event snapshot. */
  static volatile JSObject last = new JSObject();
  /**
   * Set true only after startForeground succeeds; cleared when the foreground start is refused and
   * in onDestroy.
   */
  static volatile boolean running = false;
  /**
   * Assigned from outside; emitX copies it into a local once, so a concurrent change cannot null
   * it mid-call.
   */
  static volatile Sink sink;

  // detection plumbing — the sensor thread only feeds CrashDetector
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One thread, so the alert post and the location pings run one at a time in submission order.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private HandlerThread sensorThread;
  private SensorManager sm;
  private LocationManager lm;
  private PowerManager.WakeLock wake;
  private CrashDetector det;

  // ride config (persisted)
  private String profile = "", label = "", partyId = "", tz = "", ua = "";
  /**
   * Clamped to 15..180 s in start; 60 is used when the extra is missing.
   */
  private int countdownS = 60;
  /**
   * Relative path, as post requires a leading slash.
   */
  private final String endpoint = "/api/hunt/crash/alert";

  // live state
  private String phase = "armed";       // armed | countdown | sending | queued | sent | failed
  /**
   * detectedWall is wall-clock time for the server, while cdEnd is on the elapsedRealtime clock,
   * so wall-clock changes do not stretch or cut the countdown.
   */
  private String trig; private double peak; private Double spd; private long detectedWall, cdEnd;
  /**
   * Built once when a countdown ends; every retry reuses this object and its client_id until a
   * success, a refusal, the age limit or ok clears it.
   */
  private JSONObject pending;
  private Location fix;

  /**
   * Held as fields so removeCallbacks can match the exact instances that postDelayed scheduled; a
   * new method reference would not match.
   */
  private final Runnable tick = this::tick;
  private final Runnable retry = this::send;
  private final Runnable ping = this::pingLoc;

  static boolean has(Context c, String perm) {
    return ContextCompat.checkSelfPermission(c, perm) == PackageManager.PERMISSION_GRANTED;
  }

  @Nullable @Override public IBinder onBind(Intent i) { return null; }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String a = intent == null ? null : intent.getAction();
    if (intent == null) {
      // START_STICKY recreation: rebuild from the persisted arm state.
      SharedPreferences p = prefs();
      // Stop clears the prefs, so a missing profile means nothing was armed; START_NOT_STICKY
      // keeps Android from recreating the service again.
      if (!p.contains("profile")) { stopSelf(); return START_NOT_STICKY; }
      // Rebuilds the start intent from the saved values, so fresh and resumed rides both go
      // through start().
      intent = new Intent(A_START)
        .putExtra("profile", p.getString("profile", ""))
        .putExtra("label", p.getString("label", ""))
        .putExtra("cfg", p.getString("cfg", "{}"))
        .putExtra("countdown_s", p.getInt("countdown_s", 60))
        .putExtra("party_id", p.getString("party_id", ""))
        .putExtra("tz", p.getString("tz", ""))
        .putExtra("ua", p.getString("ua", ""));
      a = A_START;
    }
    if (A_START.equals(a)) start(intent);
    else if (A_STOP.equals(a)) { prefs().edit().clear().apply(); emit("stopped", null); stopSelf(); }
    else if (A_OK.equals(a)) ok();
    else if (A_NOW.equals(a) && "countdown".equals(phase)) { cdEnd = 0; tick(); }
    return START_STICKY;
  }

  /**
   * Private store for the arm config; a saved profile key is what marks a ride as armed.
   */
  private SharedPreferences prefs() { return getSharedPreferences("st_crash", MODE_PRIVATE); }

  /**
   * Reads and saves the config and builds a new detector; any failure here stops the service
   * without emitting an event, before the foreground step is reached.
   */
  private void start(Intent in) {
    try {
      profile = in.getStringExtra("profile");
      label = in.getStringExtra("label");
      partyId = nonNull(in.getStringExtra("party_id"));
      tz = nonNull(in.getStringExtra("tz"));
      ua = nonNull(in.getStringExtra("ua"));
      // Example: 10 becomes 15, 300 becomes 180, and 90 stays 90.
      countdownS = Math.max(15, Math.min(180, in.getIntExtra("countdown_s", 60)));
      String cfg = nonNull(in.getStringExtra("cfg"));
      // Saved before the detector is built, so a restart reads back the clamped countdown.
      prefs().edit()
        .putString("profile", profile).putString("label", label).putString("cfg", cfg)
        .putInt("countdown_s", countdownS).putString("party_id", partyId)
        .putString("tz", tz).putString("ua", ua).apply();
      // An empty cfg is parsed as an empty JSON object; malformed JSON throws into the catch
      // below.
      det = new CrashDetector(profile, new JSONObject(cfg.isEmpty() ? "{}" : cfg),
        this::onTrigger);
    } catch (Exception e) {
      Logger.error(TAG, "bad start", e);
      stopSelf();
      return;
    }
    ensureChannels(this);
    // FGS under the location type; if Android refuses it, report failure and stop (the persisted
    // state stays in prefs).
    Notification n = rideNote("Crash & fall detection is on (" + label + ")",
      "Tap to open. Stop the ride in Fieldmate when you're done.");
    try {
      // Q and later take the service-type argument; older versions use the two-argument form.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(N_RIDE, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      else startForeground(N_RIDE, n);
    } catch (Exception se) { // ForegroundServiceStartNotAllowedException / SecurityException
      Logger.error(TAG, "foreground refused", se);
      running = false;
      emit("failed", "Android did not allow the ride service (location permission needed).");
      stopSelf();
      return;
    }
    running = true;
    // Created once and kept across re-starts; because it is not reference-counted, repeated
    // acquires do not stack and a single release frees it.
    if (wake == null) {
      wake = ((PowerManager) getSystemService(POWER_SERVICE))
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fieldmate:crash");
      wake.setReferenceCounted(false);
    }
    wake.acquire(12L * 3600_000L); // finite — a hunt is hours, not forever
    // Drops any listener and thread left by an earlier start, so a second START does not register
    // twice.
    stopSensors();
    sm = (SensorManager) getSystemService(SENSOR_SERVICE);
    Sensor acc = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (acc == null) { emit("failed", "This phone has no accelerometer."); stopSelf(); return; }
    sensorThread = new HandlerThread("st-crash");
    sensorThread.start();
    // 20,000 µs sampling (about 50 Hz) with up to 200,000 µs of batching; events are delivered on
    // the sensor thread's looper.
    sm.registerListener(this, acc, 20000, 200000, new Handler(sensorThread.getLooper()));
    startGps();
    phase = "armed";
    emit("armed", null);
  }

  /**
   * Without fine-location permission or a LocationManager it returns early, and detection runs on
   * the accelerometer alone.
   */
  @SuppressWarnings("MissingPermission") // guarded by has()
  private void startGps() {
    lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    if (lm == null || !has(this, Manifest.permission.ACCESS_FINE_LOCATION)) return;
    // The crash_tree_stand profile asks GPS for a fix per 30 s or 10 m; other profiles get one
    // every second with no distance filter.
    boolean treeStand = "crash_tree_stand".equals(profile);
    try {
      // Clears earlier requests so a re-start does not duplicate updates.
      lm.removeUpdates(this);
      if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, treeStand ? 30000 : 1000,
          treeStand ? 10f : 0f, this, Looper.getMainLooper());
      // network fixes as well, as a fallback position source
      if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30000, 10f, this, Looper.getMainLooper());
    } catch (Exception e) { Logger.debug(TAG, "gps: " + e.getClass().getSimpleName()); }
  }

  private void stopSensors() {
    if (sm != null) { try { sm.unregisterListener(this); } catch (Exception ignore) {} }
    // quitSafely lets samples already queued finish before the thread ends.
    if (sensorThread != null) { sensorThread.quitSafely(); sensorThread = null; }
  }

  @Override public void onSensorChanged(SensorEvent e) {
    CrashDetector d = det;
    // Timestamps go from nanoseconds to milliseconds; samples outside the armed phase are dropped,
    // so a countdown or send cannot re-trigger.
    if (d != null && "armed".equals(phase)) d.feed(e.timestamp / 1_000_000L, e.values[0], e.values[1], e.values[2]);
  }
  @Override public void onAccuracyChanged(Sensor s, int acc) {}

  @Override public void onLocationChanged(@androidx.annotation.NonNull Location l) {
    if (l == null) return;
    // Replace the kept fix with any GPS fix, a more accurate one, or when the old one is over a
    // minute old.
    Location prev = fix;
    // Example: a network fix at ±20 m replaces a kept GPS fix at ±30 m, but one at ±50 m replaces
    // it only when it is over 60 s newer.
    boolean replace = prev == null || "gps".equals(l.getProvider())
      || l.getAccuracy() < prev.getAccuracy()
      || (l.getTime() - prev.getTime() > 60_000);   // the old fix is over a minute cold
    if (replace) fix = l;
    // Only GPS fixes feed speed to the detector, stamped with the elapsed clock like the accel
    // samples.
    CrashDetector d = det;
    if (d != null && "gps".equals(l.getProvider())) {
      double speed = l.hasSpeed() ? l.getSpeed() : Double.NaN;
      // No Doppler speed: derive it from the distance to the previous, older fix.
      if (Double.isNaN(speed) && prev != null && l.getTime() > prev.getTime()) {
        // Example: 50 m between fixes 5,000 ms apart gives dt 5.0 and speed 10 m/s; with no
        // earlier fix the NaN is passed on unchanged.
        double dt = (l.getTime() - prev.getTime()) / 1000.0;
        speed = l.distanceTo(prev) / dt;
      }
      final double sp = speed;
      long t = l.getElapsedRealtimeNanos() / 1_000_000L;
      // Posted to the sensor thread so the detector is only touched there; if that thread is gone,
      // the speed is dropped.
      if (sensorThread != null) new Handler(sensorThread.getLooper()).post(() -> d.speed(t, sp));
    }
  }
  @Override public void onProviderEnabled(@androidx.annotation.NonNull String p) {}
  @Override public void onProviderDisabled(@androidx.annotation.NonNull String p) {}
  @Override public void onStatusChanged(String p, int s, Bundle e) {}

  // ─── countdown / send ───────────────────────────────────────────────────────────────────────

  // Called from the detector; the state change runs on the main thread.
  private void onTrigger(String trigger, double peakG, Double speed, long t, long endT) {
    // The phase check inside the post drops any trigger arriving during a countdown or send;
    // detectedWall is stamped when the post runs.
    main.post(() -> {
      if (!"armed".equals(phase)) return;
      trig = trigger; peak = peakG; spd = speed; detectedWall = System.currentTimeMillis();
      phase = "countdown";
      // Example: a countdownS of 60 sets cdEnd 60,000 ms past now on the elapsed clock.
      cdEnd = SystemClock.elapsedRealtime() + countdownS * 1000L;
      try { SosSiren.play(this, 10000); } catch (Exception ignore) {}
      tick();
    });
  }

  /**
   * Rounds up and never goes negative: 59.2 s left shows as 60, and 0 appears only once the
   * deadline passes.
   */
  private int remaining() {
    return (int) Math.max(0, Math.ceil((cdEnd - SystemClock.elapsedRealtime()) / 1000.0));
  }

  /**
   * Runs once a second on the main thread while in countdown; removing itself first keeps a single
   * pending tick, even when onTrigger or A_NOW calls it directly.
   */
  private void tick() {
    main.removeCallbacks(tick);
    if (!"countdown".equals(phase)) return;
    int s = remaining();
    // At zero the alarm stops, the alert body is frozen into pending, and the first send attempt
    // starts.
    if (s <= 0) { alarmOff(); buildAlert(); send(); return; }
    // Example with countdownS 60: the siren from onTrigger covers 60, and it plays again at 50,
    // 40, 30, 20 and 10 s left.
    if (s % 10 == 0 && s != countdownS) { try { SosSiren.play(this, 10000); } catch (Exception ignore) {} } // re-sound the siren every 10 s
    vibrate();
    // Reusing one notification id with setOnlyAlertOnce updates the text each second without
    // alerting again.
    alertNote("Are you OK? Sending help in " + s + " s",
      "Fieldmate detected a possible " + what() + ". Tap I'm OK if you are fine.", true);
    emit("countdown", null);
    main.postDelayed(tick, 1000);
  }

  private String what() {
    if ("crash_tree_stand".equals(profile)) return "fall";
    return "rollover".equals(trig) ? "rollover" : "crash";
  }

  /**
   * Silences the alarm, drops any pending alert and re-arms with a reset detector; a scheduled
   * ping stops by itself, because pingLoc needs the sent phase.
   */
  private void ok() {
    main.removeCallbacks(tick);
    main.removeCallbacks(retry);
    boolean wasCountdown = "countdown".equals(phase);
    alarmOff();
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null) nm.cancel(N_ALERT);
    pending = null;
    phase = "armed";
    if (det != null) det.reset();
    // Reports cancelled only when a countdown was actually stopped; from sent, queued or failed it
    // reports armed.
    emit(wasCountdown ? "cancelled" : "armed", null);
  }

  private void alarmOff() {
    try { SosSiren.stop(this); } catch (Exception ignore) {}
    try { Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE); if (v != null) v.cancel(); } catch (Exception ignore) {}
  }

  private void vibrate() {
    try {
      Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      if (v == null) return;
      // A 600 ms pulse on each one-second tick.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) v.vibrate(VibrationEffect.createOneShot(600, VibrationEffect.DEFAULT_AMPLITUDE));
      else v.vibrate(600);
    } catch (Exception ignore) {}
  }

  /**
   * On any JSON error pending stays null, and send then returns without posting.
   */
  private void buildAlert() {
    try {
      JSONObject a = new JSONObject();
      a.put("profile", profile);
      // A UUID without dashes is 32 hex digits; the first 16 are kept, giving cr- plus 16 hex
      // digits, shared by every retry.
      a.put("client_id", "cr-" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
      a.put("detected_at", detectedWall);
      a.put("trigger", trig);
      a.put("peak_g", peak);
      if (spd != null) a.put("speed", spd);
      if (!partyId.isEmpty()) a.put("party_id", partyId);
      if (!tz.isEmpty()) a.put("tz", tz);
      a.put("native", true); // marks the alert as sent by the native client
      // Position is included only if a fix exists now; send can add one later if a fix arrives
      // during retries.
      if (fix != null) { a.put("lat", fix.getLatitude()); a.put("lon", fix.getLongitude());
        if (fix.hasAccuracy()) a.put("acc", fix.getAccuracy()); a.put("t", fix.getTime()); }
      pending = a;
    } catch (Exception e) { pending = null; }
  }

  /**
   * Runs on the main thread, both for the first attempt and as the retry Runnable.
   */
  private void send() {
    main.removeCallbacks(retry);
    JSONObject a = pending;
    if (a == null) return;
    // Example: an alert whose detected_at is 21,600,001 ms in the past is dropped rather than
    // sent.
    if (System.currentTimeMillis() - a.optLong("detected_at") > MAX_AGE_MS) {
      pending = null;
      phase = "failed";
      emit("failed", "The alert could not be sent for 6 hours and was dropped.");
      return;
    }
    phase = "sending";
    // The post runs off the main thread; its result is handed back to main, where the phase and
    // timers change, unless I'm OK was tapped or the service was torn down meanwhile.
    io.execute(() -> {
      int code = -1;
      String resp = null;
      try {
        Location f = fix;
        // Fills in position only when the alert had none, using the latest fix at attempt time;
        // accuracy is not added here.
        if (f != null && !a.has("lat")) { a.put("lat", f.getLatitude()); a.put("lon", f.getLongitude()); a.put("t", f.getTime()); }
        // a repeat attempt is flagged as queued
        if ("sending".equals(phase) && a.optBoolean("tried")) a.put("queued", true);
        // Marks the object so a later attempt counts as a repeat.
        a.put("tried", true);
        String[] out = new String[1];
        // out[0] receives the response body, or stays null.
        code = post(endpoint, a, out);
        resp = out[0];
      } catch (Exception e) { Logger.debug(TAG, "alert post: " + e.getClass().getSimpleName()); }
      final int c = code;
      final String body = resp;
      main.post(() -> {
        if (io.isShutdown() || !"sending".equals(phase)) return;
        // A 2xx result ends the alert and starts location pings after PING_MS.
        if (c >= 200 && c < 300) {
          pending = null;
          phase = "sent";
          alertNote("Crash alert sent", "Your party and emergency contact were alerted. Open Fieldmate and tap \"I'm safe\" if you are OK.", false);
          JSObject x = new JSObject();
          x.put("response", body);
          emitX("sent", "Alert sent", x);
          main.postDelayed(ping, PING_MS);
        } else if (c == -1 || c >= 500 || c == 429) {
          phase = "queued";
          alertNote("No signal — crash alert waiting", "Fieldmate keeps trying to send it every 30 s.", false);
          emit("queued", "No signal — the alert will be sent when the phone reconnects.");
          main.postDelayed(retry, RETRY_MS);
        } else {
          pending = null;
          phase = "failed";
          alertNote("Crash alert NOT sent", "Call 911 if you need help.", false);
          emit("failed", "The server refused the alert (" + c + ")" + (c == 401 ? ": signed out." : "."));
        }
      });
    });
  }

  /**
   * Sends the kept fix every 2 minutes while sent; the next ping is scheduled whatever this one
   * returns, and a 404 or 409 calls ok() to re-arm.
   */
  private void pingLoc() {
    main.removeCallbacks(ping);
    if (!"sent".equals(phase) || fix == null) return;
    // Captured on the main thread so the io task works on one Location.
    Location f = fix;
    io.execute(() -> {
      try {
        JSONObject d = new JSONObject();
        d.put("lat", f.getLatitude()); d.put("lon", f.getLongitude());
        if (f.hasAccuracy()) d.put("acc", f.getAccuracy());
        d.put("t", f.getTime());
        int code = post("/api/hunt/checkin/ping", d, new String[1]);
        // Goes back to main because ok() changes main-thread state; the phase is checked again
        // since it may have changed meanwhile.
        if (code == 404 || code == 409) main.post(() -> { if ("sent".equals(phase)) ok(); }); // trip already closed server-side
      } catch (Exception ignore) {}
    });
    main.postDelayed(ping, PING_MS);
  }

  // ─── HTTP (session cookie from the WebView) ─────────────────────────────────────────────────

  /**
   * Only relative paths are accepted, so the request (and the session cookie) always goes to the
   * app's own origin.
   */
  private int post(String path, JSONObject body, String[] respOut) throws Exception {
    if (!path.startsWith("/")) throw new IllegalArgumentException("path");
    HttpURLConnection c = (HttpURLConnection) new URL("https://app.example" + path).openConnection();
    try {
      c.setRequestMethod("POST");
      c.setConnectTimeout(15000);
      c.setReadTimeout(20000);
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      c.setRequestProperty("Origin", "https://app.example");
      if (!ua.isEmpty()) c.setRequestProperty("User-Agent", ua);
      // Reuses the WebView's cookies for that origin, so the request carries the signed-in
      // session; with no cookie it goes out without one.
      String cookie = CookieManager.getInstance().getCookie("https://app.example");
      if (cookie != null) c.setRequestProperty("Cookie", cookie);
      try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
      int code = c.getResponseCode();
      // Status 400 and up reads the error stream, which may be null.
      try (InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
        if (is != null) {
          // The \A delimiter makes Scanner return the whole stream as one token.
          Scanner sc = new Scanner(is, "UTF-8").useDelimiter("\\A");
          String s = sc.hasNext() ? sc.next() : null;
          respOut[0] = (s != null && s.length() <= 20000) ? s : null; // drop bodies over 20k
        }
      }
      return code;
    } finally {
      c.disconnect();
    }
  }

  // ─── notifications ──────────────────────────────────────────────────────────────────────────

  static void ensureChannels(Context ctx) {
    // SosSiren prepares its own channel; the ride channel is made only on O and later, and only
    // once.
    SosSiren.ensureChannel(ctx);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = ctx.getSystemService(NotificationManager.class);
      if (nm != null && nm.getNotificationChannel(CH_RIDE) == null) {
        // Low importance keeps the ongoing ride notice quiet.
        NotificationChannel c = new NotificationChannel(CH_RIDE, "Ride safety", NotificationManager.IMPORTANCE_LOW);
        c.setDescription("Shown while crash & fall detection is on");
        nm.createNotificationChannel(c);
      }
    }
  }

  private PendingIntent openApp() {
    Intent i = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // A fixed request code with FLAG_UPDATE_CURRENT returns the same PendingIntent each time,
    // updated in place.
    return PendingIntent.getActivity(this, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private PendingIntent svc(String action, int rc) {
    Intent i = new Intent(this, CrashService.class).setAction(action);
    // Each action gets its own request code (2 Stop, 3 OK, 4 Send help now).
    return PendingIntent.getService(this, rc, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification rideNote(String title, String text) {
    return new NotificationCompat.Builder(this, CH_RIDE)
      .setSmallIcon(R.drawable.ic_stat_bellario)
      .setColor(0xFFB87333)
      .setContentTitle(title).setContentText(text)
      .setOngoing(true).setOnlyAlertOnce(true)
      .setContentIntent(openApp())
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .addAction(0, "Stop", svc(A_STOP, 2))
      .build();
  }

  private void alertNote(String title, String text, boolean critical) {
    NotificationCompat.Builder b = new NotificationCompat.Builder(this, SosSiren.CHANNEL)
      .setSmallIcon(R.drawable.ic_stat_bellario)
      .setColor(0xFFB42318)
      .setContentTitle(title).setContentText(text)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(openApp())
      .setOnlyAlertOnce(true)
      .setSilent(true)            // the sound comes from SosSiren, not this notification
      .setAutoCancel(!critical)
      .setOngoing(critical);
    if (critical) b.addAction(0, "I'm OK", svc(A_OK, 3))
      .addAction(0, "Send help now", svc(A_NOW, 4))
      .setFullScreenIntent(openApp(), true);
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // A SecurityException, such as one caused by a missing notification permission, is swallowed
    // so the countdown and send still go on.
    if (nm != null) { try { nm.notify(N_ALERT, b.build()); } catch (SecurityException ignore) {} }
  }

  // ─── events ─────────────────────────────────────────────────────────────────────────────────

  private void emit(String ev, String msg) { emitX(ev, msg, null); }

  /**
   * Each call builds a new snapshot, so the object in last is never changed after it is published.
   */
  private void emitX(String ev, String msg, JSObject extra) {
    JSObject e = new JSObject();
    e.put("phase", ev);
    e.put("profile", profile);
    e.put("running", running);
    // Non-zero only during a countdown.
    e.put("remaining", "countdown".equals(phase) ? remaining() : 0);
    if (trig != null) { e.put("trigger", trig); e.put("peak_g", peak); if (spd != null) e.put("speed", spd); }
    // client_id appears only while an alert is pending.
    if (pending != null) e.put("client_id", pending.optString("client_id"));
    if (msg != null) e.put("message", msg);
    // Extra keys are copied over the base keys; state is written after them, so it always holds
    // the current phase.
    if (extra != null) {
      Iterator<String> ks = extra.keys();
      while (ks.hasNext()) { String k = ks.next(); e.put(k, extra.opt(k)); }
    }
    e.put("state", phase); // the service's current phase, beside the event name
    last = e;
    Sink s = sink;
    // Sink failures are ignored so emitting never breaks the service flow.
    if (s != null) { try { s.emit(e); } catch (Exception ex) { /* dead bridge */ } }
  }

  // ─── teardown ───────────────────────────────────────────────────────────────────────────────

  @Override public void onDestroy() {
    // The alert notice is removed only when nothing is pending, so a queued alert stays visible
    // after teardown.
    running = false;
    main.removeCallbacksAndMessages(null);
    alarmOff();
    stopSensors();
    if (lm != null) { try { lm.removeUpdates(this); } catch (Exception ignore) {} }
    if (wake != null && wake.isHeld()) wake.release();
    // Lets a post already submitted finish but takes no new tasks.
    io.shutdown();
    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (nm != null && pending == null) nm.cancel(N_ALERT);
    super.onDestroy();
  }

  /**
   * Turns a missing extra into an empty string so later isEmpty checks work.
   */
  private static String nonNull(String s) { return s == null ? "" : s; }
}
