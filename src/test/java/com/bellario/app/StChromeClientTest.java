/*
 * Checks StChromeClient, the WebView's chrome client. Media permission requests are granted only
 * to https pages on bellario.com or its subdomains, and only once Android holds the matching
 * permission. The file chooser offers a typed picker and camera capture only to the app's own
 * pages.
 */
package com.bellario.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StChromeClientTest {

  /** A page's media request; answer is "grant", "deny" or null while Android is asked. */
  static final class Ask extends PermissionRequest {
    /**
     * answer stays null when neither grant nor deny is called.
     */
    final Uri origin; final String[] res; String answer;
    Ask(String origin, String... res) { this.origin = Uri.parse(origin); this.res = res; }
    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return res; }
    @Override public void grant(String[] r) { answer = "grant"; }
    @Override public void deny() { answer = "deny"; }
  }

  /** A page's file input with capture on and the given accept attribute. */
  static final class Pick extends WebChromeClient.FileChooserParams {
    /**
     * A single accept attribute, as the page wrote it, returned as one entry.
     */
    final String accept;
    Pick(String accept) { this.accept = accept; }
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[] {accept}; }
    @Override public boolean isCaptureEnabled() { return true; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return null; }
  }

  private String ask(WebChromeClient c, String origin, String... res) {
    Ask a = new Ask(origin, res);
    c.onPermissionRequest(a);
    return a.answer;
  }

  @Test
  public void mediaGoesOnlyToHttpsBellarioPagesOnceAndroidAllows() {
    WebChromeClient c = shadowOf(Host.launch(null).get().getBridge().getWebView()).getWebChromeClient();
    // Only CAMERA is granted, so video requests can be granted and audio ones cannot yet.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // A subdomain of bellario.com over https is granted.
    assertEquals("grant", ask(c, "https://meet.bellario.com", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    assertEquals("deny", ask(c, "http://bellario.com", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    // notbellario.com is denied even though it ends in "bellario.com".
    assertEquals("deny", ask(c, "https://notbellario.com", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
    // No microphone permission, so the request is neither granted nor denied while Android is
    // asked.
    assertNull(ask(c, "https://bellario.com", PermissionRequest.RESOURCE_AUDIO_CAPTURE));
  }

  @Test
  public void fileChooserOffersCaptureOnlyToOwnPages() {
    MainActivity a = Host.launch(null).get();
    WebView wv = a.getBridge().getWebView();
    WebChromeClient c = shadowOf(wv).getWebChromeClient();
    wv.loadUrl("https://hub.example/upload");
    c.onShowFileChooser(wv, uris -> {}, new Pick(".pdf, image/png"));
    Intent other = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, other.getAction());
    assertEquals("*/*", other.getType());
    assertFalse(other.hasExtra(Intent.EXTRA_MIME_TYPES));
    wv.loadUrl("https://www.bellario.com/upload");
    c.onShowFileChooser(wv, uris -> {}, new Pick(".pdf, image/png"));
    Intent ours = shadowOf(a).getNextStartedActivity();
    assertArrayEquals(new String[] {"*/*", "image/png"}, ours.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

    // Registers an activity that handles IMAGE_CAPTURE, so a camera is available to resolve.
    ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Snap");
    shadowOf(a.getPackageManager()).addActivityIfNotPresent(camera);
    IntentFilter snaps = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
    snaps.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(a.getPackageManager()).addIntentFilterForActivity(camera, snaps);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    c.onShowFileChooser(wv, uris -> {}, new Pick("image/*"));
    Intent snap = shadowOf(a).getNextStartedActivity();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, snap.getAction());
    assertEquals("com.bellario.app.fileprovider", ((Uri) snap.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
  }
}
