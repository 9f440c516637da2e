/*
 * Calls QuChaNetClient's static helpers directly, with no Android runtime. It covers parsing raw
 * HTTP/1.x responses from a byte stream, reading status lines, building request bytes, splitting
 * URLs into port and base path, ordering addresses, and reading DNS-over-HTTPS JSON answers with
 * the client's own JSON parser. Each test feeds literal input and checks the exact output,
 * including the fallback values for malformed input.
 */
package com.mivinex.qucha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The HTTP, URL and DoH rules that QuchaNet's request and diag rest on. */
public class QuChaNetClientTest {
    /**
     * Gives the text as a stream of UTF-8 bytes, the form readResponse consumes.
     */
    private static InputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String response) throws Exception {
        return QuChaNetClient.readResponse(bytes(response)).body;
    }

    @Test
    public void readResponseBodies() throws Exception {
        // Content-Length 5 bounds the body, so the trailing bytes are left unread.
        assertEquals("hello", read("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello, and more"));
        // Chunked encoding wins over Content-Length. The chunk size 1a in hex is 26, the letters a
        // to z, and the ;name=value extension is skipped. A 1-byte chunk and the terminating 0
        // chunk follow.
        assertEquals("abcdefghijklmnopqrstuvwxyz!",
                read("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nContent-Length: 3\r\n\r\n"
                        + "1a;name=value\r\nabcdefghijklmnopqrstuvwxyz\r\n1\r\n!\r\n0\r\n\r\n"));
        // With neither a length nor chunking, the body runs to the end of the stream.
        assertEquals("until the end", read("HTTP/1.0 200 OK\r\nX-A: b\r\n\r\nuntil the end"));
        // A 204 response has no body, whatever its Content-Length says.
        QuChaNetClient.HttpResponse noContent = QuChaNetClient.readResponse(
                bytes("HTTP/1.1 204 No Content\r\nContent-Length: 4\r\n\r\nnope"));
        assertEquals(204, noContent.status);
        assertEquals("", noContent.body);
        // A non-numeric Content-Length gives an empty body rather than an error.
        assertEquals("", read("HTTP/1.1 200 OK\r\nContent-Length: x\r\n\r\nbody"));
    }

    @Test
    public void parseStatus() {
        assertEquals(404, QuChaNetClient.parseStatus("HTTP/1.1 404 Not Found"));
        // The status is 0 when the line has no numeric code.
        assertEquals(0, QuChaNetClient.parseStatus("garbage"));
        assertEquals(0, QuChaNetClient.parseStatus("HTTP/1.1 OK"));
    }

    private static String request(int port, Map<String, String> headers, String body) {
        return new String(QuChaNetClient.buildRequest("POST", "/v1", "api.test", port, headers, body),
                StandardCharsets.UTF_8);
    }

    @Test
    public void buildRequestHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        // Host, Content-Length and Connection from the caller are dropped whatever their case. The
        // client writes its own Host instead.
        headers.put("host", "evil.test");
        headers.put("Content-Length", "99");
        headers.put("CONNECTION", "keep-alive");
        headers.put("X-Trace", "t1");
        String withPort = request(8443, headers, null);
        // Port 8443 is not 443, so it is appended to Host.
        assertTrue(withPort.startsWith("POST /v1 HTTP/1.1\r\nHost: api.test:8443\r\n"));
        assertFalse(withPort.contains("evil") || withPort.contains("99") || withPort.contains("keep-alive"));
        assertTrue(withPort.contains("X-Trace: t1\r\n"));
        // With no body there is no Content-Type.
        assertFalse(withPort.contains("Content-Type"));
        assertTrue(withPort.endsWith("\r\n\r\n"));

        // é is two bytes in UTF-8, so Content-Length is 2, not one. application/json is the
        // default type when a body is present.
        String withBody = request(443, Map.of(), "é");
        assertTrue(withBody.contains("Host: api.test\r\n"));
        assertTrue(withBody.contains("Content-Type: application/json\r\nContent-Length: 2\r\n\r\né"));
        // A Content-Type from the caller replaces the default.
        String ownType = request(443, Map.of("Content-Type", "text/plain"), "x");
        assertTrue(ownType.contains("Content-Type: text/plain\r\n"));
        assertFalse(ownType.contains("application/json"));
    }

    @Test
    public void urlParts() {
        // A port that is missing or not numeric falls back to 443.
        assertEquals(8443, QuChaNetClient.portOf("https://h.test:8443/v1"));
        assertEquals(443, QuChaNetClient.portOf("https://h.test/v1"));
        assertEquals(443, QuChaNetClient.portOf("https://h.test:x/"));
        // basePathOf drops trailing slashes and is empty for a bare host. joinPath puts exactly
        // one slash between base and path and treats a null path as empty.
        assertEquals("/api/v2", QuChaNetClient.basePathOf("https://h.test/api/v2//"));
        assertEquals("", QuChaNetClient.basePathOf("https://h.test"));
        assertEquals("/api/health", QuChaNetClient.joinPath("/api", "health"));
        assertEquals("/api/health", QuChaNetClient.joinPath("/api", "/health"));
        assertEquals("/", QuChaNetClient.joinPath("", ""));
        assertEquals("/api/", QuChaNetClient.joinPath("/api", null));
    }

    @Test
    public void ipv4First() {
        // IPv4 literals move ahead of IPv6 ones, and each group keeps its input order.
        assertEquals(List.of("1.1.1.1", "2.2.2.2", "::1", "fe80::2"),
                QuChaNetClient.ipv4First(List.of("::1", "1.1.1.1", "fe80::2", "2.2.2.2")));
    }

    @Test
    public void dohAnswersAndJson() {
        String answer = "{\"Status\":0,\"Answer\":[{\"type\":5,\"data\":\"alias.test.\"},"
                + "{\"type\":1,\"data\":\"10.0.0.1\"},{\"type\":1,\"data\":\" 10.0.0.1 \"},"
                + "{\"type\":28,\"data\":\"::2\"},{\"data\":\"10.0.0.9\"}]}";
        assertEquals(List.of("10.0.0.1"), QuChaNetClient.dohAnswerIps(answer, 1));
        assertEquals(List.of("::2"), QuChaNetClient.dohAnswerIps(answer, 28));
        // A non-zero Status, or any text after the JSON, gives no addresses.
        assertTrue(QuChaNetClient.dohAnswerIps("{\"Status\":3}", 1).isEmpty());
        assertTrue(QuChaNetClient.dohAnswerIps(answer + " x", 1).isEmpty());

        assertNull(QuChaNetClient.parseJson("{} x"));
        assertEquals(Map.of("a", List.of(1.0, true, "\u00e9\n")),
                QuChaNetClient.parseJson(" {\"a\": [1, true, \"\\u00e9\\n\"]} "));
    }
}
