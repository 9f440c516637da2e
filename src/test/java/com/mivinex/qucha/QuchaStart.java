package com.mivinex.qucha;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.lang.reflect.Method;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric (the Android host) and prints what the page receives. With
 * -Dqucha.call='NAME.method ARGS' it then plays page calls, one a line: a plugin method with a JSON object
 * of options, or a WebView object's method with a JSON array of arguments.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScripts.class)
public class QuchaStart {
    /** The device's keystore and the servers, stood in on this machine; DoH asks the stand-in. */
    static void hostStandIns() throws Exception {
        standin.AndroidKeyStoreProvider.install();
        standin.LoopbackHttpsServer.start();
        standin.LoopbackHttpsServer.hostName("cloud.qucha.test", "127.0.0.1");
        standin.LoopbackHttpsServer.hostName("nocert.qucha.test", "127.0.0.1");
        for (int i = 0; i < QuChaNetClient.DOH_PROVIDERS.length; i++) {
            QuChaNetClient.DOH_PROVIDERS[i] = new String[] {"127.0.0.1", "localhost", "/resolve"};
        }
    }

    @Test
    public void start() throws Exception {
        hostStandIns();
        PageScripts.PUSHED.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("plugins: QuchaSaf=" + activity.getBridge().getPlugin("QuchaSaf").getClass().getSimpleName()
                + " QuchaNet=" + activity.getBridge().getPlugin("QuchaNet").getClass().getSimpleName());
        for (String name : new String[] {"QuchaNativePrefs", "QuChaSecure", "QuchaShell"}) {
            System.out.println("window." + name + " = " + shadowOf(webView).getJavascriptInterface(name).getClass().getSimpleName());
        }
        for (int ms = 0; ms <= 7000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms == 0 ? 0 : 100));
            for (String script : PageScripts.PUSHED) {
                String line = script.trim().replaceAll("\\s+", " ");
                System.out.println("[" + ms + " ms] " + (line.length() > 160 ? line.substring(0, 160) + " …" : line));
            }
            PageScripts.PUSHED.clear();
        }
        for (String call : System.getProperty("qucha.call", "").split("\n")) {
            if (!call.isBlank()) play(activity, call.trim());
        }
    }

    private static void play(MainActivity activity, String call) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        int dot = call.indexOf('.');
        int space = call.indexOf(' ') < 0 ? call.length() : call.indexOf(' ');
        String target = call.substring(0, dot);
        String method = call.substring(dot + 1, space);
        String args = call.substring(space).trim();
        Object pageObject = shadowOf(webView).getJavascriptInterface(target);
        if (pageObject != null) {
            JSONArray values = new JSONArray(args.isEmpty() ? "[]" : args);
            Object[] strings = new Object[values.length()];
            for (int i = 0; i < strings.length; i++) strings[i] = values.isNull(i) ? null : values.getString(i);
            for (Method m : pageObject.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == strings.length) {
                    System.out.println(call + " -> " + m.invoke(pageObject, strings));
                }
            }
            return;
        }
        // Only an intent this call starts counts: the browser or WeChat opened by an earlier call comes off the list.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
        PluginCall answer = activity.getBridge().callPluginMethod(target, method, new JSObject(args.isEmpty() ? "{}" : args));
        awaitAnswer(activity, answer);
        System.out.println(call + " -> " + (answer.getErrorMessage() != null ? "rejected: " + answer.getErrorMessage()
                : answer.isAnswered() ? "resolved: " + answer.getResult().toString(2) : "waits for the picker: "
                + shadowOf(activity).getNextStartedActivityForResult().intent.toString()));
    }

    /** Runs the main thread until the call is answered or waits for a picker, for 10 s at most. */
    static void awaitAnswer(MainActivity activity, PluginCall call) throws InterruptedException {
        for (int i = 0; i < 400 && !call.isAnswered() && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }
}
