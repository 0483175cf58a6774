package com.bellario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private MainActivity start(String link) {
    PackageInfo p = new PackageInfo();
    p.packageName = "com.google.android.webview";
    p.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(p);
    Intent i = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
    ShadowLooper.idleMainLooper();
    return c.get();
  }

  @Test
  public void loadsTheWebAppAndADeepLink() {
    MainActivity a = start("https://hub.example/events?x=1");
    WebView wv = a.getBridge().getWebView();
    assertEquals("https://hub.example/events?x=1", shadowOf(wv).getLastLoadedUrl());
    assertNotNull(a.getBridge().getPlugin("Shell"));
  }
}
