/*
 * Wraps the app-private SharedPreferences file "qucha_prefs" for synchronous calls from WebView
 * JavaScript. all() returns a JSON snapshot of every entry, and write() sets or deletes a single
 * key.
 */
package com.mivinex.qucha;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.util.Map;

import org.json.JSONObject;

/**
 * WebView 端同步读写客户端 Preferences 的桥（与 QuChaSecureBridge 解耦）。
 *
 * 数据存于固定名文件 qucha_prefs.xml，仅用普通 SharedPreferences（客户端非机密）。
 */
public class QuChaPrefsBridge {

    // 固定名的客户端存储文件。
    static final String PREFS = "qucha_prefs";

    private final SharedPreferences prefs;

    QuChaPrefsBridge(Context ctx) {
        // The application context keeps the bridge from holding on to an Activity.
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // 返回全部键值的 JSON（值统一转为字符串）。
    @JavascriptInterface
    public String all() {
        JSONObject obj = new JSONObject();
        try {
            // Values stored as other types by other code come back as text, e.g. an int 3 becomes
            // "3". On an error the object built so far is returned.
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                Object v = e.getValue();
                if (v != null) obj.put(e.getKey(), String.valueOf(v));
            }
        } catch (Exception ignored) {}
        return obj.toString();
    }

    // value 为空/null → 删除该键；成功返回 true。commit 同步落盘保证后续读到。
    @JavascriptInterface
    public boolean write(String key, String value) {
        // An empty or null key is refused before storage is touched.
        if (key == null || key.isEmpty()) return false;
        try {
            SharedPreferences.Editor ed = prefs.edit();
            if (value == null || value.isEmpty()) ed.remove(key);
            else ed.putString(key, value);
            // commit reports whether the write reached disk, and that becomes the JavaScript
            // result.
            return ed.commit();
        } catch (Exception e) {
            return false;
        }
    }

}
