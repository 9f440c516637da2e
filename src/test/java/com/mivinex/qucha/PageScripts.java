package com.mivinex.qucha;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Keeps every script that the app hands the WebView, in order (no JS engine runs here). */
@Implements(WebView.class)
public class PageScripts extends ShadowWebView {
    public static final List<String> PUSHED = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        PUSHED.add(script);
        super.evaluateJavascript(script, callback);
    }
}
