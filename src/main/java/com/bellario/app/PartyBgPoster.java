/*
 * Sends location fixes from a background-geolocation plugin's local broadcasts to a party-location
 * endpoint while the activity is paused. onPause sets the background flag and asks the webapp for
 * its active endpoint, which resolve validates before storing. The receiver hands each fix to
 * onFix, which throttles it and queues a POST on a single worker thread. onResume closes the
 * window, and a 401, 403, 404, 409 or 410 response clears the endpoint until the next pause.
 * destroy unregisters the receiver and stops the worker, and the volatile endpoint and flag are
 * shared between the UI thread and the worker.
 */
package com.bellario.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.getcapacitor.Logger;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Background party-location sender. While the activity is paused, location
 * fixes from the background-geolocation plugin are posted directly with
 * HttpURLConnection (explicit timeouts) to the party endpoint that the
 * webapp reported when the activity was paused. The endpoint must match the
 * app origin and the party-location path shape.
 */
final class PartyBgPoster {

    private static final String TAG = "STParty";
    // Local broadcast action of the background-geolocation plugin.
    private static final String ACTION =
            "com.equimaps.capacitor_background_geolocation.broadcast";

    /**
     * A single thread keeps posts sequential, so fixes go out in the order they were accepted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Context ctx;
    private final WebView webView;

    private volatile String endpoint;
    private volatile boolean background;

    /**
     * Last accepted fix and its elapsed-realtime timestamp, used only by onFix for throttling.
     */
    private Location last;
    private long lastAt;

    PartyBgPoster(Context context, WebView webView) {
        this.ctx = context.getApplicationContext();
        this.webView = webView;
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver,
                new IntentFilter(ACTION));
    }

    /** Activity onPause: snapshot the active party endpoint from the webapp
     *  and open the background posting window. */
    void onPause() {
        // The flag is set at once, while the endpoint arrives later through the asynchronous
        // callback, which replaces it with a validated URL or null.
        background = true;
        webView.evaluateJavascript(
            "(function(){try{var a=window.BellaRioParty&&"
            + "BellaRioParty.native&&BellaRioParty.native.active();"
            + "return a?a.endpoint:'';}catch(e){return '';}})()",
            s -> endpoint = resolve(s));
    }

    /** Activity onResume: close the background posting window. */
    void onResume() {
        background = false;
    }

    void destroy() {
        try {
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        } catch (Exception ignore) { /* already unregistered */ }
        // shutdownNow discards queued posts and interrupts the worker thread.
        io.shutdownNow();
    }

    // evaluateJavascript returns a JSON-encoded value: '"…"' or 'null'. Only
    // an https URL on the app origin with the party-location path is accepted.
    private static String resolve(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        // Strips the surrounding JSON quotes, so that "/api/party/abc/location" becomes
        // /api/party/abc/location, which is then prefixed with the app origin.
        if (v.length() >= 2 && v.startsWith("\"")) {
            v = v.substring(1, v.length() - 1);
        }
        if (v.isEmpty() || "null".equals(v)) return null;
        Uri u = Uri.parse(v.startsWith("/") ? ("https://hub.example" + v) : v);
        if (!"https".equals(u.getScheme())
                || !"hub.example".equals(u.getHost())) return null;
        String path = u.getPath();
        // The party id segment must be 1 to 64 letters, digits, underscores or hyphens; a query
        // string does not affect this check and is kept in the returned URL.
        if (path == null || !path.matches("/api/party/[A-Za-z0-9_-]{1,64}/location")) {
            return null;
        }
        return u.toString();
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // API 33 adds the type-safe getParcelableExtra overload; older releases only have the
            // untyped one.
            Location l = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra("location", Location.class)
                    : intent.getParcelableExtra("location");
            if (l != null) onFix(l);
        }
    };

    // Throttle: at least 3 s between sends; within 60 s, skip fixes that moved
    // less than 5 m without clearly better accuracy.
    private void onFix(Location fix) {
        String ep = endpoint;
        // Fixes are dropped outright, not queued, when the activity is in the foreground or no
        // valid endpoint is known.
        if (!background || ep == null) return;
        long now = SystemClock.elapsedRealtime();
        if (last != null) {
            long dt = now - lastAt;
            if (dt < 3000) return;
            // Worked example: a fix 10 s after the last one, 3 m away, with the last accuracy at
            // 20 m, is skipped at 15 m accuracy (15 >= 12) but sent at 10 m; after 60 s it is sent
            // regardless.
            if (dt < 60000
                    && fix.distanceTo(last) < 5f
                    && fix.getAccuracy() >= last.getAccuracy() * 0.6f) return;
        }
        last = fix;
        lastAt = now;
        // The endpoint read at the top is captured, so a later change does not redirect this
        // queued post.
        // The WebView is read here, on its UI thread, and its user agent handed to the post.
        String ua = webView.getSettings().getUserAgentString();
        io.execute(() -> post(ep, fix, ua));
    }

    // Posts one fix with explicit timeouts, so the request always completes or fails.
    private void post(String url, Location fix, String ua) {
        HttpURLConnection conn = null;
        try {
            JSONObject payload = new JSONObject();
            payload.put("lat", fix.getLatitude());
            payload.put("lon", fix.getLongitude());
            if (fix.hasAccuracy()) payload.put("acc", fix.getAccuracy());
            if (fix.hasBearing()) payload.put("heading", fix.getBearing());
            if (fix.hasSpeed()) payload.put("speed", fix.getSpeed());
            if (fix.hasAltitude()) payload.put("alt", fix.getAltitude());
            // Fix time is the location's wall-clock time in milliseconds since the epoch, not the
            // elapsed-realtime used for throttling.
            payload.put("t", fix.getTime());
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Origin", "https://hub.example");
            // Mirror the WebView's user agent and session cookies.
            if (ua != null) conn.setRequestProperty("User-Agent", ua);
            String cookie = CookieManager.getInstance()
                    .getCookie("https://hub.example");
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            // getResponseCode completes the request; other error codes, including 5xx, leave the
            // endpoint in place.
            int code = conn.getResponseCode();
            if (code == 401 || code == 403 || code == 404 || code == 409
                    || code == 410) {
                // Endpoint no longer usable: stop posting until a fresh
                // endpoint is snapshotted.
                endpoint = null;
            }
        } catch (Exception ex) {
            // Log only the exception type; the next fix simply retries.
            Logger.debug(TAG, "background post failed: " + ex.getClass().getSimpleName());
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
