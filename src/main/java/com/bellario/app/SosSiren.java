/*
 * Plays an alarm-usage siren for a bounded time and sets up the SOS notification channel that uses
 * the same sound. play() first tears down any running siren, raises the alarm stream to its
 * maximum while remembering the old level, starts a MediaPlayer and schedules a stop on the main
 * looper. stop(), the completion listener and that delayed task all lead into stopLocked(), which
 * cancels the pending task, releases the player and puts the volume back. The static player,
 * pending task and saved volume are shared state guarded by the class lock.
 */
package com.bellario.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

/**
 * Party-SOS alarm siren. Plays /raw/sos_siren over the alarm audio stream at
 * maximum volume.
 *
 *   - play() takes durationMs and silences itself after that long.
 *   - play() and stop() are synchronized so overlapping calls never stack two sirens.
 */
final class SosSiren {

  /** Notification channel for SOS alerts. */
  static final String CHANNEL = "st_sos";

  /**
   * Delayed stops are posted to the main looper, so they run there whatever thread called play().
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  /**
   * Set only after a siren has started successfully, and cleared again by stopLocked().
   */
  private static MediaPlayer player;
  /**
   * The pending delayed stop, kept so stopLocked() can cancel it before a new play() schedules
   * another.
   */
  private static Runnable restore;
  /** Alarm-stream volume before play() forced it to max, restored by stop(). */
  private static int savedVol = -1;

  private SosSiren() {}

  /** Android resource URI of the raw siren. */
  static Uri soundUri(Context context) {
    return Uri.parse(
        "android.resource://" + context.getPackageName() + "/" + R.raw.sos_siren);
  }

  /** Attributes that play the siren as an alarm. */
  static AudioAttributes alarmAttrs() {
    return new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
  }

  /**
   * Create the SOS notification channel (API 26+): high importance, siren sound,
   * vibration, lights, public on the lock screen and allowed through Do Not Disturb.
   */
  static void ensureChannel(Context context) {
    // Below API 26 there is no channel to create.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    // An existing channel is left unchanged, so edits to the settings below only reach installs
    // that have not created it yet.
    if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
    NotificationChannel channel =
        new NotificationChannel(CHANNEL, "SOS alerts", NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Party SOS from another hunter: siren and vibration");
    channel.setSound(soundUri(context), alarmAttrs());
    channel.enableVibration(true);
    // Values alternate off and on in milliseconds, starting with an off delay: no wait, three 600
    // ms buzzes with 200 ms gaps, then a 1200 ms buzz.
    channel.setVibrationPattern(new long[] { 0L, 600L, 200L, 600L, 200L, 600L, 200L, 1200L });
    channel.enableLights(true);
    channel.setLightColor(0xFFB42318); // SOS red
    channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    channel.setBypassDnd(true);
    nm.createNotificationChannel(channel);
  }

  /**
   * Start the siren and stop it after durationMs (clamped to 500..10000 ms). Forces the
   * ALARM stream to max and restores it on stop.
   */
  static synchronized void play(Context context, long durationMs) {
    Context ctx = context.getApplicationContext();
    // Example: 20000 clamps to 10000, 100 clamps to 500, and 2000 stays 2000.
    long duration = Math.max(500L, Math.min(10000L, durationMs));
    // Restoring the previous volume before reading it again keeps savedVol from capturing the max
    // level that a running siren set.
    stopLocked(ctx); // never two sirens stacked

    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    if (am != null) {
      try {
        savedVol = am.getStreamVolume(AudioManager.STREAM_ALARM);
        am.setStreamVolume(
            AudioManager.STREAM_ALARM,
            am.getStreamMaxVolume(AudioManager.STREAM_ALARM),
            0);
      } catch (SecurityException e) { // volume change denied; play at current level
        // -1 tells stopLocked() there is no level to restore.
        savedVol = -1;
      }
    }

    MediaPlayer mp = null;
    try {
      mp = new MediaPlayer();
      mp.setAudioAttributes(alarmAttrs());
      mp.setDataSource(ctx, soundUri(ctx));
      // Loop for longer durations; the delayed stop below ends it.
      mp.setLooping(duration > 3000L);
      mp.setVolume(1f, 1f);
      // Free the decoder + alarm volume the moment a non-looping clip ends instead
      // of waiting out the duration backstop.
      mp.setOnCompletionListener(finished -> stop(ctx));
      // prepare() runs synchronously on the calling thread while the class lock is held.
      mp.prepare();
      mp.start();
      player = mp;
    } catch (Exception e) {
      if (mp != null) mp.release();
      stopLocked(ctx);
      return;
    }

    restore = () -> stop(ctx);
    // The stop fires 150 ms after the clamped duration, for example at 650 ms for a 500 ms
    // request.
    MAIN.postDelayed(restore, duration + 150L);
  }

  /** Stop the siren and restore the alarm-stream volume. Safe while idle; never throws. */
  static synchronized void stop(Context context) {
    stopLocked(context.getApplicationContext());
  }

  /** Body of stop(); callers hold the class lock. */
  private static void stopLocked(Context context) {
    // Cancelling first keeps a stale delayed stop from ending a later siren.
    if (restore != null) {
      MAIN.removeCallbacks(restore);
      restore = null;
    }
    if (player != null) {
      try { player.stop(); } catch (Exception ignored) {}
      try { player.release(); } catch (Exception ignored) {}
      player = null;
    }
    // Only a level captured by play() is written back, and resetting to -1 makes repeated stop()
    // calls leave the volume alone.
    if (savedVol >= 0) {
      AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (am != null) {
        try { am.setStreamVolume(AudioManager.STREAM_ALARM, savedVol, 0); }
        catch (SecurityException ignored) {}
      }
      savedVol = -1;
    }
  }
}
