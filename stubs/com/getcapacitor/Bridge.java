// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the activity, its WebView and the registered plugins: a page call reaches the
 * @PluginMethod of that name, and an activity result reaches the @ActivityCallback that asked.
 */
public class Bridge {
    private static final class Pending {
        final Plugin plugin;
        final PluginCall call;
        final String callbackName;

        Pending(Plugin plugin, PluginCall call, String callbackName) {
            this.plugin = plugin;
            this.call = call;
            this.callbackName = callbackName;
        }
    }

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Pending> pendingResults = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.setBridge(this);
                // In this stub a plugin class without @CapacitorPlugin fails here with a
                // NullPointerException from annotation.name(), which the catch below does not turn
                // into IllegalStateException.
                plugins.put(annotation.name(), plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plugin " + pluginClass.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    public WebView getWebView() {
        return webView;
    }

    public Plugin getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    /** Calls pluginName.methodName(options) as the page does; the returned call shows the answer. */
    public PluginCall callPluginMethod(String pluginName, String methodName, JSObject options) {
        PluginCall call = new PluginCall(options);
        Plugin plugin = plugins.get(pluginName);
        Method method = plugin == null ? null : findMethod(plugin.getClass(), methodName, PluginMethod.class);
        if (method == null) {
            call.reject(pluginName + "." + methodName + " is not implemented");
            return call;
        }
        invoke(method, plugin, call, call);
        return call;
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        // This stub routes results by an incrementing request code through
        // Activity.onActivityResult, whereas Capacitor registers activity result launchers for
        // each plugin.
        int requestCode = nextRequestCode++;
        pendingResults.put(requestCode, new Pending(plugin, call, callbackName));
        activity.startActivityForResult(intent, requestCode);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Pending pending = pendingResults.remove(requestCode);
        if (pending == null) return;
        Method method = findMethod(pending.plugin.getClass(), pending.callbackName, ActivityCallback.class);
        if (method == null) {
            pending.call.reject("no activity callback " + pending.callbackName);
            return;
        }
        invoke(method, pending.plugin, pending.call, pending.call, new ActivityResult(resultCode, data));
    }

    void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }

    private static Method findMethod(Class<?> type, String name, Class<? extends java.lang.annotation.Annotation> marker) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(marker)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    private static void invoke(Method method, Plugin plugin, PluginCall call, Object... args) {
        try {
            // This stub runs the plugin method on the caller's thread and returns after it,
            // whereas Capacitor runs plugin methods on its own background thread.
            method.invoke(plugin, args);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (IllegalAccessException e) {
            call.reject(String.valueOf(e));
        }
    }
}
