/*
 * Plays the host's part for the tests and the start example: Robolectric stands in for the device,
 * so this gives it the WebView package that a phone has, launches the real MainActivity, lets the
 * main looper run, posts the web app's plugin calls, and runs a small local HTTPS server for
 * hub.example and app.example. The hosts file given by -Djdk.net.hosts.file points both names at
 * this machine; the server's key is the build's target/local.p12, which -Djavax.net.ssl.trustStore
 * trusts.
 */
package com.bellario.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.MessageHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

final class Host {
  private Host() {}

  /** Starts MainActivity as the launcher does, or with a VIEW intent for a deep link. */
  static ActivityController<MainActivity> launch(String link) {
    PackageInfo p = new PackageInfo();
    p.packageName = "com.google.android.webview";
    p.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(p);
    Intent i = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, i).setup();
    shadowOf(Looper.getMainLooper()).idle();
    return c;
  }

  /** Runs the main looper until done holds, for work that comes back from a worker thread. */
  static boolean await(BooleanSupplier done) throws InterruptedException {
    for (int n = 0; n < 500; n++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return true;
      Thread.sleep(10);
    }
    return false;
  }

  /** A Shell plugin call from the web app, posted as Capacitor's JS posts it to the Bridge. */
  static void call(ShadowWebView wv, String method, String options) {
    ((MessageHandler) wv.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + method
        + "\",\"pluginId\":\"Shell\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
  }

  /** hub.example and app.example on 127.0.0.1:443: records each request and answers status. */
  static final class Server implements AutoCloseable {
    /** One line per request: method, host, path and body. */
    final BlockingQueue<String> got = new LinkedBlockingQueue<>();
    volatile int status = 200;
    private final HttpsServer http;

    Server() throws Exception {
      char[] pw = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
      KeyStore ks = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
        ks.load(in, pw);
      }
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(ks, pw);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(kmf.getKeyManagers(), null, null);
      http = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      http.setHttpsConfigurator(new HttpsConfigurator(tls));
      http.createContext("/", x -> {
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        got.add(x.getRequestMethod() + " " + x.getRequestHeaders().getFirst("Host")
            + x.getRequestURI() + " " + body);
        byte[] out = "{}".getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(status, out.length);
        try (OutputStream os = x.getResponseBody()) { os.write(out); }
      });
      http.start();
    }

    @Override public void close() { http.stop(0); }
  }
}
