package com.mivinex.qucha;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

/**
 * 出站跳转桥（与密钥存储解耦）：用系统浏览器打开外部链接。
 * 此处只提供最小安全能力：仅放行 https://，拒绝 javascript:/file:/content: 等其它 scheme。
 */
public class QuChaShellBridge {

    private final Context context;

    QuChaShellBridge(Context ctx) {
        // Because this is a non-Activity context, openExternal has to add FLAG_ACTIVITY_NEW_TASK
        // to start an activity.
        this.context = ctx.getApplicationContext();
    }

    @JavascriptInterface
    public boolean available() {
        // Presence check only; it returns true without any condition.
        return true;
    }

    @JavascriptInterface
    public boolean openExternal(String url) {
        if (url == null) return false;
        String trimmed = url.trim();
        if (!trimmed.toLowerCase().startsWith("https://")) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trimmed));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
