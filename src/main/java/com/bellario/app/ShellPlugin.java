/*
 * The shell's Capacitor plugin, registered by MainActivity. On load it starts the background party
 * poster on the Bridge's WebView and follows the activity's pause, resume and destroy with it. It
 * hands every CrashService event to the web app as a "crash" event, and drives CrashService through
 * its actions for the web app.
 */
package com.bellario.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Shell")
public class ShellPlugin extends Plugin {

  private PartyBgPoster party;

  @Override
  public void load() {
    party = new PartyBgPoster(getContext(), bridge.getWebView());
    CrashService.sink = e -> notifyListeners("crash", e);
  }

  @Override
  protected void handleOnPause() { party.onPause(); }

  @Override
  protected void handleOnResume() { party.onResume(); }

  @Override
  protected void handleOnDestroy() { party.destroy(); }

  /** Arms crash detection; the options carry the extras that CrashService.start reads. */
  @PluginMethod
  public void start(PluginCall call) {
    Intent i = action(CrashService.A_START)
      .putExtra("profile", call.getString("profile", ""))
      .putExtra("label", call.getString("label", ""))
      .putExtra("cfg", call.getObject("cfg", new JSObject()).toString())
      .putExtra("countdown_s", call.getInt("countdown_s", 60))
      .putExtra("party_id", call.getString("party_id", ""))
      .putExtra("tz", call.getString("tz", ""))
      .putExtra("ua", call.getString("ua", ""));
    ContextCompat.startForegroundService(getContext(), i);
    call.resolve();
  }

  @PluginMethod
  public void stop(PluginCall call) { send(call, CrashService.A_STOP); }

  @PluginMethod
  public void ok(PluginCall call) { send(call, CrashService.A_OK); }

  @PluginMethod
  public void now(PluginCall call) { send(call, CrashService.A_NOW); }

  /** The latest service event and whether the ride service is running. */
  @PluginMethod
  public void status(PluginCall call) {
    JSObject r = new JSObject();
    r.put("last", CrashService.last);
    r.put("running", CrashService.running);
    call.resolve(r);
  }

  private void send(PluginCall call, String a) {
    getContext().startService(action(a));
    call.resolve();
  }

  private Intent action(String a) {
    return new Intent(getContext(), CrashService.class).setAction(a);
  }
}
