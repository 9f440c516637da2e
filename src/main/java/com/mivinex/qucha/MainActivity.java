/*
 * Hosts a Capacitor WebView and wires native features into the page. onCreate registers two
 * plugins before super.onCreate, adds three JavaScript interfaces, sets window globals for the app
 * version and cloud endpoints, evaluates a transport script and a QuchaNet shim, and starts a
 * default-network callback. onResume repeats most of this, and onDestroy unregisters the callback.
 * Script evaluation is posted to the WebView several times at fixed delays. Network state reaches
 * the page through notifyNetworkChange, which keeps the last kind and validation flag so that
 * unforced updates with no change are dropped.
 */
package com.mivinex.qucha;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  private static final String ENDPOINT_ASSET = "qucha-cloud-endpoint.txt";
  /**
   * If window.QuchaNet already reports available, the shim returns true and changes nothing.
   * Otherwise it looks up Capacitor.Plugins.QuchaNet and, if that exists, defines window.QuchaNet,
   * whose request and diag pass their argument, or {} when it is missing, to the plugin. It
   * returns false when the plugin is absent or anything throws, so evaluating it again leaves an
   * existing object in place.
   */
  private static final String NET_SHIM = "(function(){try{if(window.QuchaNet&&window.QuchaNet.available){return true;}var P=(window.Capacitor&&window.Capacitor.Plugins)?window.Capacitor.Plugins.QuchaNet:null;if(!P){return false;}window.QuchaNet={version:'r86',available:true,request:function(req){return P.request(req||{});},diag:function(req){return P.diag(req||{});}};return true;}catch(e){return false;}})();";
  private static final String TRANSPORT_ASSET = "qucha-cloud-transport.js";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Register before super.onCreate so the bridge picks up plugins.
    registerPlugin(SafTreePlugin.class);
    registerPlugin(QuChaNetPlugin.class);
    super.onCreate(savedInstanceState);
    // Each inject method below returns without effect when getBridge() or its WebView is null.
    injectPrefsBridge();
    injectSecureBridge();
    injectShellBridge();
    disableAutofill();
    // Expose the installed versionName to the page (window.__QUCHA_APP_VERSION__).
    injectAppVersion();
    injectCloudTransport();
    // Watch network changes and push them to the page.
    watchNetwork();
  }

  // Turns off autofill for the window, the system autofill service and the WebView.
  private void disableAutofill() {
    // Each of the three steps has its own try, so an exception in one still lets the later ones
    // run.
    try { // 1. the main window / whole activity
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && getWindow() != null) {
        getWindow().getDecorView().setImportantForAutofill(
          android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
      }
    } catch (Exception ignored) {}
    try { // 2. system autofill service
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        android.view.autofill.AutofillManager am =
          getSystemService(android.view.autofill.AutofillManager.class);
        // Services are disabled only when a manager was obtained and reports autofill as
        // supported.
        if (am != null && am.isAutofillSupported()) am.disableAutofillServices();
      }
    } catch (Exception ignored) {}
    try { // 3. the WebView, its direct parent and its saved form data
      com.getcapacitor.Bridge bridge = getBridge();
      if (bridge != null) {
        android.webkit.WebView wv = bridge.getWebView();
        if (wv != null) {
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            wv.setImportantForAutofill(
              android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            try {
              android.view.ViewParent p = wv.getParent();
              if (p instanceof android.view.ViewGroup) {
                ((android.view.ViewGroup) p).setImportantForAutofill(
                  android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
              }
            } catch (Exception ignored) {}
          }
          try { wv.getSettings().setSaveFormData(false); } catch (Exception ignored) {}
          // setSavePassword has no inner try; if it throws, the outer catch ends this step
          // silently.
          wv.getSettings().setSavePassword(false);
        }
      }
    } catch (Exception ignored) {}
  }

  private void injectAppVersion() {
    final com.getcapacitor.Bridge bridge = getBridge();
    if (bridge == null) return;
    final android.webkit.WebView wv = bridge.getWebView();
    if (wv == null) return;
    // JSONObject.quote escapes quotes and backslashes in the version name.
    final String js = "window.__QUCHA_APP_VERSION__=" + JSONObject.quote(installedVersionName()) + ";";
    // The same assignment is posted now and again after 1.5 s and 3.5 s, so the global is set
    // again if the page loaded after an earlier run; each run overwrites it with the same string.
    wv.post(new Runnable() { public void run() { wv.evaluateJavascript(js, null); } });
    wv.postDelayed(new Runnable() { public void run() { wv.evaluateJavascript(js, null); } }, 1500);
    wv.postDelayed(new Runnable() { public void run() { wv.evaluateJavascript(js, null); } }, 3500);
  }

  private String installedVersionName() {
    try {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (Exception e) {
      // On failure the page receives window.__QUCHA_APP_VERSION__ set to an empty JavaScript
      // string.
      return "";
    }
  }

  // Builds a snippet that sets window.__QUCHA_CLOUD_URL__ (the first entry) and
  // window.__QUCHA_CLOUD_ENDPOINTS__ from the distinct https:// lines of qucha-cloud-endpoint.txt.
  private String cloudEndpointSnippet() {
    String content = readAsset(ENDPOINT_ASSET);
    if (content == null) return "";
    java.util.ArrayList<String> endpoints = new java.util.ArrayList<>();
    for (String line : content.split("\\r?\\n")) {
      String trimmed = line.trim();
      if (trimmed.startsWith("https://") && !endpoints.contains(trimmed)) endpoints.add(trimmed);
    }
    if (endpoints.isEmpty()) return "";
    StringBuilder array = new StringBuilder();
    for (String endpoint : endpoints) {
      if (array.length() > 0) array.append(", ");
      // Each entry is quoted on its own and joined with a comma and a space, which forms a
      // JavaScript array literal such as ["A", "C"].
      array.append(JSONObject.quote(endpoint));
    }
    return "window.__QUCHA_CLOUD_URL__=" + JSONObject.quote(endpoints.get(0)) +
      ";window.__QUCHA_CLOUD_ENDPOINTS__=[" + array.toString() + "];";
  }

  // Reads a text asset as UTF-8; null if it can't be read.
  private String readAsset(String name) {
    // try-with-resources closes the asset stream that the reader wraps; any exception, including a
    // missing asset, returns null.
    try (InputStream stream = getAssets().open(name)) {
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        builder.append(line);
        // readLine strips \n or \r\n and each line is re-ended with \n, so a non-empty result
        // always ends in a newline, while an empty asset gives "".
        builder.append('\n');
      }
      return builder.toString();
    } catch (Exception e) {
      return null;
    }
  }

  private void injectCloudTransport() {
    final com.getcapacitor.Bridge bridge = getBridge();
    if (bridge == null) return;
    final android.webkit.WebView wv = bridge.getWebView();
    if (wv == null) return;
    final String source = readAsset(TRANSPORT_ASSET);
    // When the transport asset is missing or empty, nothing below runs: no endpoint globals, no
    // shim and no scheduled network pushes.
    if (source == null || source.isEmpty()) return;
    final String endpoint = cloudEndpointSnippet();
    // Within each run the endpoint globals are assigned first, so they already exist when the
    // transport source executes, and the shim is evaluated last.
    final Runnable push = new Runnable() { public void run() {
      if (!endpoint.isEmpty()) wv.evaluateJavascript(endpoint, null);
      wv.evaluateJavascript(source, null);
      // Install window.QuchaNet on top of the Capacitor QuchaNet plugin.
      wv.evaluateJavascript(NET_SHIM, null);
    }};
    // Repeated while the page loads.
    wv.post(push);
    // push runs at 0, 1.5, 3.5 and 6 s, each time evaluating the endpoint snippet, the full
    // transport source and the shim again.
    wv.postDelayed(push, 1500);
    wv.postDelayed(push, 3500);
    wv.postDelayed(push, 6000);
    // Push the network state a few times while the page starts.
    for (int delay : new int[] { 800, 2000, 4000, 7000 }) {
      // pushNetworkSnapshot forces delivery, so each of these four runs sends the current state
      // even when it has not changed.
      wv.postDelayed(new Runnable() { public void run() { pushNetworkSnapshot(); } }, delay);
    }
  }

  // Exposes QuChaPrefsBridge to the page as window.QuchaNativePrefs.
  private void injectPrefsBridge() {
    final com.getcapacitor.Bridge bridge = getBridge();
    if (bridge == null) return;
    final android.webkit.WebView wv = bridge.getWebView();
    if (wv == null) return;
    try {
      // Any Throwable from addJavascriptInterface is swallowed; the page is then left without
      // window.QuchaNativePrefs.
      wv.addJavascriptInterface(new QuChaPrefsBridge(getApplicationContext()), "QuchaNativePrefs");
    } catch (Throwable ignored) {
    }
  }

  // Exposes QuChaSecureBridge to the page as window.QuChaSecure.
  private void injectSecureBridge() {
    final com.getcapacitor.Bridge bridge = getBridge();
    if (bridge == null) return;
    final android.webkit.WebView wv = bridge.getWebView();
    if (wv == null) return;
    try {
      wv.addJavascriptInterface(new QuChaSecureBridge(getApplicationContext()), "QuChaSecure");
    } catch (Throwable ignored) {
    }
  }

  // Exposes QuChaShellBridge to the page as window.QuchaShell.
  private void injectShellBridge() {
    final com.getcapacitor.Bridge bridge = getBridge();
    if (bridge == null) return;
    final android.webkit.WebView wv = bridge.getWebView();
    if (wv == null) return;
    try {
      wv.addJavascriptInterface(new QuChaShellBridge(getApplicationContext()), "QuchaShell");
    } catch (Throwable ignored) {
    }
  }

  // Lets the page handle Back through window.__qSystemBack before the activity does.
  @Override
  public void onBackPressed() {
    android.webkit.WebView wv = null;
    com.getcapacitor.Bridge bridge = getBridge();
    if (bridge != null) wv = bridge.getWebView();
    if (wv == null) {
      super.onBackPressed();
      return;
    }
    // evaluateJavascript hands back the result JSON-encoded, so '1' arrives as a quoted string,
    // which contains("1") still matches. An undefined handler, a falsy return or an exception
    // yields '0', and a null value also falls through to the default Back.
    wv.evaluateJavascript(
      "(function(){try{return (window.__qSystemBack&&window.__qSystemBack())?'1':'0';}catch(e){return '0';}})()",
      new android.webkit.ValueCallback<String>() {
        @Override public void onReceiveValue(String value) {
          if (value != null && value.contains("1")) return;
          // MainActivity.super reaches the activity's superclass from inside the anonymous
          // callback, which runs later, once the script result comes back.
          MainActivity.super.onBackPressed();
        }
      });
  }

  // Re-inject the bridges, the version and the cloud transport, and push the current state.
  @Override
  public void onResume() {
    // onResume also follows onCreate on first start, so the bridges, version and transport are
    // injected and scheduled from both methods.
    super.onResume();
    injectPrefsBridge();
    injectSecureBridge();
    injectShellBridge();
    injectAppVersion();
    injectCloudTransport();
    disableAutofill();
    pushNetworkSnapshot();
    notifyAppState("resume");
  }

  // Tells the page about pause/resume through window.__QUCHA_APP_STATE__.
  private void notifyAppState(final String state) {
    com.getcapacitor.Bridge bridge = getBridge();
    if (bridge == null) return;
    final android.webkit.WebView wv = bridge.getWebView();
    if (wv == null) return;
    // If the page has not defined __QUCHA_APP_STATE__, the && stops before the call, so the script
    // does nothing.
    final String js = "window.__QUCHA_APP_STATE__ && window.__QUCHA_APP_STATE__(" + JSONObject.quote(state) + ");";
    wv.post(new Runnable() { public void run() { wv.evaluateJavascript(js, null); } });
  }

  @Override
  public void onPause() {
    // The pause script is posted before super.onPause but runs later, from the WebView's message
    // queue.
    notifyAppState("pause");
    super.onPause();
  }

  // ----------------------------------------------------------------------
  // Network monitoring. Pushes the default network's state to the page:
  //   window.__QUCHA_NET__           wifi | cellular | ethernet | other | none
  //   window.__QUCHA_NET_VALIDATED__ true | false
  // plus a "qucha-network-change" event.

  private void pushNetworkSnapshot() {
    try {
      android.net.ConnectivityManager cm =
        (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
      if (cm == null) return;
      android.net.Network net = cm.getActiveNetwork();
      // No active network: report none.
      if (net == null) { notifyNetworkChange("none", "false", true); return; }
      // An active validated Wi-Fi network, for example, sends ("wifi", "true"), and force=true
      // sends it even when unchanged.
      notifyNetworkChange(kindOf(cm, net), validatedOf(cm, net), true);
    } catch (Exception ignored) { }
  }

  /**
   * Transports are tested in the order wifi, cellular, ethernet, so a network carrying both Wi-Fi
   * and cellular reports wifi. Missing capabilities give none, and an exception gives other.
   */
  private static String kindOf(android.net.ConnectivityManager cm, android.net.Network net) {
    if (cm == null || net == null) return "none";
    try {
      android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(net);
      if (caps == null) return "none";
      if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
      if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
      if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
      return "other";
    } catch (Exception e) { return "other"; }
  }

  /**
   * Returns "true" only when capabilities are present and include NET_CAPABILITY_VALIDATED; null
   * inputs, missing capabilities or an exception give "false".
   */
  private static String validatedOf(android.net.ConnectivityManager cm, android.net.Network net) {
    if (cm == null || net == null) return "false";
    try {
      android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(net);
      if (caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED))
        return "true";
    } catch (Exception ignored) { }
    return "false";
  }

  // Registered default-network callback, retained so onDestroy can unregister it.
  private android.net.ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Last state sent to the page; lastNetworkValidated starts null, so the first call always counts
   * as a transition.
   */
  private String lastNetworkKind = "";
  private Boolean lastNetworkValidated = null;

  private void stopWatchingNetwork() {
    if (networkCallback == null) return;
    try {
      android.net.ConnectivityManager cm =
        (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
      if (cm != null) cm.unregisterNetworkCallback(networkCallback);
    } catch (Exception ignored) { }
    // The field is cleared even when unregistering fails, so a later watchNetwork can register
    // again.
    networkCallback = null;
  }

  @Override
  public void onDestroy() {
    stopWatchingNetwork();
    super.onDestroy();
  }

  // Pushes only changes of network kind or validation, unless forced.
  private synchronized void notifyNetworkChange(String kind, String validated, boolean force) {
    if (kind == null || kind.isEmpty()) kind = "none";
    final boolean validatedTrue = "true".equals(validated);
    boolean transition = force;
    // After (wifi, true), an unforced (wifi, true) returns below without a push, while (cellular,
    // true) or (wifi, false) is pushed.
    if (lastNetworkValidated == null || lastNetworkValidated.booleanValue() != validatedTrue) transition = true;
    if (!kind.equals(lastNetworkKind)) transition = true;
    if (!transition) return;
    // The last state is recorded before the WebView check, so it is kept even when no WebView is
    // there to receive the script.
    lastNetworkKind = kind;
    lastNetworkValidated = validatedTrue;

    // The kind is quoted and validation is written as a bare boolean; the qucha-network-change
    // dispatch sits inside try, so a failing dispatch does not stop the assignments.
    final String js = "window.__QUCHA_NET__=" + JSONObject.quote(kind)
      + ";window.__QUCHA_NET_VALIDATED__=" + (validatedTrue ? "true" : "false") + ";"
      + "try{window.dispatchEvent(new Event('qucha-network-change'));}catch(e){}";
    com.getcapacitor.Bridge bridge = getBridge();
    if (bridge == null) return;
    final android.webkit.WebView wv = bridge.getWebView();
    if (wv == null) return;
    wv.post(new Runnable() { public void run() { wv.evaluateJavascript(js, null); } });
  }

  private void watchNetwork() {
    // Prevents a second callback from being registered while one is held.
    if (networkCallback != null) return;
    android.net.ConnectivityManager cm;
    try {
      cm = (android.net.ConnectivityManager) getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
      if (cm == null) return;
      networkCallback = new android.net.ConnectivityManager.NetworkCallback() {
        @Override public void onAvailable(android.net.Network network) {
          // onAvailable and onLost always push. onCapabilitiesChanged passes force=false, so
          // capability updates reach the page only when the kind or validation changes.
          notifyNetworkChange(kindOf(cm, network), validatedOf(cm, network), true);
        }
        @Override public void onCapabilitiesChanged(android.net.Network network,
                                                    android.net.NetworkCapabilities caps) {
          notifyNetworkChange(kindOf(cm, network), validatedOf(cm, network), false);
        }
        @Override public void onLost(android.net.Network network) {
          notifyNetworkChange("none", "false", true);
        }
      };
      cm.registerDefaultNetworkCallback(networkCallback);
      pushNetworkSnapshot(); // prime the globals, not only on a change
    } catch (Exception ignored) {
      networkCallback = null; // registration failed — clear so a retry can re-attempt
    }
  }
}
