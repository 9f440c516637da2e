/*
 * Connects the web layer to Android's Storage Access Framework. It lists and releases persisted
 * URI grants, opens a system picker to import one file, reads a document back as base64, writes
 * exports to a user-chosen location, and hands a cached copy to WeChat through FileProvider.
 * Picker methods start an activity and reply from an @ActivityCallback method named by a string,
 * so each pair must keep matching names. Streaming export runs beginDocument, then appendDocument
 * calls, then finishDocument or abortDocument. These share the docSinks map, keyed by the docId
 * that beginDocument returns.
 */
package com.mivinex.qucha;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;

/**
 * 「直接选文件」通道（插件 id = QuchaSaf）。
 *
 *  - getPersistedDocuments：枚举所有被持久化授权的 URI（含 tree URI 和 document URI）
 *  - openDocument：ACTION_OPEN_DOCUMENT 单文件选择器
 *  - readFile：读取单份文档全部字节并以 base64 返回
 *  - releaseDocument：撤销单份文件授权
 *  - abortDocument / beginDocument / createDocument / appendDocument / finishDocument：
 *                  ACTION_CREATE_DOCUMENT 导出通道，存放地点由用户在系统选择器中选定
 *  - shareToWechat：把文件写入缓存目录后经 FileProvider 分享给微信
 *
 * handleOnDestroy 关闭所有未完成的 sink，防止遗留打开的流。
 */
@CapacitorPlugin(name = "QuchaSaf")
public class SafTreePlugin extends Plugin {

    /**
     * Added to the import picker intent so the returned URI carries a read grant that
     * takePersistableUriPermission can later keep.
     */
    private static final int DOC_READ_FLAGS =
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    /** 导出通道：写入并授予可持久化权限。 */
    private static final int DOC_CREATE_FLAGS =
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;

    /** openDocument 选择器允许的导入文件类型 */
    private static final String[] IMPORT_MIME_TYPES = new String[]{
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-excel",
        "text/csv",
        "text/comma-separated-values",
        "text/plain",
        "text/html",
    };

    /**
     * Fallback mime used by createDocument, beginDocument and shareToWechat when the caller passes
     * a null or empty mime.
     */
    private static final String DEFAULT_XLSX_MIME =
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /** 微信包名 */
    private static final String WECHAT_PKG = "com.tencent.mm";
    /** 分享文件落到 cacheDir/$SHARE_DIR 子目录再经 FileProvider 交给系统 */
    private static final String SHARE_DIR = "share";

    /**
     * 导出会话：把分片流式写入用户选定的文档。
     * total = 累计写入字节；finishDocument 时再向 ContentResolver 查一次 SIZE 作为最终容量核对。
     */
    private static final class DocSink {
        /**
         * Target document chosen in the picker; finishDocument uses it to query the final size and
         * to build its reply.
         */
        final Uri uri;
        /**
         * Owned by this sink from beginDocumentResult until syncClose; no other code closes it.
         */
        final OutputStream os;
        /**
         * Sum of decoded chunk lengths. For example, chunks of 65536 and 1000 bytes give 66536.
         */
        long total;
        DocSink(Uri uri, OutputStream os) { this.uri = uri; this.os = os; }
    }

    /** ContentResolver 查询结果：显示名、mime 与字节数 */
    private static final class NameSize {
        final String name;
        final String mime;
        final long size;
        NameSize(String n, String m, long s) { name = n; mime = m; size = s; }
    }

    /** 正在进行的导出会话：docId → sink。流式分片写入，而非一次性 base64 过桥。 */
    private final Map<String, DocSink> docSinks = new HashMap<>();

    /**
     * Builds one entry per persisted grant, whether it is a tree or a single document. Any
     * exception rejects the whole call, so no partial list is returned.
     */
    @PluginMethod
    public void getPersistedDocuments(PluginCall call) {
        JSONArray out = new JSArray();
        try {
            ContentResolver resolver = getContext().getContentResolver();
            List<UriPermission> perms = resolver.getPersistedUriPermissions();
            for (UriPermission p : perms) {
                Uri uri = p.getUri();
                if (uri == null) continue;
                JSObject item = new JSObject();
                item.put("uri", uri.toString());
                // Runs one provider query per grant. A failing or empty query yields an empty name
                // instead of an error.
                item.put("name", queryDisplayName(getContext(), uri));
                item.put("persisted", true);
                item.put("read", p.isReadPermission());
                item.put("write", p.isWritePermission());
                // A tree grant comes from a directory picker and a document grant from a
                // single-file picker; the web side tells them apart by this field.
                item.put("scope", DocumentsContract.isTreeUri(uri) ? "tree" : "document");
                out.put(item);
            }
        } catch (Exception e) {
            call.reject("读取持久化授权失败：" + e.getMessage());
            return;
        }
        JSObject ret = new JSObject();
        ret.put("documents", out);
        ret.put("count", out.length());
        call.resolve(ret);
    }

