/*
 * Builds the activity, takes the shadow of its WebView, and calls the three objects the app
 * registers there directly, as page script would. The preferences object is checked for writes,
 * removal by empty value, key rules, and how non-string values are reported. The secure object is
 * checked for encrypted storage, a fresh IV per write, and dropping entries that fail to decrypt.
 * The shell object is checked for which URLs it hands to the browser. Tests read the backing
 * SharedPreferences files to see what was actually stored.
 */
package com.mivinex.qucha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The objects that MainActivity puts on the WebView, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PageObjectsTest {
    /**
     * Shadow of the activity's WebView, from which the registered objects are fetched by name.
     */
    private ShadowWebView page;

    @Before
    public void start() {
        standin.AndroidKeyStoreProvider.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = shadowOf(activity.getBridge().getWebView());
    }

    /**
     * Opens a SharedPreferences file by name, the same file the objects write to, so tests can
     * inspect it or plant entries in it.
     */
    private static SharedPreferences prefsFile(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void prefsWriteAndReadAll() throws Exception {
        QuChaPrefsBridge prefs = (QuChaPrefsBridge) page.getJavascriptInterface("QuchaNativePrefs");
        assertTrue(prefs.write("theme", "dark"));
        assertTrue(prefs.write("lang", "zh"));
        JSONObject all = new JSONObject(prefs.all());
        assertEquals("dark", all.getString("theme"));
        // Exactly two keys: Robolectric gives each test a fresh application, so nothing from other
        // tests remains.
        assertEquals(2, all.length());
    }

    @Test
    public void prefsRules() throws Exception {
        QuChaPrefsBridge prefs = (QuChaPrefsBridge) page.getJavascriptInterface("QuchaNativePrefs");
        prefs.write("theme", "dark");
        // Writing an empty value counts as success and removes the key. An empty or null key is
        // refused.
        assertTrue(prefs.write("theme", ""));
        assertFalse(new JSONObject(prefs.all()).has("theme"));
        assertFalse(prefs.write("", "x"));
        assertFalse(prefs.write(null, "x"));
        // Values of non-string types that other code put into the file come back from all() as
        // their string forms.
        prefsFile("qucha_prefs").edit().putInt("count", 5).putBoolean("on", true).commit();
        JSONObject all = new JSONObject(prefs.all());
        assertEquals("5", all.get("count"));
        assertEquals("true", all.get("on"));
    }

    @Test
    public void secureStoresCiphertextAndReadsItBack() throws Exception {
        QuChaSecureBridge secure = (QuChaSecureBridge) page.getJavascriptInterface("QuChaSecure");
        assertTrue(secure.available());
        assertTrue(secure.put("token", "s3cret"));
        String stored = prefsFile("qucha_secure").getString("token", null);
        // The stored value is Base64 ciphertext, so the plaintext does not appear in it.
        assertFalse(stored.contains("s3cret"));
        // IV, ciphertext and tag: 12 + 6 + 16 bytes.
        assertEquals(34, Base64.decode(stored, Base64.NO_WRAP).length);
        assertEquals("s3cret", secure.get("token"));
        // keys() returns the stored names as a JSON array.
        assertEquals("[\"token\"]", secure.keys());
        assertTrue(secure.remove("token"));
        assertNull(secure.get("token"));
        assertEquals(0, new JSONArray(secure.keys()).length());
    }

    @Test
    public void secureRules() {
        QuChaSecureBridge secure = (QuChaSecureBridge) page.getJavascriptInterface("QuChaSecure");
        // An empty value or an empty key is refused, and a key that was never stored reads as
        // null.
        assertFalse(secure.put("token", ""));
        assertFalse(secure.put("", "v"));
        assertNull(secure.get("missing"));
        // Two puts of one value give two ciphertexts: each has its own IV.
        secure.put("a", "same");
        String first = prefsFile("qucha_secure").getString("a", null);
        secure.put("a", "same");
        assertNotEquals(first, prefsFile("qucha_secure").getString("a", null));

        // Flipping one bit of the last byte, which lies in the authentication tag, makes
        // decryption fail. get then returns null and removes the entry.
        byte[] sealed = Base64.decode(first, Base64.NO_WRAP);
        sealed[sealed.length - 1] ^= 1;
        prefsFile("qucha_secure").edit().putString("a", Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        assertNull(secure.get("a"));
        assertFalse(prefsFile("qucha_secure").contains("a"));
        // This value decodes to three bytes, too short to hold an IV and a tag, so it gets the
        // same treatment: null, and the entry is removed.
        prefsFile("qucha_secure").edit().putString("short", "AAAA").commit();
        assertNull(secure.get("short"));
        assertFalse(prefsFile("qucha_secure").contains("short"));
    }

    @Test
    public void shellOpensHttpsInTheBrowser() {
        QuChaShellBridge shell = (QuChaShellBridge) page.getJavascriptInterface("QuchaShell");
        assertTrue(shell.available());
        // An https URL starts an ACTION_VIEW intent from the application context. That is why
        // FLAG_ACTIVITY_NEW_TASK is set.
        assertTrue(shell.openExternal("https://example.com/help"));
        Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/help", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void shellRules() {
        QuChaShellBridge shell = (QuChaShellBridge) page.getJavascriptInterface("QuchaShell");
        Application app = RuntimeEnvironment.getApplication();
        // Plain http, a javascript: URL and null are all refused, and none of them starts an
        // activity.
        assertFalse(shell.openExternal("http://example.com/"));
        assertFalse(shell.openExternal("javascript:alert(1)"));
        assertFalse(shell.openExternal(null));
        assertNull(shadowOf(app).getNextStartedActivity());
        // The scheme check ignores case and surrounding spaces. The trimmed text is passed on with
        // its case unchanged.
        assertTrue(shell.openExternal("  HTTPS://Example.com/a  "));
        assertEquals("HTTPS://Example.com/a", shadowOf(app).getNextStartedActivity().getDataString());
        // No browser installed: refused, not thrown.
        shadowOf(app).checkActivities(true);
        assertFalse(shell.openExternal("https://example.com/"));
    }
}
