/*
 * Makes HTTPS requests to a named host by dialling its resolved IP addresses directly over plain
 * sockets, and diagnoses where a connection breaks. request and resolve ask the system resolver
 * first and fall back to DNS-over-HTTPS JSON queries; diagnose always runs both. IPs are then
 * tried one at a time, IPv4 before IPv6. Each attempt connects a TCP socket to the IP, layers TLS
 * over it with the host name as SNI and certificate identity, writes bytes from buildRequest and
 * parses the reply with readResponse. dohQuery reuses attempt against the provider and reads
 * answers through the small JSON parser at the end; all members are static and share no mutable
 * state.
 */
package com.mivinex.qucha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * QuCha 弱网直连引擎（纯原生、零第三方依赖）。
 * <p>
 * 处置策略「系统 DNS 优先，拿不到 IP 再走 DoH」——系统解析一旦拿到 IP 就直接连；只有系统
 * DNS 无可用结果时才启用 DoH。多 IP 时按 IPv4 优先逐个尝试，成功即返回。四层
 * TCP→TLS(SNI)→HTTP 探测，每层独立计时，定位"连不上"的断点。TLS 始终以主机名做 SNI 并
 * 校验证书，绝不用 IP 当 TLS 主机，也不关闭证书校验。
 */
public final class QuChaNetClient {

    /**
     * Upper bound for socket connect time. request clamps its per-IP connect budget into
     * 1500..3500 ms, so timeoutMs 10000 gives 3500 and timeoutMs 500 gives 1500.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT_MS = 3500;
    /**
     * How long systemLookup's caller waits for the resolver thread, regardless of the timeout the
     * caller passes.
     */
    private static final int SYSTEM_DNS_TIMEOUT_MS = 1500;
    /**
     * Body cap of 4 MiB, checked by readAll and readChunked after each append; the loop stops once
     * the running total passes it.
     */
    private static final int MAX_BODY_BYTES = 4 * 1024 * 1024;

    /** DoH 服务（连接 IP/提供方名、TLS 主机、路径），系统 DNS 无法使用时取 IP。 */
    static final String[][] DOH_PROVIDERS = {
            {"223.5.5.5", "223.5.5.5", "/resolve"},
            {"223.6.6.6", "223.6.6.6", "/resolve"},
            {"1.12.12.12", "1.12.12.12", "/dns-query"},
            {"doh.pub", "doh.pub", "/dns-query"},
    };

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private QuChaNetClient() {
    }

    /** 单轮请求结果。 */
    public static final class Round {
        /**
         * HTTP status from the status line; it stays 0 when no response was parsed or the status
         * line had no number. request counts any positive status as success, including 4xx and
         * 5xx.
         */
        public int status;
        public String text = "";
        /**
         * The IP literal this attempt dialled; TLS and Host still use the host name.
         */
        public String ip = "";
        /**
         * Set by request to "system" or to the DoH provider's first column; attempt leaves it
         * empty.
         */
        public String provider = "";
        /**
         * Failing layer: "dns", "tcp", "tls", "http", or empty when nothing was labelled.
         */
        public String layer = "";
        public String error = "";
        /**
         * Insertion-ordered diagnostics such as connectMs, tlsMs, httpMs and the DNS result lists,
         * so the returned map has a stable key order.
         */
        public final Map<String, Object> phases = new LinkedHashMap<>();
        public long durationMs;

