// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** One call of the page to a plugin method: its options, and what the plugin answered. */
public class PluginCall {
    private final JSObject data;
    private volatile JSObject result;
    private volatile String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data == null ? new JSObject() : data;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        if (!(value instanceof JSONObject)) return null;
        try {
            return new JSObject(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve(JSObject value) {
        result = value == null ? new JSObject() : value;
    }

    public void reject(String message) {
        errorMessage = message;
    }

    /** What resolve handed back, or null while unanswered or rejected. */
    public JSObject getResult() {
        return result;
    }

    /** What reject said, or null while unanswered or resolved. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isAnswered() {
        return result != null || errorMessage != null;
    }
}
