package com.mivinex.qucha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** QuchaNet.request and QuchaNet.diag as the page calls them, against the loopback stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuChaNetPluginTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Runs before the activity is built, so the server, the name mappings and the keystore
        // provider are already in place.
        QuchaStart.hostStandIns();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Calls the plugin and waits for its answer, which arrives on the main thread. */
    private JSONObject call(String method, String options) throws Exception {
        // callPluginMethod returns at once. awaitAnswer idles the main looper in steps until the
        // call is answered; until then getResult would still be null.
        PluginCall call = activity.getBridge().callPluginMethod("QuchaNet", method, new JSObject(options));
        QuchaStart.awaitAnswer(activity, call);
        return call.getResult();
    }

    @Test
    public void requestBySystemDns() throws Exception {
        // The base path /api/ and the path v1/ping are joined into /api/v1/ping, which the server
        // echoes back in its JSON body.
        JSONObject r = call("request", "{\"base\":\"https://localhost/api/\",\"host\":\"localhost\",\"path\":\"v1/ping\"}");
        assertEquals(200, r.getInt("status"));
        assertEquals("/api/v1/ping", new JSONObject(r.getString("text")).getString("path"));
        // localhost resolves through system DNS, so provider is system, and layer stays empty on
        // success.
        assertEquals("127.0.0.1", r.getString("ip"));
        assertEquals("system", r.getString("provider"));
        assertEquals("", r.getString("layer"));
        JSONObject phases = r.getJSONObject("phases");
        assertTrue(phases.has("connectMs") && phases.has("tlsMs") && phases.has("httpMs"));
    }

    @Test
    public void requestByDohWhenSystemDnsHasNothing() throws Exception {
        // System DNS has no answer for this name, so DoH is asked. provider then holds the DoH
        // server's address, and the addresses DoH returned are listed in phases.
        JSONObject r = call("request", "{\"base\":\"https://cloud.qucha.test/\",\"host\":\"cloud.qucha.test\"}");
        assertEquals(200, r.getInt("status"));
        assertEquals("127.0.0.1", r.getString("provider"));
        assertEquals(java.util.List.of("127.0.0.1"), r.getJSONObject("phases").get("dohIps"));
    }

    @Test
    public void postCarriesBodyAndHeaders() throws Exception {
        // The caller's Host header is replaced by the target host, X-Trace passes through
        // unchanged, and a body sent without a type gets application/json.
        JSONObject r = call("request", "{\"base\":\"https://localhost/\",\"host\":\"localhost\",\"path\":\"/v1/sync\","
                + "\"method\":\"POST\",\"body\":\"{\\\"n\\\":1}\",\"headers\":{\"X-Trace\":\"t1\",\"Host\":\"evil\"}}");
        JSONObject seen = new JSONObject(r.getString("text"));
        assertEquals("POST", seen.getString("method"));
        assertEquals("{\"n\":1}", seen.getString("body"));
        JSONObject headers = seen.getJSONObject("headers");
        assertEquals("t1", headers.getString("X-Trace"));
        assertEquals("localhost", headers.getString("Host"));
        assertEquals("application/json", headers.getString("Content-Type"));
    }

    @Test
    public void requestNamesTheFailingLayer() throws Exception {
        // Port 1 has no listener, so the connection fails after DNS has succeeded.
        JSONObject closed = call("request", "{\"base\":\"https://cloud.qucha.test:1/\",\"host\":\"cloud.qucha.test\"}");
        assertEquals(0, closed.getInt("status"));
        assertEquals("tcp", closed.getString("layer"));
        assertEquals("tcp-fail", closed.getString("error"));
        // The name resolves and the connection opens, but the handshake fails for this host.
        JSONObject notInCertificate = call("request", "{\"base\":\"https://nocert.qucha.test/\",\"host\":\"nocert.qucha.test\"}");
        assertEquals("tls", notInCertificate.getString("layer"));
        assertEquals("tls-fail", notInCertificate.getString("error"));
        // Known to neither: the resolvers' own reason is kept.
        JSONObject unknown = call("request", "{\"base\":\"https://nowhere.qucha.test/\",\"host\":\"nowhere.qucha.test\"}");
        // request keeps the DoH reason doh-empty, while diag reports dns-fail for the same host.
        assertEquals("dns", unknown.getString("layer"));
        assertEquals("doh-empty", unknown.getString("error"));
    }

    @Test
    public void diagPassesEveryLayer() throws Exception {
        JSONObject r = call("diag", "{\"base\":\"https://localhost/\",\"host\":\"localhost\",\"path\":\"/health\"}");
        assertTrue(r.getBoolean("ok"));
        assertEquals("system", r.getString("dns"));
        JSONObject layers = r.getJSONObject("layers");
        for (String layer : new String[] {"systemDns", "tcp", "tls", "http"}) {
            assertTrue(layer, layers.getJSONObject(layer).getBoolean("ok"));
        }
        assertEquals(200, layers.getJSONObject("http").getInt("status"));
    }

    @Test
    public void diagNamesTheFailingLayer() throws Exception {
        // Each row holds the base, the host, the expected layer, the error code, and the dns
        // field, which is the resolved address or none.
        String[][] cases = {
            {"https://cloud.qucha.test:1/", "cloud.qucha.test", "tcp", "tcp-fail", "127.0.0.1"},
            {"https://nocert.qucha.test/", "nocert.qucha.test", "tls", "tls-fail", "127.0.0.1"},
            {"https://nowhere.qucha.test/", "nowhere.qucha.test", "dns", "dns-fail", "none"},
        };
        for (String[] c : cases) {
            JSONObject r = call("diag", "{\"base\":\"" + c[0] + "\",\"host\":\"" + c[1] + "\"}");
            // The host is the assertion message, so a failure names its case.
            assertEquals(c[1], false, r.getBoolean("ok"));
            assertEquals(c[1], c[2], r.getString("layer"));
            assertEquals(c[1], c[3], r.getString("error"));
            assertEquals(c[1], c[4], r.getString("dns"));
        }
    }
}