    /**
     * The picker result is delivered to openDocumentResult. The method is found by the string
     * passed below, so renaming either one breaks the reply.
     */
    @PluginMethod
    public void openDocument(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(DOC_READ_FLAGS);
        // The broad type is required for EXTRA_MIME_TYPES to take effect. The extra then narrows
        // the choice to the listed spreadsheet and text types.
        intent.setType("*/*");
        // 限定选择器中可选的导入文件类型
        intent.putExtra(Intent.EXTRA_MIME_TYPES, IMPORT_MIME_TYPES);
        startActivityForResult(call, intent, "openDocumentResult");
    }

    @ActivityCallback
    private void openDocumentResult(@Nullable PluginCall call, ActivityResult result) {
        // With no saved call there is nobody to answer, so the result is dropped.
        if (call == null) return;
        Intent data = result.getData();
        // Back-press, a missing intent and a missing URI are all reported as a cancelled pick.
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            call.reject("已取消选择文件");
            return;
        }
        Uri uri = data.getData();
        ContentResolver resolver = getContext().getContentResolver();

        boolean persisted = false;
        try {
            // Only read is persisted, matching the read-only grant asked for in DOC_READ_FLAGS.
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            persisted = true;
        } catch (Exception ignored) {
            // 不是 persistable URI 时不影响一次性读取
        }

