/*
 * Hosts the Capacitor web app in a WebView and adapts it to Android. It registers the shell plugin
 * and the SOS notification channel, installs custom chrome and WebView clients, and routes
 * hardware back through the page first. It also forwards https deep links on the app's host into
 * the WebView. Requests to that host go to the network, except the offline page and Capacitor
 * internal paths, which the Bridge serves. Cookies are flushed whenever the activity pauses.
 */
package com.bellario.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Register the shell plugin BEFORE super.onCreate loads the Bridge.
        registerPlugin(ShellPlugin.class);
        super.onCreate(savedInstanceState);

        // Register the SOS-alert notification channel up front, before any
        // push message can arrive.
        try { SosSiren.ensureChannel(this); } catch (Exception ignored) {}

        // If the Bridge failed to come up there is no WebView to configure, so the clients, the
        // back handler and the cold-start deep link are all skipped.
        if (bridge == null) return;
        WebView wv = bridge.getWebView();

        wv.setWebChromeClient(new StChromeClient(bridge));
        bridge.setWebViewClient(new StWebViewClient(bridge));
        // Keep all navigation in the same WebView instead of opening popup windows.
        wv.getSettings().setSupportMultipleWindows(false);

        // Hardware back is routed through the webapp's own navigation
        // (window.__stShell.back) first. Only when the webapp does not handle
        // it do we fall through to WebView history and then to backgrounding
        // the activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The script yields the webapp's return value, or false when no handler exists, as
                // JSON text; the callback runs later, after this method has returned.
                wv.evaluateJavascript(
                    "(window.__stShell&&window.__stShell.back)?window.__stShell.back():false",
                    s -> {
                        // Only a literal true counts as handled; any other result, such as false,
                        // null or a quoted string, falls through.
                        if ("true".equals(s)) return; // handled by the webapp
                        if (wv.canGoBack()) wv.goBack();
                        else moveTaskToBack(true); // background, don't quit
                    });
            }
        });

        // Cold-start deep link. Warm opens arrive via onNewIntent below.
        openDeepLink(getIntent(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity's load also hands the launch intent here; onCreate opens that one as cold.
        if (intent != getIntent()) openDeepLink(intent, false);
    }

    /**
     * Navigate the WebView to a deep link on the app's own https origin; any
     * other scheme or host is ignored. A bare-root link on cold start is
     * skipped (the app loads the webapp itself), but one carrying a query
     * is still delivered.
     */
    private void openDeepLink(Intent intent, boolean coldStart) {
        if (intent == null || bridge == null) return;
        Uri uri = intent.getData();
        if (uri == null) return;
        if (!"https".equals(uri.getScheme()) || !"hub.example".equals(uri.getHost())) return;
        String path = uri.getPath() == null ? "/" : uri.getPath();
        // Worked cases: a cold start with path / and no query is skipped; a cold start with /?x=1
        // or /events is loaded; any warm intent on the host is loaded, even the bare root.
        if (!coldStart || (!"/".equals(path) && !path.isEmpty()) || uri.getQuery() != null) {
            // Loading is queued on the WebView's thread rather than run inline.
            bridge.getWebView().post(() -> bridge.getWebView().loadUrl(uri.toString()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persist cookies to disk.
        CookieManager.getInstance().flush();
    }

    /**
     * Lets requests to the app's own origin go to the network, except the
     * offline page and Capacitor internals, which are served by the Bridge.
     */
    static final class StWebViewClient extends BridgeWebViewClient {
        StWebViewClient(Bridge bridge) { super(bridge); }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            Uri uri = request.getUrl();
            String path = uri.getPath() == null ? "" : uri.getPath();
            // Load the app's origin from the network, except the offline
            // fallback page and Capacitor internal paths.
            if ("hub.example".equals(uri.getHost()) &&
                !path.equals("/offline.html") &&
                !path.startsWith("/_capacitor_")) {
                // Returning null makes the WebView fetch the request itself from the network,
                // bypassing the Bridge's local asset serving.
                return null;
            }
            return super.shouldInterceptRequest(view, request);
        }

        // HTTP errors are ignored.
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        }
    }
}
