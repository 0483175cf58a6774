/*
 * Adds origin checks to a Capacitor WebView chrome client. Media capture requests are checked by
 * scheme and host. They are then granted outright when the app already holds the needed Android
 * permissions, or passed to the parent client when one is missing. File chooser requests go to the
 * parent with a wrapper around the page's parameters that turns off capture for other origins and
 * rewrites the accept list into types a GET_CONTENT intent can carry. Both paths apply the same
 * https-and-host rule, written once in onPermissionRequest and once in isOurs().
 */
package com.bellario.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * WebView chrome for the loaded app, extending Capacitor's {@link BridgeWebChromeClient} with:
 *
 * 1. {@link #onPermissionRequest}: camera/mic requests are granted only to https bellario.com pages
 *    (and subdomains) once the app holds the matching Android permissions; every other origin is denied.
 *
 * 2. {@link #onShowFileChooser}: the page's chooser params are wrapped so camera capture is only offered
 *    to our own pages, and the accept list is reduced to MIME types the system picker understands.
 */
public class StChromeClient extends BridgeWebChromeClient {

  /**
   * Kept to fetch a Context for the permission checks.
   */
  private final Bridge stBridge;

  public StChromeClient(Bridge bridge) {
    super(bridge);
    stBridge = bridge;
  }

  @Override
  public void onPermissionRequest(PermissionRequest request) {
    // Allow only https bellario.com hosts; deny camera/mic to everything else.
    Uri origin = request.getOrigin();
    // A null origin or host becomes "", which fails both host tests below.
    String host = origin == null ? "" : origin.getHost() == null ? "" : origin.getHost().toLowerCase(Locale.US);
    boolean allowed = "https".equals(origin == null ? null : origin.getScheme())
        && (host.equals("bellario.com") || host.endsWith(".bellario.com"));
    if (!allowed) {
      Log.w("BellaRio", "deny WebView permission for " + origin);
      request.deny();
      return;
    }
    boolean needsAudio = false;
    boolean needsVideo = false;
    // Resource kinds other than audio or video capture leave both flags false.
    for (String resource : request.getResources()) {
      if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) needsAudio = true;
      else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) needsVideo = true;
    }
    Context context = stBridge.getContext();
    // A null context counts as not granted, which routes the request to the parent client.
    boolean audioGranted = context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    boolean videoGranted = context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    if ((needsAudio && !audioGranted) || (needsVideo && !videoGranted)) {
      // A needed Android permission isn't held yet: let Capacitor handle the request.
      super.onPermissionRequest(request);
      return;
    }
    // Grants the full requested list, not only the audio and video entries.
    request.grant(request.getResources());
  }

  @Override
  public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
      WebChromeClient.FileChooserParams params) {
    // The decision uses the WebView's current URL; a null view or URL means capture is not
    // offered.
    return super.onShowFileChooser(view, callback, new Params(params, isOurs(view == null ? null : view.getUrl())));
  }

  /** True for https URLs on bellario.com or one of its subdomains. */
  static boolean isOurs(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url);
    String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
    return "https".equals(uri.getScheme()) && (host.equals("bellario.com") || host.endsWith(".bellario.com"));
  }

  /** Chooser params that offer capture only to our own pages and forward only MIME accept types. */
  private static final class Params extends WebChromeClient.FileChooserParams {
    /**
     * The wrapped page params; mode, title and filename hint are forwarded unchanged.
     */
    private final WebChromeClient.FileChooserParams p;
    private final boolean capture;
    private final String[] types;

    Params(WebChromeClient.FileChooserParams p, boolean ours) {
      this.p = p;
      // Capture stays on only when the page asked for it and the page is ours.
      capture = ours && p.isCaptureEnabled();
      if (p.isCaptureEnabled() && !ours) {
        Log.w("BellaRio", "camera capture not offered to this origin");
      }
      List<String> mimeTypes = new ArrayList<>();
      boolean hasExtension = false;
      String[] acceptTypes = p.getAcceptTypes();
      if (acceptTypes != null) {
        for (String accept : acceptTypes) {
          // One accept entry can hold a comma list such as "image/png, .pdf"; each part is trimmed
          // and lower-cased, and parts without a slash count as extensions.
          for (String part : accept.split(",")) {
            String type = part.trim().toLowerCase(Locale.US);
            if (type.isEmpty()) continue;
            if (!type.contains("/")) hasExtension = true;
            else mimeTypes.add(type);
          }
        }
      }
      // Example: ["image/png,image/jpeg"] yields exactly those two types.
      if (!hasExtension && !mimeTypes.isEmpty()) {
        types = mimeTypes.toArray(new String[0]);
        return;
      }
      // File extensions or no types declared: open any file, keeping image/video types when capturing.
      List<String> withCapture = new ArrayList<>();
      withCapture.add("*/*");
      for (String type : mimeTypes) {
        if (type.startsWith("image/") || type.startsWith("video/")) withCapture.add(type);
      }
      types = capture ? withCapture.toArray(new String[0]) : new String[] {"*/*"};
    }

    @Override
    public int getMode() {
      return p.getMode();
    }

    @Override
    public String[] getAcceptTypes() {
      return types;
    }

    @Override
    public boolean isCaptureEnabled() {
      return capture;
    }

    @Override
    public CharSequence getTitle() {
      return p.getTitle();
    }

    @Override
    public String getFilenameHint() {
      return p.getFilenameHint();
    }

    @Override
    public Intent createIntent() {
      Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType(types.length == 1 ? types[0] : "*/*");
      if (types.length > 1) {
        intent.putExtra(Intent.EXTRA_MIME_TYPES, types);
      }
      return intent;
    }
  }
}
