/*
 * Exercises the QuchaSaf plugin through the bridge against a documents provider created for the
 * test, whose folder holds stock.csv. Calls that open a picker do not answer at once. pick reads
 * the intent the plugin started and feeds back a result code and a document Uri, and only then
 * does the call resolve or reject. Tests cover opening with a persisted grant, listing and
 * releasing grants, reading as Base64, one-shot and chunked writing with begin, append, finish and
 * abort, and sharing a file through FileProvider to a chosen package. Error messages are compared
 * exactly as the plugin rejects with them.
 */
package com.mivinex.qucha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.DocumentsApp;

/** QuchaSaf as the page calls it; the run plays the system picker by answering its intent. */
@RunWith(RobolectricTestRunner.class)
public class SafTreePluginTest {
    /**
     * Sixteen ASCII bytes, so the String length equals the byte size, which the size checks rely
     * on.
     */
    private static final String CSV = "name,qty\nrice,2\n";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Folder behind the documents provider; tests read the written files from it directly.
     */
    private File documents;

    @Before
    public void start() throws Exception {
        standin.AndroidKeyStoreProvider.install();
        // The provider is created with its authority and package so that Uris from
        // DocumentsApp.documentUri resolve to it.
        ProviderInfo info = new ProviderInfo();
        info.authority = DocumentsApp.AUTHORITY;
        info.packageName = DocumentsApp.PACKAGE;
        documents = Robolectric.buildContentProvider(DocumentsApp.class).create(info).get().folder();
        Files.write(new File(documents, "stock.csv").toPath(), CSV.getBytes(StandardCharsets.UTF_8));
        // FileProvider is registered so the content Uri handed out in the share test can be
        // opened.
        Robolectric.setupContentProvider(FileProvider.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private PluginCall call(String method, String options) throws Exception {
        return activity.getBridge().callPluginMethod("QuchaSaf", method, new JSObject(options));
    }

    /** The picker answers the intent that the plugin started. */
    private Intent pick(int resultCode, Uri document) {
        // peek leaves the intent on the list. The result is delivered for that same intent so the
        // plugin's pending call receives it. A null document gives a null data Intent.
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, resultCode, document == null ? null : new Intent().setData(document));
        return started;
    }

    private String fileText(String name) throws Exception {
        return new String(Files.readAllBytes(new File(documents, name).toPath()), StandardCharsets.UTF_8);
    }

    private static String base64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Opens stock.csv through the picker. It also checks that the intent is ACTION_OPEN_DOCUMENT
     * and lists text/csv among its MIME types.
     */
    private JSONObject openStock() throws Exception {
        PluginCall open = call("openDocument", "{}");
        Intent started = pick(Activity.RESULT_OK, DocumentsApp.documentUri("stock.csv"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        assertTrue(Arrays.asList(started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("text/csv"));
        return open.getResult();
    }

    @Test
    public void openDocumentResolvesItsFacts() throws Exception {
        JSONObject opened = openStock();
        assertEquals("stock.csv", opened.getString("name"));
        assertEquals("text/csv", opened.getString("mime"));
        // size is the file's byte count. persisted is true, and the next test shows the grant
        // listed by getPersistedDocuments.
        assertEquals(CSV.length(), opened.getLong("size"));
        assertTrue(opened.getBoolean("persisted"));
    }

    @Test
    public void persistedDocumentsAreListedAndReleased() throws Exception {
        // The grant from openStock is the only one, with scope document. After releaseDocument the
        // count drops to 0.
        String uri = openStock().getString("uri");
        JSONObject listed = call("getPersistedDocuments", "{}").getResult();
        assertEquals(1, listed.getInt("count"));
        JSONObject grant = listed.getJSONArray("documents").getJSONObject(0);
        assertEquals(uri, grant.getString("uri"));
        assertEquals("document", grant.getString("scope"));
        assertEquals("stock.csv", grant.getString("name"));

        assertTrue(call("releaseDocument", "{\"uri\":\"" + uri + "\"}").getResult().getBoolean("released"));
        assertEquals(0, call("getPersistedDocuments", "{}").getResult().getInt("count"));
    }

    @Test
    public void readFileGivesBase64AndRefusesOwnFiles() throws Exception {
        // readFile needs no picker; a Uri is enough. The content comes back as NO_WRAP Base64
        // along with its size.
        JSONObject read = call("readFile", "{\"uri\":\"" + DocumentsApp.documentUri("stock.csv") + "\"}").getResult();
        assertEquals(CSV, new String(Base64.decode(read.getString("base64"), Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals(CSV.length(), read.getInt("size"));
        // A Uri under the app's own FileProvider is refused. A missing uri gets the same message
        // from both readFile and releaseDocument.
        assertEquals("无法读取该文件",
                call("readFile", "{\"uri\":\"content://com.mivinex.qucha.fileprovider/share/x.xlsx\"}").getErrorMessage());
        assertEquals("缺少 uri", call("readFile", "{}").getErrorMessage());
        assertEquals("缺少 uri", call("releaseDocument", "{}").getErrorMessage());
    }

    @Test
    public void createDocumentWritesThePickedDocument() throws Exception {
        // createDocument carries the content up front. The name becomes the picker's title, and
        // the bytes are written once a Uri comes back.
        PluginCall create = call("createDocument", "{\"name\":\"out.csv\",\"mime\":\"text/csv\",\"base64\":\"" + base64(CSV) + "\"}");
        Intent started = pick(Activity.RESULT_OK, DocumentsApp.documentUri("out.csv"));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.getAction());
        assertEquals("out.csv", started.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(CSV.length(), create.getResult().getLong("size"));
        assertEquals(CSV, fileText("out.csv"));
    }

    /**
     * Starts a chunked write session on a picked document and returns its docId, which the later
     * calls pass back.
     */
    private String begin(String name) throws Exception {
        PluginCall begin = call("beginDocument", "{\"name\":\"" + name + "\"}");
        pick(Activity.RESULT_OK, DocumentsApp.documentUri(name));
        return begin.getResult().getString("docId");
    }

    private PluginCall append(String docId, String base64) throws Exception {
        return call("appendDocument", "{\"docId\":\"" + docId + "\",\"base64\":\"" + base64 + "\"}");
    }

    @Test
    public void chunkedExportKeepsChunksInOrder() throws Exception {
        String docId = begin("big.csv");
        // Chunks are written in call order. Each append answers with the running total: 9 after
        // the first, 16 after both.
        append(docId, base64("name,qty\n"));
        assertEquals(CSV.length(), append(docId, base64("rice,2\n")).getResult().getLong("total"));
        // finish reports the total size, and the file then holds the chunks joined in order.
        JSONObject finished = call("finishDocument", "{\"docId\":\"" + docId + "\"}").getResult();
        assertEquals(CSV.length(), finished.getLong("size"));
        assertEquals(CSV, fileText("big.csv"));
        // A finished session is gone.
        assertEquals("写入会话不存在或已结束，请重新导出", append(docId, base64("x")).getErrorMessage());
    }

    @Test
    public void abortAndDestroyCloseOpenSinks() throws Exception {
        String aborted = begin("a.csv");
        append(aborted, base64("kept"));
        // abort resolves with an empty object and keeps what was already appended.
        assertEquals("{}", call("abortDocument", "{\"docId\":\"" + aborted + "\"}").getResult().toString());
        assertEquals("写入会话不存在或已结束，请重新导出", append(aborted, base64("x")).getErrorMessage());
        assertEquals("kept", fileText("a.csv"));

        String open = begin("b.csv");
        append(open, base64("flushed"));
        // Destroying the activity ends the open session, and the data appended before it is in the
        // file.
        controller.pause().stop().destroy();
        assertEquals("写入会话不存在或已结束，请重新导出", append(open, base64("x")).getErrorMessage());
        assertEquals("flushed", fileText("b.csv"));
    }

    @Test
    public void pickerAndSessionRejections() throws Exception {
        // A cancelled picker and an OK result without data both reject, with different messages.
        PluginCall cancelled = call("openDocument", "{}");
        pick(Activity.RESULT_CANCELED, null);
        assertEquals("已取消选择文件", cancelled.getErrorMessage());
        PluginCall noData = call("createDocument", "{\"base64\":\"" + base64("x") + "\"}");
        pick(Activity.RESULT_OK, null);
        assertEquals("已取消保存", noData.getErrorMessage());
        // createDocument without base64 still shows the picker, then rejects once a document is
        // picked.
        PluginCall noContent = call("createDocument", "{\"name\":\"empty.csv\"}");
        pick(Activity.RESULT_OK, DocumentsApp.documentUri("empty.csv"));
        assertEquals("未收到导出内容（文件未写入），请重试", noContent.getErrorMessage());

        // An unknown docId gets the same rejection as an ended session.
        assertEquals("写入会话不存在或已结束，请重新导出", append("no-such-id", base64("x")).getErrorMessage());
        String docId = begin("c.csv");
        // An empty chunk is rejected. Finishing a session that received no bytes is refused as
        // well, so an empty file is never reported as a success.
        assertEquals("分片内容为空，请重新导出", append(docId, "").getErrorMessage());
        assertEquals("导出文件为空（0 字节）已终止：请更换保存位置（如「下载」）后重试",
                call("finishDocument", "{\"docId\":\"" + docId + "\"}").getErrorMessage());
    }

    /**
     * Shares the CSV under the given name, which may contain a slash.
     */
    private JSONObject share(String name) throws Exception {
        return call("shareToWechat", "{\"name\":\"" + name + "\",\"mime\":\"text/csv\",\"base64\":\"" + base64(CSV) + "\"}")
                .getResult();
    }

    @Test
    public void shareToWechatHandsAFileProviderStream() throws Exception {
        // Registers a component that accepts ACTION_SEND for any type, and turns on activity
        // checks so that an intent nothing can handle fails to start.
        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(wechat);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(wechat, filter);
        shadowOf(activity.getApplication()).checkActivities(true);

        // The slash in the name becomes an underscore, and the file is served under the share path
        // of the app's FileProvider.
        assertTrue(share("stock/2024.csv").getBoolean("launched"));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.tencent.mm", sent.getPackage());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.mivinex.qucha.fileprovider/share/stock_2024.csv", stream.toString());
        // Reading the stream back through the content resolver gives exactly the bytes that were
        // sent.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(CSV.getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
    }

    @Test
    public void shareToWechatRejectsWithoutWechat() throws Exception {
        // With activity checks on and no matching app, sharing rejects without a result. A call
        // without base64 has its own message.
        shadowOf(activity.getApplication()).checkActivities(true);
        PluginCall missing = call("shareToWechat", "{\"base64\":\"" + base64(CSV) + "\"}");
        assertNull(missing.getResult());
        assertEquals("未检测到微信，请先安装微信后再分享", missing.getErrorMessage());
        assertEquals("分享内容为空", call("shareToWechat", "{\"name\":\"a.csv\"}").getErrorMessage());
    }
}
