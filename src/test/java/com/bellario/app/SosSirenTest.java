/*
 * Checks SosSiren on the real activity. The SOS notification channel must be high importance, play
 * the siren resource's URI and use alarm audio. Playing must raise the alarm stream to its maximum
 * and restore the earlier volume once the siren stops.
 */
package com.bellario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SosSirenTest {

  @Test
  public void startRegistersTheSosChannelWithTheSiren() throws Exception {
    // Launching the activity alone is expected to register the channel.
    Context ctx = Host.launch(null).get();
    NotificationChannel ch = ctx.getSystemService(NotificationManager.class).getNotificationChannel(SosSiren.CHANNEL);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
    assertEquals(SosSiren.soundUri(ctx), ch.getSound());
    assertEquals(AudioAttributes.USAGE_ALARM, ch.getAudioAttributes().getUsage());
    try (InputStream in = ctx.getResources().openRawResource(R.raw.sos_siren)) {
      assertTrue(in.available() > 0);
    }
  }

  @Test
  public void sirenRaisesTheAlarmVolumeUntilItStops() {
    Context ctx = Host.launch(null).get().getApplicationContext();
    AudioManager am = ctx.getSystemService(AudioManager.class);
    // A known starting volume of 2 shows what must be restored later.
    am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
    // Gives ShadowMediaPlayer a 1000 ms clip for the siren URI so playback can prepare.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, SosSiren.soundUri(ctx)),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
    SosSiren.play(ctx, 5000);
    int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
    assertEquals(max, am.getStreamVolume(AudioManager.STREAM_ALARM));
    // A second play while the first is running must not save the raised maximum as the volume to
    // restore: after 5.2 s the stream is back to 2.
    SosSiren.play(ctx, 5000);
    ShadowLooper.idleMainLooper(5200, TimeUnit.MILLISECONDS);
    assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM));
  }
}
