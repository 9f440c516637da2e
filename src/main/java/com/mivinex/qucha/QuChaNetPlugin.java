/*
 * A Capacitor plugin exposed to JavaScript as "QuchaNet" with two calls, diag and request. Both
 * read their options on the calling thread and hand the network work to QuChaNetClient on a new
 * worker thread through runAsync. The client's result is turned into a JSObject: nested maps go
 * through mapToJs, and a Round is copied field by field. resolveOnMain then resolves the call on
 * the UI thread. A throwable from the work is reported as a resolved error object, not a
 * rejection.
 */
package com.mivinex.qucha;

import android.app.Activity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "QuchaNet")
public class QuChaNetPlugin extends Plugin {

    /**
     * One unit of off-main-thread work; whatever it returns becomes the call's resolved value.
     */
    private interface Task {
        JSObject run();
    }

    @SuppressWarnings("unchecked")
    private static JSObject mapToJs(Map<String, Object> m) {
        JSObject o = new JSObject();
        for (Map.Entry<String, Object> e : m.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                o.put(e.getKey(), mapToJs((Map<String, Object>) v));
            } else {
                o.put(e.getKey(), v);
            }
        }
        return o;
    }

    private static int intOf(Integer i, int def) {
        // getInt may still yield null, so this falls back to def instead of failing on unboxing.
        return i != null ? i : def;
    }

    private static Map<String, String> readHeaders(PluginCall call) {
        // Insertion-ordered, so headers reach the client in the order the JSON object iterated
        // them; every value is stringified.
        Map<String, String> out = new LinkedHashMap<String, String>();
        try {
            JSONObject obj = call.getObject("headers");
            if (obj != null) {
                Iterator<String> it = obj.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    Object v = obj.get(k);
                    // Null keys and values are skipped rather than sent as the text "null".
                    if (k != null && v != null) out.put(k, String.valueOf(v));
                }
            }
        } catch (Throwable ignored) {}
        return out;
    }

    // 在主线程 resolve；没有 Activity 时就地执行。
    private void resolveOnMain(final PluginCall call, final JSObject result) {
        Activity activity = getActivity();
        final Runnable doResolve = new Runnable() {
            @Override
            public void run() {
                // A failing resolve is swallowed so it cannot crash the worker or UI thread.
                try { call.resolve(result); } catch (Throwable ignored) {}
            }
        };
        if (activity != null) {
            activity.runOnUiThread(doResolve);
        } else {
            doResolve.run();
        }
    }

    private void runAsync(final PluginCall call, final Task task) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                JSObject out;
                try {
                    out = task.run();
                } catch (Throwable e) {
                    out = new JSObject();
                    out.put("status", 0);
                    out.put("layer", "native");
                    out.put("error", "native-error");
                    out.put("detail", String.valueOf(e.getMessage()));
                }
                resolveOnMain(call, out);
            }
        }, "qucha-net");
        // Each call gets its own thread with no pool, so concurrent calls run in parallel; as a
        // daemon thread it does not hold the runtime open.
        t.setDaemon(true);
        t.start();
    }

    @PluginMethod
    public void diag(final PluginCall call) {
        final String base = String.valueOf(call.getString("base", ""));
        final String host = String.valueOf(call.getString("host", ""));
        final String path = String.valueOf(call.getString("path", "/"));
        // Missing options default to an empty base and host, path "/" and an 8000 ms timeout.
        final int timeoutMs = intOf(call.getInt("timeoutMs", 8000), 8000);
        runAsync(call, new Task() {
            public JSObject run() {
                return mapToJs(QuChaNetClient.diagnose(base, host, path, timeoutMs));
            }
        });
    }

    @PluginMethod
    public void request(final PluginCall call) {
        final String base = String.valueOf(call.getString("base", ""));
        final String host = String.valueOf(call.getString("host", ""));
        final String path = String.valueOf(call.getString("path", "/"));
        final String method = String.valueOf(call.getString("method", "GET"));
        // body alone is left null when absent, so the client can tell "no body" apart from an
        // empty one.
        final String body = call.getString("body", null);
        final int timeoutMs = intOf(call.getInt("timeoutMs", 8000), 8000);
        // Read here on the plugin thread, before the worker starts, so the worker only sees a
        // plain map.
        final Map<String, String> headers = readHeaders(call);
        runAsync(call, new Task() {
            public JSObject run() {
                QuChaNetClient.Round r = QuChaNetClient.request(
                        base, host, path, method, headers, body, timeoutMs);
                JSObject o = new JSObject();
                o.put("status", r.status);
                o.put("text", r.text);
                o.put("ip", r.ip);
                o.put("provider", r.provider);
                o.put("layer", r.layer);
                o.put("error", r.error);
                o.put("durationMs", r.durationMs);
                // Phases are copied shallowly; nested map values would not be converted as they
                // are in mapToJs.
                JSObject ph = new JSObject();
                for (Map.Entry<String, Object> e : r.phases.entrySet()) {
                    ph.put(e.getKey(), e.getValue());
                }
                o.put("phases", ph);
                return o;
            }
        });
    }
}
