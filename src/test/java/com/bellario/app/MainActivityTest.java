/*
 * Checks MainActivity as launched by Host.launch. It covers which URL the Bridge WebView loads on
 * a cold start and on later VIEW intents, how back asks the web app's window.__stShell.back()
 * before WebView history, and which requests the WebViewClient leaves to the network.
 */
package com.bellario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void loadsTheWebAppAndADeepLink() {
    MainActivity a = Host.launch("https://hub.example/events?x=1").get();
    WebView wv = a.getBridge().getWebView();
    // A deep link with a path and query loads exactly as given.
    assertEquals("https://hub.example/events?x=1", shadowOf(wv).getLastLoadedUrl());
    assertNotNull(a.getBridge().getPlugin("Shell"));
  }

  @Test
  public void deepLinksOnlyOnTheAppHostAndNotTheColdRoot() {
    ActivityController<MainActivity> c = Host.launch("https://hub.example/#x");
    ShadowWebView wv = shadowOf(c.get().getBridge().getWebView());
    // On a cold start, a link to the root with only a fragment loads the bare origin, without
    // slash or fragment.
    assertEquals("https://hub.example", wv.getLastLoadedUrl());
    // A link to another host is ignored, and the URL stays the same.
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/events")));
    ShadowLooper.idleMainLooper();
    assertEquals("https://hub.example", wv.getLastLoadedUrl());
    // The same root link sent as a new intent loads in full, fragment included, unlike on a cold
    // start.
    c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://hub.example/#x")));
    ShadowLooper.idleMainLooper();
    assertEquals("https://hub.example/#x", wv.getLastLoadedUrl());
  }

  @Test
  public void backAsksTheWebAppFirstThenGoesBackInHistory() {
    MainActivity a = Host.launch(null).get();
    ShadowWebView wv = shadowOf(a.getBridge().getWebView());
    // With history available, only the web app's answer decides whether goBack runs.
    wv.setCanGoBack(true);
    a.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(wv.getLastEvaluatedJavascript().contains("window.__stShell.back()"));
    wv.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertEquals(0, wv.getGoBackInvocations());
    a.getOnBackPressedDispatcher().onBackPressed();
    // The callback gets a JSON value. The string "\"true\"" is not the boolean true, so it counts
    // as unhandled and goBack runs once.
    wv.getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
    assertEquals(1, wv.getGoBackInvocations());
  }

  @Test
  public void appHostGoesToTheNetworkButOfflinePageToTheBridge() {
    WebView wv = Host.launch(null).get().getBridge().getWebView();
    // Null means the WebView fetches from the network itself; offline.html gets a response from
    // the Bridge.
    assertNull(shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, get("https://hub.example/events")));
    assertNotNull(shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, get("https://hub.example/offline.html")));
  }

  private static WebResourceRequest get(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
