// Stand-in for Capacitor's Android runtime (com.getcapacitor), which can't be built here.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Base of the app's plugins; the bridge creates each and hands itself in. */
public class Plugin {
    protected Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Starts intent; its result reaches this plugin's @ActivityCallback method named callbackName. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }

    protected void handleOnDestroy() {
    }
}
