/*
 * Drives MainActivity under Robolectric, with PageScripts recording every script handed to the
 * WebView, and checks what the app sets up and tells the page over its lifecycle. setup() creates,
 * starts and resumes the activity, and the main looper is then drained, so each test begins after
 * the start and resume rounds are in PUSHED. Tests call takePushed first when they want only what
 * follows. Network tests change the connectivity shadow's default network and read the single
 * script the app pushes for it. Back handling is checked by answering the callback of the last
 * evaluated script.
 */
package com.mivinex.qucha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class MainActivityTest {
    /**
     * Expected prefix of the network script for the network present at start: a cellular transport
     * that is not validated.
     */
    private static final String NET_CELLULAR = "window.__QUCHA_NET__=\"cellular\";window.__QUCHA_NET_VALIDATED__=false;";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ConnectivityManager cm;

    @Before
    public void start() {
        // The keystore provider is installed before the activity is built. PUSHED is static and
        // shared across tests, so it is cleared first.
        standin.AndroidKeyStoreProvider.install();
        PageScripts.PUSHED.clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Runs the work posted on the main thread, so the scripts queued during setup are in
        // PUSHED when a test begins.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private WebView webView() {
        return activity.getBridge().getWebView();
    }

    /**
     * Returns a copy and empties PUSHED, so each call sees only the scripts pushed since the
     * previous call.
     */
    private List<String> takePushed() {
        List<String> pushed = new java.util.ArrayList<>(PageScripts.PUSHED);
        PageScripts.PUSHED.clear();
        return pushed;
    }

    @Test
    public void startRegistersPluginsHandsObjectsAndPushesScriptsInOrder() {
        assertTrue(activity.getBridge().getPlugin("QuchaSaf") instanceof SafTreePlugin);
        assertTrue(activity.getBridge().getPlugin("QuchaNet") instanceof QuChaNetPlugin);
        assertTrue(shadowOf(webView()).getJavascriptInterface("QuchaNativePrefs") instanceof QuChaPrefsBridge);
        assertTrue(shadowOf(webView()).getJavascriptInterface("QuChaSecure") instanceof QuChaSecureBridge);
        assertTrue(shadowOf(webView()).getJavascriptInterface("QuchaShell") instanceof QuChaShellBridge);
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, webView().getImportantForAutofill());
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS,
                activity.getWindow().getDecorView().getImportantForAutofill());

        // The first five scripts are, in order: the app version, the cloud URL with its endpoint
        // list, a script defining window.quchaCloudRequest, the QuchaNet object, and the current
        // network state.
        List<String> pushed = takePushed();
        // JSONObject.quote gives the endpoint as a JSON string literal, the form in which it
        // appears inside the script.
        String endpoint = JSONObject.quote("https://localhost/");
        assertEquals("window.__QUCHA_APP_VERSION__=\"1.0.0\";", pushed.get(0));
        assertEquals("window.__QUCHA_CLOUD_URL__=" + endpoint + ";window.__QUCHA_CLOUD_ENDPOINTS__=[" + endpoint + "];",
                pushed.get(1));
        assertTrue(pushed.get(2).contains("window.quchaCloudRequest = function"));
        assertTrue(pushed.get(3).contains("window.QuchaNet={version:'r86'"));
        assertTrue(pushed.get(4).startsWith(NET_CELLULAR));
        // Then onResume's round, which ends by telling the page.
        assertEquals(pushed.subList(0, 5), pushed.subList(5, 10));
        // Index 10 is the resume notice. It is guarded with &&, so it does nothing when the page
        // has not yet defined the handler.
        assertEquals("window.__QUCHA_APP_STATE__ && window.__QUCHA_APP_STATE__(\"resume\");", pushed.get(10));
        // Exactly one network callback is registered, even though two rounds ran.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

        // The same rounds again while the page loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Checked with containsAll, so the number and order of the later rounds are left open.
        // Only the first four scripts, which carry no network state, are required.
        assertTrue(takePushed().containsAll(pushed.subList(0, 4)));
    }

    @Test
    public void backAsksThePageFirst() {
        // onBackPressed does not finish at once. It evaluates a script that asks
        // window.__qSystemBack, and the answer arrives through that script's callback. The JSON
        // string "1" keeps the activity open.
        activity.onBackPressed();
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("window.__qSystemBack"));
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
        assertFalse(activity.isFinishing());

        // Each remaining answer runs on a newly created activity, so a finish caused by one answer
        // cannot carry into the next. Both "0" and a null result let the activity finish.
        for (String answer : new String[] {"\"0\"", "null"}) {
            controller = Robolectric.buildActivity(MainActivity.class).create();
            activity = controller.get();
            activity.onBackPressed();
            shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
            assertTrue(answer, activity.isFinishing());
        }
    }

    @Test
    public void pauseAndResumeAreToldToThePage() {
        // Drops the setup scripts, so the pause notice is the only script seen.
        takePushed();
        controller.pause();
        idle();
        assertEquals(List.of("window.__QUCHA_APP_STATE__ && window.__QUCHA_APP_STATE__(\"pause\");"), takePushed());

        // Resume repeats the start round (version, cloud URL, helper, QuchaNet and network state),
        // and only then pushes the resume notice at index 5.
        controller.resume();
        idle();
        List<String> pushed = takePushed();
        assertEquals("window.__QUCHA_APP_VERSION__=\"1.0.0\";", pushed.get(0));
        assertTrue(pushed.get(3).contains("window.QuchaNet={version:'r86'"));
        assertTrue(pushed.get(4).startsWith(NET_CELLULAR));
        assertEquals("window.__QUCHA_APP_STATE__ && window.__QUCHA_APP_STATE__(\"resume\");", pushed.get(5));
    }

    /**
     * Replaces the capabilities of the active network with a single transport and, when asked, the
     * validated capability. It then drains the looper so the app's callback can push its script.
     */
    private void setDefaultNetwork(int transport, boolean validated) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        if (validated) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        idle();
    }

    @Test
    public void networkChangesArePushedAndTheWatchEndsOnDestroy() {
        takePushed();
        setDefaultNetwork(NetworkCapabilities.TRANSPORT_WIFI, true);
        List<String> pushed = takePushed();
        // One change produces exactly one script, which begins with the network kind and the
        // validated flag.
        assertEquals(1, pushed.size());
        assertTrue(pushed.get(0).startsWith("window.__QUCHA_NET__=\"wifi\";window.__QUCHA_NET_VALIDATED__=true;"));

        // An inactive default network is reported as kind none and not validated.
        shadowOf(cm).setDefaultNetworkActive(false);
        idle();
        assertTrue(takePushed().get(0).startsWith("window.__QUCHA_NET__=\"none\";window.__QUCHA_NET_VALIDATED__=false;"));

        // Destroying the activity unregisters its network callback, leaving none.
        controller.destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void networkKindsAndUnchangedStates() {
        takePushed();
        // Ethernet, cellular and wifi each have their own name. Any other transport, here
        // Bluetooth, is reported as other.
        setDefaultNetwork(NetworkCapabilities.TRANSPORT_ETHERNET, false);
        assertTrue(takePushed().get(0).startsWith("window.__QUCHA_NET__=\"ethernet\";"));
        // The same state again pushes nothing.
        setDefaultNetwork(NetworkCapabilities.TRANSPORT_ETHERNET, false);
        assertTrue(takePushed().isEmpty());
        setDefaultNetwork(NetworkCapabilities.TRANSPORT_CELLULAR, true);
        assertTrue(takePushed().get(0).startsWith("window.__QUCHA_NET__=\"cellular\";window.__QUCHA_NET_VALIDATED__=true;"));
        setDefaultNetwork(NetworkCapabilities.TRANSPORT_BLUETOOTH, true);
        assertTrue(takePushed().get(0).startsWith("window.__QUCHA_NET__=\"other\";"));
    }
}