        /**
         * The phases entry is this object's own map, not a copy, so later puts into phases also
         * show in the returned map.
         */
        public Map<String, Object> toMap() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("status", status);
            m.put("text", text);
            m.put("ip", ip);
            m.put("provider", provider);
            m.put("layer", layer);
            m.put("error", error);
            m.put("durationMs", durationMs);
            m.put("phases", phases);
            return m;
        }
    }

    // ===== 直连请求 =====

    /**
     * 弱网直连：系统 DNS → DoH 取 IP → 逐 IP 直连。主机名本身即 TLS SNI/Host，
     * 证书校验恒开。
     *
     * @param baseUrl      基址（取端口与起始路径，无端口用 443）。
     * @param host         域名。
     * @param path         请求路径（接 baseUrl 基址）。
     * @param method       HTTP 方法。
     * @param headers      请求头（可为 null）。
     * @param body         请求体（null=不带）。
     * @param timeoutMs    读超时预算，连接超时取其与上限的较小值。
     */
    public static Round request(String baseUrl, String host, String path, String method,
                                Map<String, String> headers, String body, int timeoutMs) {
        // The Round returned on failure is the last one assigned, so its ip, layer and error
        // describe the most recent IP or DNS step that failed.
        Round round = new Round();
        long t0 = System.currentTimeMillis();
        int port = portOf(baseUrl);
        String fullPath = joinPath(basePathOf(baseUrl), path);
        // Read timeout is passed separately as timeoutMs; only the connect timeout is clamped
        // here.
        int perRoundBudget = Math.max(1500, Math.min(timeoutMs, DEFAULT_CONNECT_TIMEOUT_MS));

        // L1 系统 DNS 优先
        List<String> systemIps = systemLookup(host, SYSTEM_DNS_TIMEOUT_MS);
        // Recorded on the first Round too, so when system DNS returns nothing the list still
        // reaches the caller.
        round.phases.put("systemDnsIps", systemIps);
        // IPs already dialled; DoH answers that repeat them are skipped instead of being retried.
        List<String> tried = new ArrayList<>();
        for (String ip : systemIps) {
            // attempt returns a new Round each time. After the loop, round describes only the last
            // IP tried, and its layer and error explain that last failure; the DNS phases go along.
            round = attempt(ip, host, port, fullPath, method, headers, body, timeoutMs, perRoundBudget);
            round.phases.put("systemDnsIps", systemIps);
            round.provider = "system";
            tried.add(ip);
            // Any parsed status ends the search, even an error status; only transport failures
            // move on to the next IP.
            if (round.status > 0) {
                round.durationMs = System.currentTimeMillis() - t0;
                return round;
            }
        }

        // L2 系统 DNS 拿不到/全败 → DoH
        for (String[] provider : DOH_PROVIDERS) {
            // The DoH query gets the caller's full timeoutMs, not the clamped per-round budget.
            Map<String, Object> doh = dohQuery(host, provider, timeoutMs);
            // Written into whichever Round is current, which is the initial one or the last failed
            // system-DNS attempt.
            round.phases.put("dohProvider", doh.get("provider"));
            round.phases.put("dohIps", doh.get("ips"));
            // A provider that returned no IPs marks the round as a DNS failure and the next
            // provider is asked.
            if (!Boolean.TRUE.equals(doh.get("ok"))) {
                round.layer = "dns";
                round.error = String.valueOf(doh.get("error"));
                continue;
            }
            @SuppressWarnings("unchecked")
            List<String> dohIps = (List<String>) doh.get("ips");
            for (String ip : dohIps) {
                // A system-DNS IP that already failed is not dialled again. If a provider returns
                // only such IPs, the loop below dials nothing and the break still stops the
                // search.
                if (tried.contains(ip)) continue;
                round = attempt(ip, host, port, fullPath, method, headers, body, timeoutMs, perRoundBudget);
                round.phases.put("systemDnsIps", systemIps);
                round.phases.put("dohProvider", doh.get("provider"));
                round.phases.put("dohIps", dohIps);
                round.provider = String.valueOf(doh.get("provider"));
                tried.add(ip);
                if (round.status > 0) {
                    round.durationMs = System.currentTimeMillis() - t0;
                    return round;
                }
            }
            break; // 该 provider DNS 已通但 IP 全断：不再尝试其它 provider
        }
        // Gives the failure path a non-empty layer and error; any failure that no earlier step
        // labelled is reported as a DNS failure.
        if (round.layer.isEmpty()) {
            round.layer = "dns";
            round.error = "dns-fail";
        }
        // Only the failure path carries triedIps; successful rounds return earlier without it.
        round.phases.put("triedIps", tried);
        round.durationMs = System.currentTimeMillis() - t0;
        return round;
    }

    /** 逐 IP 直连：以域名做 TLS SNI/Host 并校验证书，校验恒开、绝不关闭。 */
    static Round attempt(String ip, String host, int port, String startPath, String method,
                         Map<String, String> headers, String body, int totalBudget, int perRoundBudget) {
        // The plain socket is created first so the clamped connect timeout applies and finally can
        // close it even when TLS wrapping fails.
        Round result = new Round();
        result.ip = ip;
        Socket socket = new Socket();
        // Tells the catch blocks whether TCP connected, which decides the layer a failure is
        // charged to.
        boolean tcpOk = false;
        try {
            long t0 = System.currentTimeMillis();
            // The address is an IP literal, so InetAddress.getByName parses it without a DNS
            // lookup.
            socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), perRoundBudget);
            tcpOk = true;
            // Applies to each blocking read, not to the whole exchange, with a 1500 ms floor; a
            // slow server that keeps sending can exceed totalBudget overall.
            socket.setSoTimeout(Math.max(1500, totalBudget));
            result.phases.put("connectMs", System.currentTimeMillis() - t0);

            // TLS 握手：按域名校验证书，绝不接受任意证书
            t0 = System.currentTimeMillis();
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // TLS is layered over the connected socket; the host argument becomes the SNI name,
            // and autoClose true lets closing the TLS socket close the underlying one.
            SSLSocket tls = (SSLSocket) factory.createSocket(socket, host, port, true);
            SSLParameters params = tls.getSSLParameters();
            // Endpoint identification "HTTPS" makes the handshake check that the certificate
            // matches the host name rather than the dialled IP.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(params);
            tls.startHandshake();
            result.phases.put("tlsMs", System.currentTimeMillis() - t0);

            t0 = System.currentTimeMillis();
            InputStream in = tls.getInputStream();
            OutputStream out = tls.getOutputStream();
            // The request asks the server to close the connection, which lets readResponse end a
            // body at EOF.
            out.write(buildRequest(method, startPath, host, port, headers, body));
            out.flush();
            HttpResponse http = readResponse(in);
            result.phases.put("httpMs", System.currentTimeMillis() - t0);
            result.status = http.status;
            result.text = http.body;
            // On success the TLS socket is closed here; the finally block closes the raw socket on
            // every path.
            try { tls.close(); } catch (Throwable ignore) { /* 关闭失败不影响结果 */ }
        } catch (SSLException e) {
            result.layer = "tls";
            result.error = "tls-fail";
            result.phases.put("tlsError", String.valueOf(e.getMessage()));
        } catch (IOException e) {
            result.layer = tcpOk ? "http" : "tcp";
            result.error = tcpOk ? "transport-error" : "tcp-fail";
            result.phases.put("ioError", String.valueOf(e.getMessage()));
        } catch (Throwable t) {
            result.layer = tcpOk ? "tls" : "tcp";
            result.error = tcpOk ? "tls-fail" : "tcp-fail";
        } finally {
            try { socket.close(); } catch (Throwable ignore) { /* 关闭失败不影响结果 */ }
        }
        return result;
    }

    /**
     * Builds the raw HTTP/1.1 request bytes: request line, Host, fixed Accept-Encoding and
     * Connection headers, caller headers, then the optional body. Identity encoding means
     * readResponse never has to decompress, and Connection: close lets it read an unframed body to
     * EOF.
     */
    static byte[] buildRequest(String method, String startPath, String host, int port,
                               Map<String, String> headers, String body) {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(startPath).append(" HTTP/1.1\r\n");
        // The port is appended only when it is not 443, e.g. port 8443 gives "Host: h:8443".
        sb.append("Host: ").append(host).append(port == 443 ? "" : ":" + port).append("\r\n");
        sb.append("Accept-Encoding: identity\r\n");
        sb.append("Connection: close\r\n");
        boolean hasContentType = false;
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                String k = e.getKey();
                // Entries with a null key or null value are dropped rather than written as "null".
                if (k == null || e.getValue() == null) continue;
                String lk = k.toLowerCase(Locale.US);
                // These names are set here or below, so caller copies are skipped
                // case-insensitively to keep each header single.
                if ("host".equals(lk) || "content-length".equals(lk) || "accept-encoding".equals(lk)
                        || "connection".equals(lk)) {
                    continue;
                }
                // Any caller Content-Type suppresses the JSON default added below.
                if ("content-type".equals(lk)) {
                    hasContentType = true;
                }
                sb.append(k).append(": ").append(e.getValue()).append("\r\n");
            }
        }
        // Content-Length counts UTF-8 bytes, not characters: a body of "héllo" gives 6.
        byte[] bodyBytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        if (bodyBytes != null) {
            if (!hasContentType) {
                sb.append("Content-Type: application/json\r\n");
            }
            sb.append("Content-Length: ").append(bodyBytes.length).append("\r\n");
        }
        // The empty line ends the header block; without it the server would keep waiting for
        // headers.
        sb.append("\r\n");
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            buffer.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            if (bodyBytes != null) buffer.write(bodyBytes);
        } catch (IOException e) {
            // 内存写入不会失败
        }
        return buffer.toByteArray();
    }

    // ===== 四层诊断 =====

    /**
     * 定位连不上的断点：DNS → TCP → TLS → HTTP。TLS 主机恒为传入的域名（绝不用 IP 当 TLS 主机），
     * 证书校验不关闭。
     *
     * @param baseUrl   基址，端口与起始路径取自该 URL。
     * @param host      域名。
     * @param healthPath 探针路径（接 baseUrl 基址）。
     */
    public static Map<String, Object> diagnose(String baseUrl, String host, String healthPath, int timeout) {
        // Unlike request, this always queries DoH as well and probes every merged IP until one
        // passes HTTP, so results show both resolvers even when one works.
        Map<String, Object> layers = new LinkedHashMap<>();
        long startedAt = System.currentTimeMillis();

        // L1 DNS：先系统，再 DoH
        long t0 = System.currentTimeMillis();
        // The system lookup uses the fixed 1500 ms limit; the timeout argument only affects DoH
        // and the probes.
        List<String> sysIps = systemLookup(host, SYSTEM_DNS_TIMEOUT_MS);
        Map<String, Object> dns = new LinkedHashMap<>();
        // ok here only means the resolver returned at least one address.
        dns.put("ok", !sysIps.isEmpty());
        dns.put("ips", sysIps);
        dns.put("ms", System.currentTimeMillis() - t0);
        layers.put("systemDns", dns);

        t0 = System.currentTimeMillis();
        Map<String, Object> doh = null;
        List<String> allIps = new ArrayList<>(sysIps);
        // Keeps the first provider that answers; when none does, doh ends up holding the last
        // provider's failure map.
        for (String[] provider : DOH_PROVIDERS) {
            Map<String, Object> r = dohQuery(host, provider, timeout);
            if (Boolean.TRUE.equals(r.get("ok"))) {
                doh = r;
                break;
            }
            doh = r;
        }
        // doh stays null only if the provider table is empty.
        if (doh == null) {
            doh = new LinkedHashMap<>();
            doh.put("ok", Boolean.FALSE);
            doh.put("error", "doh-unavailable");
        }
        // dohQuery returns a mutable map, so the timing is added to it in place.
        doh.put("ms", System.currentTimeMillis() - t0);
        layers.put("dohDns", doh);

        // Merges without duplicates, system IPs first; ipv4First's sort is stable, so each
        // resolver's order is kept within each address family.
        Object dohIps = doh.get("ips");
        if (dohIps instanceof List) {
            for (Object o : (List<?>) dohIps) {
                String ip = String.valueOf(o);
                if (!allIps.contains(ip)) allIps.add(ip);
            }
        }
        List<String> ordered = ipv4First(allIps);

        // L2-L4 逐 IP 做 TCP→TLS(SNI)→HTTP 探测，HTTP 通即停
        Map<String, Object> tcp = new LinkedHashMap<>();
        Map<String, Object> tls = new LinkedHashMap<>();
        Map<String, Object> http = new LinkedHashMap<>();
        int port = portOf(baseUrl);
        String fullPath = joinPath(basePathOf(baseUrl), healthPath);
        String lastIp = "";
        boolean tcpOk = false;
        boolean tlsOk = false;
        boolean httpOk = false;
        // The ok flags are sticky across IPs while ip, ms and error are overwritten, so entries
        // mix the best layer reached with the last IP probed. E.g. IP1 passes TCP and fails TLS,
        // then IP2 fails TCP: tcp.ok stays true, tcp.error is "" and tcp.ms is null.
        for (String ip : ordered) {
            lastIp = ip;
            Map<String, Object> r = tcpTlsHttpProbe(ip, host, port, fullPath, timeout);
            @SuppressWarnings("unchecked")
            List<String> okLayers = (List<String>) r.get("order");
            if (okLayers.contains("tcp")) tcpOk = true;
            if (okLayers.contains("tls")) tlsOk = true;
            if (okLayers.contains("http")) httpOk = true;
            tcp.put("ok", tcpOk);
            tcp.put("ip", ip);
            tcp.put("ms", r.get("tcpMs"));
            tcp.put("error", tcpOk ? "" : String.valueOf(r.get("error")));
            tls.put("ok", tlsOk);
            tls.put("ip", ip);
            tls.put("ms", r.get("tlsMs"));
            tls.put("error", tlsOk ? "" : String.valueOf(r.get("error")));
            http.put("ok", httpOk);
            http.put("ip", ip);
            http.put("ms", r.get("httpMs"));
            http.put("status", r.get("status"));
            http.put("error", httpOk ? "" : String.valueOf(r.get("error")));
            // Probing stops at the first IP whose HTTP probe succeeded.
            if (httpOk) break;
        }
        // With no addresses the loop never ran, so all three layers are filled with "no-ip".
        if (ordered.isEmpty()) {
            tcp.put("ok", Boolean.FALSE);
            tcp.put("error", "no-ip");
            tcp.put("ip", "");
            tls.put("ok", Boolean.FALSE);
            tls.put("error", "no-ip");
            tls.put("ip", "");
            http.put("ok", Boolean.FALSE);
            http.put("error", "no-ip");
            http.put("ip", "");
        }
        layers.put("tcp", tcp);
        layers.put("tls", tls);
        layers.put("http", http);

        String layer;
        String code;
        // Picks the first layer that failed, in DNS, TCP, TLS, HTTP order; DNS counts as failed
        // only when both the system resolver and DoH came back empty.
        if (!Boolean.TRUE.equals(dns.get("ok")) && !Boolean.TRUE.equals(doh.get("ok"))) {
            layer = "dns";
            code = "dns-fail";
        } else if (!tcpOk) {
            layer = "tcp";
            code = "tcp-fail";
        } else if (!tlsOk) {
            layer = "tls";
            code = "tls-fail";
        } else if (!httpOk) {
            layer = "http";
            code = "transport-error";
        } else {
            layer = "";
            code = "";
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ok", layer.isEmpty());
        result.put("host", host);
        // The last IP probed, which is the one that passed HTTP when ok is true.
        result.put("ip", lastIp);
        result.put("layer", layer);
        result.put("error", code);
        result.put("ms", System.currentTimeMillis() - startedAt);
        // Names the resolver that worked, preferring the system one, otherwise the DoH provider
        // label, otherwise "none".
        result.put("dns", Boolean.TRUE.equals(dns.get("ok")) ? "system"
                : (Boolean.TRUE.equals(doh.get("ok")) ? String.valueOf(doh.get("provider")) : "none"));
        result.put("layers", layers);
        return result;
    }

    /** 单 IP 的 TCP→TLS(SNI)→HTTP 探测：TLS 主机恒为域名（绝不用 IP 当 TLS 主机）。 */
    static Map<String, Object> tcpTlsHttpProbe(String ip, String host, int port, String fullPath, int timeout) {
        // Returns a map whose "order" list names the layers passed in sequence, plus timings for
        // those layers, the HTTP status and an "error" string prefixed with the failing stage.
        Map<String, Object> r = new LinkedHashMap<>();
        // Added to the map before any network step, so callers always find an "order" list even if
        // the probe fails at once.
        List<String> order = new ArrayList<>();
        r.put("order", order);
        r.put("error", "");
        Socket socket = new Socket();
        try {
            long t0 = System.currentTimeMillis();
            // The connect timeout is min(timeout, 3500) with no lower floor here, so timeout 800
            // gives an 800 ms connect limit.
            socket.connect(new InetSocketAddress(InetAddress.getByName(ip), port), Math.min(timeout, DEFAULT_CONNECT_TIMEOUT_MS));
            socket.setSoTimeout(Math.max(1500, timeout));
            r.put("tcpMs", System.currentTimeMillis() - t0);
            order.add("tcp");

            // TLS 握手：以域名做 SNI 并校验证书
            t0 = System.currentTimeMillis();
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            SSLSocket tls = (SSLSocket) factory.createSocket(socket, host, port, true);
            SSLParameters params = tls.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(params);
            tls.startHandshake();
            r.put("tlsMs", System.currentTimeMillis() - t0);
            order.add("tls");

            // HTTP：HEAD 请求探测可达性
            t0 = System.currentTimeMillis();
            OutputStream out = tls.getOutputStream();
            // Any parsed response counts as HTTP passing, whatever its status; the status is only
            // recorded.
            out.write(buildRequest("HEAD", fullPath, host, port,
                    headersOf(new String[][]{{"apikey", ""}}), null));
            out.flush();
            HttpResponse http = readResponse(tls.getInputStream());
            r.put("httpMs", System.currentTimeMillis() - t0);
            r.put("status", http.status);
            order.add("http");
            try { tls.close(); } catch (Throwable ignore) { /* 关闭失败不影响结果 */ }
        } catch (SSLException e) {
            r.put("error", "tls-fail:" + e.getMessage());
        } catch (IOException e) {
            // An IOException after TCP, including one during TLS setup that is not an
            // SSLException, is reported as "http-fail".
            r.put("error", order.contains("tcp") ? "http-fail:" + e.getMessage() : "tcp-fail:" + e.getMessage());
        } catch (Throwable t) {
            r.put("error", "probe-fail:" + t.getMessage());
        } finally {
            try { socket.close(); } catch (Throwable ignore) { /* 关闭失败不影响结果 */ }
        }
        return r;
    }

    // ===== DoH / 系统 DNS 解析 =====

    /** 通过 DoH JSON 查询（A 优先，AAAA 兜底）取 IP。 */
    static Map<String, Object> dohQuery(String host, String[] provider, int timeout) {
        // Asks one DoH provider over HTTPS by reusing attempt: column 0 is the address to dial and
        // column 1 the TLS host on port 443. The A query goes first; AAAA is asked only if A
        // yields no addresses. Returns ok, the IP list, the provider label and an error string.
        Map<String, Object> out = new LinkedHashMap<>();
        // The label reported back is the provider's dial target, its first column.
        out.put("provider", provider[0]);
        List<String> ips = new ArrayList<>();
        String lastError = "";
        String[] types = {"A", "AAAA"};
        for (String type : types) {
            // The host name is form-encoded into the query, e.g. "/resolve?name=a.b&type=A".
            String path = provider[2] + "?name=" + urlEncode(host) + "&type=" + type;
            // Read budget of at least 1200 ms, but attempt raises the read timeout to 1500 ms and
            // the connect budget is clamped to 1500..3500. E.g. timeout 1000 gives read 1500 and
            // connect 1500.
            int budget = Math.max(1200, timeout);
            Round r = attempt(provider[0], provider[1], 443, path, "GET",
                    headersOf(new String[][]{{"Accept", "application/dns-json"}}), null,
                    budget, Math.max(1500, Math.min(budget, DEFAULT_CONNECT_TIMEOUT_MS)));
            // Only transport failures are skipped here; a non-2xx reply still has its body parsed
            // and normally yields no answers.
            if (r.status <= 0) {
                lastError = r.error.isEmpty() ? "doh-transport" : r.error;
                continue;
            }
            // 1 and 28 are the standard DNS record type codes for A and AAAA.
            List<String> found = dohAnswerIps(r.text, "A".equals(type) ? 1 : 28);
            for (String ip : found) {
                if (!ips.contains(ip)) ips.add(ip);
            }
            // After A finds addresses AAAA is not asked; if A finds none, AAAA results are
            // collected instead.
            if (!ips.isEmpty() && "A".equals(type)) break;
        }
        out.put("ok", !ips.isEmpty());
        out.put("ips", ips);
        // On an empty result the last transport error wins; "doh-empty" means every query answered
        // but contained no matching records.
        out.put("error", ips.isEmpty() ? (lastError.isEmpty() ? "doh-empty" : lastError) : "");
        return out;
    }

    /** 从 DoH JSON 应答提取指定记录类型的 data。 */
    @SuppressWarnings("unchecked")
    public static List<String> dohAnswerIps(String text, int type) {
        // Expects a JSON object with an "Answer" array of records holding numeric "type" and
        // string "data"; records of other types, such as CNAME (5), are skipped.
        List<String> out = new ArrayList<>();
        Object data = parseJson(text);
        // Unparsable text or a top-level non-object yields an empty list rather than an exception.
        if (!(data instanceof Map)) return out;
        Object answer = ((Map<String, Object>) data).get("Answer");
        if (!(answer instanceof List)) return out;
        for (Object item : (List<?>) answer) {
            if (!(item instanceof Map)) continue;
            Map<String, Object> record = (Map<String, Object>) item;
            Object recType = record.get("type");
            Object recData = record.get("data");
            // parseJson returns every number as Double, so the type is compared through intValue;
            // a missing or non-numeric type becomes -1 and never matches.
            int t = (recType instanceof Number) ? ((Number) recType).intValue() : -1;
            if (t == type && recData instanceof String) {
                String value = ((String) recData).trim();
                if (!value.isEmpty() && !out.contains(value)) out.add(value);
            }
        }
        return out;
    }

    /** 系统 DNS 解析，守护线程硬限时。 */
    public static List<String> systemLookup(String host, int timeoutMs) {
        // Synchronized because the lookup thread writes it while the caller may copy it once the
        // wait has timed out.
        final List<String> out = Collections.synchronizedList(new ArrayList<String>());
        // InetAddress.getAllByName has no timeout parameter, so the lookup runs in its own thread
        // and the caller bounds the wait with join.
        Thread dnsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress[] all = InetAddress.getAllByName(host);
                    for (InetAddress addr : all) {
                        String ip = addr.getHostAddress();
                        if (ip != null && !ip.isEmpty() && !out.contains(ip)) {
                            out.add(ip);
                        }
                    }
                } catch (Throwable ignore) {
                    // 解析失败返回空列表
                }
            }
        }, "qucha-sysdns");
        // Daemon, so a lookup stuck past the limit does not keep the JVM alive.
        dnsThread.setDaemon(true);
        dnsThread.start();
        try {
            // Waits at least 200 ms. On timeout the thread keeps running; addresses it added so
            // far are returned and later ones are discarded with the list.
            dnsThread.join(Math.max(200, timeoutMs));
        } catch (InterruptedException e) {
            // 限时到
        }
        // Copies the list, so the result is independent of the still-running thread, then puts
        // IPv4 first.
        return ipv4First(new ArrayList<>(out));
    }

    // ===== 一体解析 =====

    /** 一次解析结果：系统 DNS 与 DoH 的 IP，附解析耗时。 */
    public static final class Resolved {
        /**
         * Result of resolve: system addresses, DoH addresses only when system DNS was empty, and
         * the time spent on each step.
         */
        public String host = "";
        public final List<String> systemIps = new ArrayList<>();
        public final List<String> dohIps = new ArrayList<>();
        public String dohProvider = "";
        public String dohError = "";
        /**
         * dohMs stays 0 when system DNS answered, because DoH is then never asked.
         */
        public long systemMs;
        public long dohMs;

        /** 系统 DNS + DoH IP 合并去重，IPv4 优先。 */
        public List<String> allIps() {
            // System addresses come first, then new DoH addresses, before IPv4 is moved ahead.
            List<String> all = new ArrayList<>(systemIps);
            for (String ip : dohIps) {
                if (!all.contains(ip)) all.add(ip);
            }
            return ipv4First(all);
        }

        public boolean anyIp() {
            return !systemIps.isEmpty() || !dohIps.isEmpty();
        }
    }

    /** 先系统 DNS，无解析再 DoH。 */
    public static Resolved resolve(String host, int timeout) {
        // Like request but without connecting: DoH runs only when the system resolver returned
        // nothing, and stops at the first provider with addresses.
        Resolved res = new Resolved();
        res.host = host;
        long t0 = System.currentTimeMillis();
        List<String> sysIps = systemLookup(host, SYSTEM_DNS_TIMEOUT_MS);
        res.systemIps.addAll(sysIps);
        res.systemMs = System.currentTimeMillis() - t0;
        if (!sysIps.isEmpty()) return res;
        t0 = System.currentTimeMillis();
        for (String[] provider : DOH_PROVIDERS) {
            Map<String, Object> r = dohQuery(host, provider, timeout);
            if (Boolean.TRUE.equals(r.get("ok"))) {
                @SuppressWarnings("unchecked")
                List<String> ips = (List<String>) r.get("ips");
                res.dohIps.addAll(ips);
                res.dohProvider = String.valueOf(r.get("provider"));
                break;
            }
            // Set only by failing providers, so it holds the error of the last one that failed.
            res.dohError = String.valueOf(r.get("error"));
        }
        res.dohMs = System.currentTimeMillis() - t0;
        return res;
    }

    // ===== URL / 路径 / 头工具 =====

    /** 从 URL 提取端口，无则 443。 */
    static int portOf(String baseUrl) {
        try {
            String url = String.valueOf(baseUrl);
            int scheme = url.indexOf("://");
            String rest = scheme >= 0 ? url.substring(scheme + 3) : url;
            int slash = rest.indexOf('/');
            String authority = slash >= 0 ? rest.substring(0, slash) : rest;
            int colon = authority.lastIndexOf(':');
            // colon > 0 requires something before the colon, so an authority such as ":80" is not
            // treated as having a port.
            if (colon > 0) {
                return Integer.parseInt(authority.substring(colon + 1));
            }
            return 443;
        } catch (Exception e) {
            return 443;
        }
    }

    /** 提取基址路径（去尾斜杠，无则空串）。 */
    static String basePathOf(String baseUrl) {
        try {
            String url = String.valueOf(baseUrl);
            int scheme = url.indexOf("://");
            String rest = scheme >= 0 ? url.substring(scheme + 3) : url;
            int slash = rest.indexOf('/');
            if (slash < 0) return "";
            String path = rest.substring(slash);
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            return path;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Joins a base path and a request path with exactly the slash between them: ("/v1", "status")
     * gives "/v1/status", and ("", null) gives "/".
     */
    static String joinPath(String basePath, String reqPath) {
        String b = basePath == null ? "" : basePath;
        String r = reqPath == null ? "/" : reqPath;
        if (r.isEmpty()) r = "/";
        String joined = b + (r.startsWith("/") ? r : "/" + r);
        return joined.isEmpty() ? "/" : joined;
    }

    /**
     * Form encoding, so a space becomes "+"; if encoding throws, the value is used unchanged.
     */
    static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** IPv4 优先（v6 作末位回退）。 */
    static List<String> ipv4First(List<String> ips) {
        List<String> copy = new ArrayList<>(ips);
        Collections.sort(copy, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return rank(a) - rank(b);
            }

            // Anything without a colon ranks as IPv4; null ranks with IPv6.
            private int rank(String ip) {
                return (ip != null && ip.indexOf(':') < 0) ? 0 : 1;
            }
        });
        return copy;
    }

    /** 由键值对数组构建请求头（长度不为 2 或键为 null 的项跳过）。 */
    public static Map<String, String> headersOf(String[][] pairs) {
        // A later pair with the same key replaces the earlier one; null values are kept here and
        // dropped later by buildRequest.
        Map<String, String> m = new LinkedHashMap<>();
        if (pairs != null) {
            for (String[] pair : pairs) {
                if (pair.length == 2 && pair[0] != null) {
                    m.put(pair[0], pair[1]);
                }
            }
        }
        return m;
    }

    // ===== 原生 HTTP 响应读取 =====

    static final class HttpResponse {
        /**
         * Minimal parsed reply; status 0 means the status line had no parsable code.
         */
        int status;
        String body = "";
    }

    /** 读取 HTTP/1.1 响应：状态行 + 头 + (chunked | Content-Length | 读到 EOF) 正文。 */
    static HttpResponse readResponse(InputStream in) throws IOException {
        // Reads byte by byte up to the blank line ending the headers, so no body bytes are
        // consumed early, then picks the body framing: none for 204/304, chunked, Content-Length,
        // or read to EOF.
        HttpResponse response = new HttpResponse();
        // 读到 \r\n\r\n 为止
        ByteArrayOutputStream headBuf = new ByteArrayOutputStream();
        // match counts how much of the "\r\n\r\n" terminator has been seen so far; reaching the
        // fourth byte ends the scan.
        int match = 0;
        int b;
        while ((b = in.read()) != -1) {
            headBuf.write(b);
            if (match == 0 && b == '\r') {
                match = 1;
            } else if (match == 1 && b == '\n') {
                match = 2;
            } else if (match == 2 && b == '\r') {
                match = 3;
            } else if (match == 3 && b == '\n') {
                break;
            } else {
                // A stray '\r' restarts the count at 1, so "\r\r\n\r\n" still ends the headers. If
                // the stream ends first, whatever was read is parsed as the header block.
                match = (b == '\r') ? 1 : 0;
            }
            // Caps the header block at 256 KiB so an endless header stream fails instead of
            // growing memory without bound.
            if (headBuf.size() > 256 * 1024) {
                throw new IOException("header-too-large");
            }
        }
        // ISO-8859-1 maps each byte to exactly one char, so header bytes are never rejected as
        // invalid text.
        String headerBlock = new String(headBuf.toByteArray(), StandardCharsets.ISO_8859_1);
        String[] lines = headerBlock.split("\r\n");
        // Splitting an empty block yields [""], so EOF before any byte is reported as
        // "empty-response".
        if (lines.length == 0 || lines[0].isEmpty()) {
            throw new IOException("empty-response");
        }
        response.status = parseStatus(lines[0]);
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                // Header names are lowercased, making the lookups below case-insensitive; a
                // repeated header keeps its last value.
                String key = lines[i].substring(0, colon).trim().toLowerCase(Locale.US);
                headers.put(key, lines[i].substring(colon + 1).trim());
            }
        }
        byte[] body;
        // 204 and 304 replies carry no body, so nothing is read even if a length header is
        // present.
        if (response.status == 204 || response.status == 304) {
            body = new byte[0];
        } else {
            String te = headers.get("transfer-encoding");
            String cl = headers.get("content-length");
            // Chunked encoding takes priority over Content-Length when both are present.
            if (te != null && te.toLowerCase(Locale.US).contains("chunked")) {
                body = readChunked(in);
            } else if (cl != null) {
                // An unparsable Content-Length becomes 0, which gives an empty body.
                body = readN(in, parseInt(cl, 0));
            } else {
                // With no framing the body runs to EOF, which the Connection: close request header
                // makes the server send.
                body = readAll(in);
            }
        }
        // The body is always decoded as UTF-8, whatever charset the headers declare.
        response.body = new String(body, StandardCharsets.UTF_8);
        return response;
    }

    /**
     * "HTTP/1.1 200 OK" splits into three parts and yields 200; a line without a numeric second
     * field yields 0.
     */
    static int parseStatus(String statusLine) {
        try {
            String[] parts = statusLine.split(" ");
            if (parts.length >= 2) {
                return Integer.parseInt(parts[1].trim());
            }
        } catch (Exception ignore) {
            // 状态行畸形
        }
        return 0;
    }

    /**
     * String.valueOf turns null into "null", which fails to parse and returns the fallback.
     */
    static int parseInt(String value, int fallback) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Reads until EOF or until the running total passes MAX_BODY_BYTES, keeping at most one 8 KiB
     * read beyond the cap.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        int read;
        int total = 0;
        while ((read = in.read(tmp)) != -1) {
            buffer.write(tmp, 0, read);
            total += read;
            if (total > MAX_BODY_BYTES) break;
        }
        return buffer.toByteArray();
    }

    /**
     * Returns fewer than n bytes if the stream ends early; n of zero or less returns an empty
     * array. The initial buffer size is held between 16 and 65536.
     */
    static byte[] readN(InputStream in, int n) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(16, Math.min(n, 65536)));
        byte[] tmp = new byte[8192];
        int remaining = n;
        while (remaining > 0) {
            int read = in.read(tmp, 0, Math.min(tmp.length, remaining));
            if (read == -1) break;
            buffer.write(tmp, 0, read);
            remaining -= read;
        }
        return buffer.toByteArray();
    }

    /**
     * Each chunk is a hex size line, optionally followed by ";extensions", then that many bytes
     * and a CRLF. E.g. "1a;x=y" reads 26 bytes. A blank or unparsable size line ends the body
     * quietly.
     */
    static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        while (true) {
            String sizeLine = readLine(in);
            if (sizeLine == null || sizeLine.isEmpty()) break;
            int semi = sizeLine.indexOf(';');
            String hex = (semi >= 0 ? sizeLine.substring(0, semi) : sizeLine).trim();
            int size;
            try {
                size = Integer.parseInt(hex, 16);
            } catch (Exception e) {
                break;
            }
            // A zero-size chunk ends the body; only one line after it is consumed, so the reader
            // stops right after the terminator.
            if (size <= 0) {
                readLine(in); // 吃掉终止 chunk 的尾随 CRLF
                break;
            }
            byte[] chunk = readN(in, size);
            buffer.write(chunk, 0, chunk.length);
            // Consumes the CRLF after the chunk data so the next iteration starts at a size line.
            readLine(in); // chunk 后的 CRLF
            if (buffer.size() > MAX_BODY_BYTES) break;
        }
        return buffer.toByteArray();
    }

    /**
     * Drops every '\r' and stops at '\n', EOF or 8192 bytes; it returns "" at EOF, never null.
     */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') break;
            if (b == '\r') continue;
            line.write(b);
            // The cap stops a line with no newline from growing without bound; the rest of such a
            // line is left in the stream.
            if (line.size() > 8192) break;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // ===== 极小 JSON 解析 =====

    /** 宽松 JSON 解析（须整段消费完，否则 null）；失败不抛。 */
    public static Object parseJson(String text) {
        // Returns Map, List, String, Double, Boolean or null; null is also what malformed input
        // and the literal null give, so callers check the type of the result rather than null
        // alone.
        if (text == null) return null;
        try {
            Parser parser = new Parser(text);
            parser.skipWs();
            Object value = parser.value();
            parser.skipWs();
            // Trailing content means the text was not one JSON value: "{} x" stops at the "x" and
            // yields null.
            if (parser.pos() != text.length()) return null;
            return value;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Single cursor i over the text; each method starts at i and leaves it just past what it
     * consumed, and parseJson's end check decides whether everything was used.
     */
    private static final class Parser {
        private final String text;
        private int i;

        Parser(String text) { this.text = text; }

        int pos() { return i; }

        void skipWs() {
            while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
        }

        /**
         * Chooses by the first character; anything that is not an object, array, string or literal
         * is handed to number.
         */
        Object value() {
            skipWs();
            if (i >= text.length()) return null;
            char c = text.charAt(i);
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            // Literals match by prefix only, so "trueX" consumes "true" and the leftover "X" is
            // caught by parseJson's end check.
            if (text.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (text.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (text.startsWith("null", i)) { i += 4; return null; }
            return number();
        }

        /**
         * Lenient: a missing ':' is tolerated and a repeated key keeps its last value. After each
         * value a ',' continues and a '}' closes; anything else stops, leaving the cursor for
         * parseJson to reject.
         */
        Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            i++;
            skipWs();
            if (i < text.length() && text.charAt(i) == '}') { i++; return map; }
            while (i < text.length()) {
                skipWs();
                String key = string();
                skipWs();
                if (i < text.length() && text.charAt(i) == ':') i++;
                Object v = value();
                map.put(key, v);
                skipWs();
                if (i < text.length() && text.charAt(i) == ',') { i++; continue; }
                if (i < text.length() && text.charAt(i) == '}') { i++; break; }
                // On an unexpected character the partial map is returned without consuming it, so
                // the caller's end check fails.
                break;
            }
            return map;
        }

        /**
         * Same lenient loop as object: ',' continues, ']' closes, anything else stops and is
         * caught by the end check.
         */
        List<Object> array() {
            List<Object> list = new ArrayList<>();
            i++;
            skipWs();
            if (i < text.length() && text.charAt(i) == ']') { i++; return list; }
            while (i < text.length()) {
                list.add(value());
                skipWs();
                if (i < text.length() && text.charAt(i) == ',') { i++; continue; }
                if (i < text.length() && text.charAt(i) == ']') { i++; break; }
                break;
            }
            return list;
        }

        /**
         * Returns "" without moving the cursor when not at a quote; an unterminated string runs to
         * the end of the text.
         */
        String string() {
            if (i >= text.length() || text.charAt(i) != '"') return "";
            i++;
            StringBuilder sb = new StringBuilder();
            while (i < text.length()) {
                char c = text.charAt(i++);
                if (c == '"') break;
                if (c == '\\' && i < text.length()) {
                    char e = text.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        // Four hex digits become one char, so a surrogate pair arrives as two
                        // chars; unparsable digits are skipped, but the cursor still advances
                        // four.
                        case 'u':
                            if (i + 4 <= text.length()) {
                                try {
                                    sb.append((char) Integer.parseInt(text.substring(i, i + 4), 16));
                                } catch (Exception ignore) { /* 畸形 unicode 跳过 */ }
                                i += 4;
                            }
                            break;
                        // Other escapes keep the escaped character itself, which covers \", \\ and
                        // \/.
                        default: sb.append(e); break;
                    }
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        }

        /**
         * Every number is a Double, so {"type":1} yields 1.0. When no number characters are
         * present the substring is empty, Double.valueOf throws, and 0.0 is returned without
         * moving the cursor, e.g. "x" leaves the cursor at 0.
         */
        Double number() {
            int start = i;
            while (i < text.length() && "+-0123456789.eE".indexOf(text.charAt(i)) >= 0) i++;
            try {
                return Double.valueOf(text.substring(start, i));
            } catch (Exception e) {
                return 0.0;
            }
        }
    }
}