        NameSize ns = queryNameSize(getContext(), uri);
        JSObject ret = new JSObject();
        ret.put("uri", uri.toString());
        ret.put("name", ns.name);
        ret.put("mime", ns.mime);
        ret.put("size", ns.size);
        ret.put("persisted", persisted);
        // Read is true even when persisting failed, because the picker's one-time grant still
        // covers this session.
        ret.put("read", true);
        ret.put("scope", "document");
        call.resolve(ret);
    }

    @PluginMethod
    public void releaseDocument(PluginCall call) {
        String uriStr = call.getString("uri");
        if (uriStr == null) {
            call.reject("缺少 uri");
            return;
        }
        try {
            Uri uri = Uri.parse(uriStr);
            // Releases only the read flag. A URI with no persisted grant throws here, and the
            // catch below rejects the call.
            getContext().getContentResolver().releasePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            JSObject ret = new JSObject();
            ret.put("uri", uri.toString());
            ret.put("released", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("撤销授权失败：" + e.getMessage());
        }
    }

    /**
     * 经 ContentResolver 读取单份文档的全部字节并以 base64 返回。
     */
    @PluginMethod
    public void readFile(PluginCall call) {
        String uriStr = call.getString("uri");
        if (uriStr == null) {
            call.reject("缺少 uri");
            return;
        }
        try {
            Uri uri = Uri.parse(uriStr);
            // Rejects non-content URIs and URIs served by this app's own providers, so only
            // documents from other providers are read.
            if (!isExternalDocument(getContext(), uri)) {
                call.reject("无法读取该文件");
                return;
            }
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            if (in == null) {
                call.reject("无法读取该文件");
                return;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // The whole document is buffered in memory and base64 adds about a third. For example,
            // a 3 MB file becomes a string of about 4 MB.
            byte[] tmp = new byte[8192];
            int n;
            try {
                // Copies in 8 KB blocks until read returns -1 at end of stream.
                while ((n = in.read(tmp)) > 0) {
                    buf.write(tmp, 0, n);
                }
            } finally {
                // Closed in finally so the provider stream is released even if a read throws
                // mid-copy.
                in.close();
            }
            byte[] data = buf.toByteArray();
            JSObject ret = new JSObject();
            ret.put("uri", uri.toString());
            ret.put("name", queryDisplayName(getContext(), uri));
            // Reports the raw byte count, not the length of the base64 text.
            ret.put("size", data.length);
            ret.put("base64", Base64.encodeToString(data, Base64.NO_WRAP));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("读取文件失败：" + e.getMessage());
        }
    }

    /**
     * Answers createDocument. The call must still carry the base64 payload given to
     * createDocument, because that is what gets written here.
     */
    @ActivityCallback
    private void createDocumentResult(@Nullable PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            call.reject("已取消保存");
            return;
        }
        Uri uri = data.getData();
        ContentResolver resolver = getContext().getContentResolver();

        try {
            // Write and read are both kept so the same URI can be reopened later; failure to
            // persist still leaves the one-time grant.
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {
            // 同 openDocument：不是 persistable URI，不影响一次性写入。
        }

        String base64 = call.getString("base64");
        if (base64 == null || base64.isEmpty()) {
            call.reject("未收到导出内容（文件未写入），请重试");
            return;
        }
        int bytesWritten = 0;
        try {
            // Decoded before the stream is opened, because mode "w" truncates the target. An empty
            // or undecodable payload is therefore rejected before the file is touched. Malformed
            // base64 throws IllegalArgumentException and is reported by the catch below.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            if (bytes.length == 0) {
                call.reject("导出内容为空（文件未写入），请重试");
                return;
            }
            OutputStream os = resolver.openOutputStream(uri, "w");
            if (os == null) {
                call.reject("无法打开目标文件的写入通道，请更换保存位置后重试");
                return;
            }
            try {
                // The whole payload goes out in one write; the streaming channel is the
                // alternative for large exports.
                os.write(bytes);
                os.flush();
            } finally {
                os.close();
            }
            bytesWritten = bytes.length;
        } catch (Exception e) {
            call.reject("写入文件失败：" + e.getMessage());
            return;
        }

        // 防「假成功」：写入 0 字节或查询到的文件大小为 0 时不 resolve。
        NameSize ns = queryNameSize(getContext(), uri);
        if (bytesWritten <= 0 || ns.size <= 0) {
            call.reject("导出文件为空（0 字节）已终止：请更换保存位置（如「下载」）后重试");
            return;
        }

        JSObject ret = new JSObject();
        ret.put("uri", uri.toString());
        ret.put("name", ns.name);
        ret.put("mime", ns.mime);
        ret.put("size", ns.size > 0 ? ns.size : bytesWritten);
        ret.put("scope", "document");
        call.resolve(ret);
    }

    /**
     * Only opens the save picker; the bytes are written in createDocumentResult after the user
     * picks a location.
     */
    @PluginMethod
    public void createDocument(PluginCall call) {
        String name = call.getString("name");
        String mime = call.getString("mime");
        // An empty or missing name falls back to a default xlsx title, and the mime to
        // DEFAULT_XLSX_MIME.
        String safeName = (name == null || name.isEmpty()) ? "导出数据.xlsx" : name;
        String safeMime = (mime == null || mime.isEmpty()) ? DEFAULT_XLSX_MIME : mime;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(DOC_CREATE_FLAGS);
        intent.setType(safeMime);
        intent.putExtra(Intent.EXTRA_TITLE, safeName);
        startActivityForResult(call, intent, "createDocumentResult");
    }

    // ---------- 流式导出（begin/append/finish）----------
    // 选定位置后登记一个写入会话，由 JS 把内容分片逐个写入，finishDocument 收尾。

    @PluginMethod
    public void beginDocument(PluginCall call) {
        // Same picker setup as createDocument but routed to beginDocumentResult, which opens a
        // stream and holds it instead of writing at once.
        String name = call.getString("name");
        String mime = call.getString("mime");
        String safeName = (name == null || name.isEmpty()) ? "导出数据.xlsx" : name;
        String safeMime = (mime == null || mime.isEmpty()) ? DEFAULT_XLSX_MIME : mime;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(DOC_CREATE_FLAGS);
        intent.setType(safeMime);
        intent.putExtra(Intent.EXTRA_TITLE, safeName);
        startActivityForResult(call, intent, "beginDocumentResult");
    }

    /**
     * Opens the chosen document for writing and registers it as a session. The returned docId must
     * be passed to every appendDocument and to finishDocument or abortDocument.
     */
    @ActivityCallback
    private void beginDocumentResult(@Nullable PluginCall call, ActivityResult result) {
        if (call == null) return;
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null || data.getData() == null) {
            call.reject("已取消保存");
            return;
        }
        Uri uri = data.getData();
        ContentResolver resolver = getContext().getContentResolver();
        try { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) {}

        OutputStream os;
        try {
            // Mode "w" truncates any existing content, so the session always starts from an empty
            // document.
            os = resolver.openOutputStream(uri, "w");
            if (os == null) {
                call.reject("无法打开目标文件的写入通道，请更换保存位置后重试");
                return;
            }
            // A random UUID keeps concurrent export sessions from colliding in docSinks.
            final String docId = UUID.randomUUID().toString();
            // The sink is registered before the reply is sent; from here it stays open until
            // finish, abort, a failed append, or plugin destruction.
            docSinks.put(docId, new DocSink(uri, os));
            NameSize ns = queryNameSize(getContext(), uri);
            JSObject ret = new JSObject();
            ret.put("docId", docId);
            ret.put("uri", uri.toString());
            ret.put("name", ns.name);
            ret.put("mime", ns.mime);
            ret.put("scope", "document");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("无法打开目标文件的写入通道：" + e.getMessage());
        }
    }

    @PluginMethod
    public void appendDocument(PluginCall call) {
        String docId = call.getString("docId");
        // A null or unknown docId, including one already finished or aborted, is rejected without
        // writing.
        DocSink sink = docId == null ? null : docSinks.get(docId);
        if (sink == null) {
            call.reject("写入会话不存在或已结束，请重新导出");
            return;
        }
        String base64 = call.getString("base64");
        if (base64 == null || base64.isEmpty()) {
            call.reject("分片内容为空，请重新导出");
            return;
        }
        try {
            // Each chunk is decoded on its own, so every chunk must be complete base64 by itself,
            // for example a string split on 4-character boundaries.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            if (bytes.length == 0) {
                call.reject("分片内容为空，请重新导出");
                return;
            }
            sink.os.write(bytes);
            // Flushed per chunk so the bytes reach the provider before success is reported to the
            // caller.
            sink.os.flush();
            sink.total += bytes.length;
            JSObject ret = new JSObject();
            ret.put("written", bytes.length);
            ret.put("total", sink.total);
            call.resolve(ret);
        } catch (Exception e) {
            // A failed write ends the session. Later append or finish calls with this docId are
            // rejected as a missing session.
            closeSink(docId);
            call.reject("写入分片失败：" + e.getMessage());
        }
    }

    /**
     * Closes the session and reports its size, falling back to the local byte total when the
     * provider reports none. For example, with total 5000 and provider size 0, finalSize is 5000
     * and the call resolves. With total 0 and size 0, the call is rejected.
     */
    @PluginMethod
    public void finishDocument(PluginCall call) {
        String docId = call.getString("docId");
        DocSink sink = docId == null ? null : docSinks.get(docId);
        if (sink == null) {
            call.reject("写入会话不存在或已结束，请重新导出");
            return;
        }
        // Captured before closing, because the size query below needs the stream flushed and
        // closed first.
        long totalBytes = sink.total;
        // Flush and close errors are swallowed by syncClose, so they do not reject the call on
        // their own.
        syncClose(sink);
        docSinks.remove(docId);
        NameSize ns = queryNameSize(getContext(), sink.uri);
        long finalSize = ns.size > 0 ? ns.size : totalBytes;

        // 防空文件：最终大小为 0 说明流根本没写入，不 resolve。
        if (totalBytes <= 0 && finalSize <= 0) {
            call.reject("导出文件为空（0 字节）已终止：请更换保存位置（如「下载」）后重试");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("uri", sink.uri.toString());
        ret.put("name", ns.name);
        ret.put("mime", ns.mime);
        ret.put("size", finalSize);
        ret.put("scope", "document");
        call.resolve(ret);
    }

    /**
     * Resolves whether or not the docId existed. Bytes already written stay in the document;
     * nothing here deletes it.
     */
    @PluginMethod
    public void abortDocument(PluginCall call) {
        String docId = call.getString("docId");
        if (docId != null) closeSink(docId);
        call.resolve(new JSObject());
    }

    /**
     * 通过微信分享导出文件：把字节写入缓存目录，生成 FileProvider content:// URI，
     * 再以 ACTION_SEND 和 FLAG_GRANT_READ_URI_PERMISSION 交给微信。
     * 微信未安装 → ActivityNotFoundException → reject。
     */
    @PluginMethod
    public void shareToWechat(PluginCall call) {
        String name = call.getString("name");
        // A blank or whitespace-only name falls back to the default xlsx title.
        String safeName = (name == null || name.trim().isEmpty()) ? "导出数据.xlsx" : name;
        // 文件名中的路径分隔符替换为下划线
        safeName = safeName.replace('/', '_').replace('\\', '_');
        String mime = call.getString("mime");
        String safeMime = (mime == null || mime.isEmpty()) ? DEFAULT_XLSX_MIME : mime;
        String base64 = call.getString("base64");
        if (base64 == null || base64.isEmpty()) {
            call.reject("分享内容为空");
            return;
        }

        // Needs a live Activity because startActivity is called on it, not on the application
        // context.
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("当前没有可用界面，无法调起微信");
            return;
        }
        Context ctx = getContext();
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            File outDir = new File(ctx.getCacheDir(), SHARE_DIR);
            if (!outDir.exists() && !outDir.mkdirs()) {
                call.reject("无法准备分享所需目录");
                return;
            }
            // A file with the same name in the share directory is overwritten, since
            // FileOutputStream truncates it.
            File outFile = new File(outDir, safeName);
            FileOutputStream fos = new FileOutputStream(outFile);
            try {
                fos.write(bytes);
                fos.flush();
            } finally {
                fos.close();
            }

            // getUriForFile needs a FileProvider declared under this authority with a path that
            // covers cacheDir/share. Otherwise it throws IllegalArgumentException, which the
            // generic catch reports.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", outFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(safeMime);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, safeName);
            intent.putExtra(Intent.EXTRA_TITLE, safeName);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Setting the package skips the chooser and targets WeChat only; if WeChat is not
            // installed, startActivity throws ActivityNotFoundException.
            intent.setPackage(WECHAT_PKG);

            activity.startActivity(intent);

            JSObject out = new JSObject();
            out.put("pkg", WECHAT_PKG);
            out.put("name", safeName);
            out.put("size", bytes.length);
            out.put("channel", "wechat");
            // Reports only that the share screen was launched, not that WeChat finished the share.
            out.put("launched", true);
            call.resolve(out);
        } catch (ActivityNotFoundException e) {
            call.reject("未检测到微信，请先安装微信后再分享");
        } catch (Exception e) {
            call.reject("调起微信分享失败：" + e.getMessage());
        }
    }

    /**
     * Removes the entry before closing, so a second call for the same docId does nothing.
     */
    private void closeSink(String docId) {
        DocSink sink = docSinks.remove(docId);
        if (sink != null) syncClose(sink);
    }

    /**
     * Separate try blocks make sure close still runs when flush throws.
     */
    private void syncClose(DocSink sink) {
        try { sink.os.flush(); } catch (Exception ignored) {}
        try { sink.os.close(); } catch (Exception ignored) {}
    }

    /** 插件销毁时关闭仍打开的写入会话，防流泄漏。 */
    @Override
    protected void handleOnDestroy() {
        // Copies the keys first, because closeSink removes entries and would otherwise change the
        // map during iteration.
        List<String> ids = new ArrayList<>(docSinks.keySet());
        for (String id : ids) closeSink(id);
        super.handleOnDestroy();
    }

    /**
     * Returns false for non-content schemes such as file, and for a missing authority. Returns
     * true when no provider resolves the authority or it belongs to another package, so only this
     * app's own providers are excluded.
     */
    private boolean isExternalDocument(Context ctx, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) return false;
        String authority = uri.getAuthority();
        if (authority == null || authority.isEmpty()) return false;
        ProviderInfo info = ctx.getPackageManager().resolveContentProvider(authority, 0);
        return info == null || !ctx.getPackageName().equals(info.packageName);
    }

    /**
     * Runs the full three-column query and keeps just the name, which is empty when the query
     * fails.
     */
    private String queryDisplayName(Context ctx, Uri uri) {
        return queryNameSize(ctx, uri).name;
    }

    /**
     * Reads only the first row. Query failure, a null cursor or no rows give the defaults: empty
     * name, empty mime and size 0.
     */
    private NameSize queryNameSize(Context ctx, Uri uri) {
        String[] cols = new String[]{
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        };
        String name = "";
        long size = 0L;
        String mime = "";
        Cursor cursor;
        try {
            cursor = ctx.getContentResolver().query(uri, cols, null, null, null);
        } catch (Exception ignored) {
            return new NameSize("", "", 0L);
        }
        if (cursor != null) {
            // 读取中途出错时保留已读到的字段
            try {
                if (cursor.moveToFirst()) {
                    int nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE);
                    int mimeIdx = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                    name = nameIdx >= 0 && !cursor.isNull(nameIdx) ? cursor.getString(nameIdx) : "";
                    // A missing or null SIZE column leaves size at 0, which createDocumentResult
                    // and finishDocument treat as "not reported".
                    if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) size = cursor.getLong(sizeIdx);
                    mime = mimeIdx >= 0 && !cursor.isNull(mimeIdx) ? cursor.getString(mimeIdx) : "";
                }
            } catch (Exception ignored) {
            } finally {
                try { cursor.close(); } catch (Exception ignored) {}
            }
        }
        return new NameSize(name == null ? "" : name, mime == null ? "" : mime, size);
    }

}
