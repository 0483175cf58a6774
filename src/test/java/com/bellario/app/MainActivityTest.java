package com.bellario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void loadsTheWebAppAndADeepLink() {
    MainActivity a = Host.launch("https://hub.example/events?x=1").get();
    WebView wv = a.getBridge().getWebView();
    assertEquals("https://hub.example/events?x=1", shadowOf(wv).getLastLoadedUrl());
    assertNotNull(a.getBridge().getPlugin("Shell"));
  }
}
