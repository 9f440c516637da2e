// Stand-in for the servers that can't be had here: the cloud server and the DoH resolvers. One
// HTTPS server on 127.0.0.1:443 answers DoH JSON (/resolve, /dns-query) from its own name table
// and any other path from the request itself (method, path, headers, body).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoopbackHttpsServer {
    public static final int PORT = 443;
    /** The DoH name table: host name to its addresses. */
    public static final Map<String, List<String>> NAMES = new ConcurrentHashMap<>();
    private static ServerSocket serverSocket;

    private LoopbackHttpsServer() {
    }

    /** Starts the server once, with the key store that the build made (-Dqucha.tls.keystore). */
    public static synchronized void start() throws Exception {
        if (serverSocket != null) return;
        char[] password = System.getProperty("qucha.tls.password").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("qucha.tls.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = context.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(LoopbackHttpsServer::acceptLoop, "loopback-https");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Adds name to the DoH table. */
    public static void hostName(String name, String... addresses) {
        NAMES.put(name, new CopyOnWriteArrayList<>(addresses));
    }

    private static void acceptLoop() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                Thread handler = new Thread(() -> handle(socket), "loopback-https-conn");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void handle(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            JSONObject headers = new JSONObject();
            int contentLength = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon <= 0) continue;
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                headers.put(name, value);
                if (name.equalsIgnoreCase("Content-Length")) contentLength = Integer.parseInt(value);
            }
            // The body is read only by Content-Length, so a chunked request body is not read; each
            // connection serves one request and always gets 200.
            byte[] body = in.readNBytes(contentLength);
            String method = requestLine[0];
            String target = requestLine.length > 1 ? requestLine[1] : "/";
            int query = target.indexOf('?');
            String path = query >= 0 ? target.substring(0, query) : target;
            String answer;
            String type;
            // Both paths read only the name and type query parameters and answer JSON; the binary
            // dns= message of RFC 8484 is not understood.
            if (path.equals("/resolve") || path.equals("/dns-query")) {
                answer = dohAnswer(query >= 0 ? target.substring(query + 1) : "");
                type = "application/dns-json";
            } else {
                answer = new JSONObject().put("method", method).put("path", target).put("headers", headers)
                        .put("body", new String(body, StandardCharsets.UTF_8)).toString();
                type = "application/json";
            }
            byte[] payload = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + payload.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!method.equals("HEAD")) out.write(payload);
            out.flush();
        } catch (IOException | JSONException | RuntimeException ignored) {
            // A client that gives up or fails TLS just ends its connection.
        }
    }

    /** {"Status":0,"Answer":[{"name":…,"type":1|28,"data":…}]}, or no Answer for an unknown name. */
    private static String dohAnswer(String query) throws JSONException {
        String name = "";
        int type = 1;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if (kv[0].equals("name")) name = value;
            // Any type other than AAAA or 28 is treated as A, whereas a real resolver also answers
            // other record types such as CNAME or MX.
            if (kv[0].equals("type")) type = value.equalsIgnoreCase("AAAA") || value.equals("28") ? 28 : 1;
        }
        JSONArray records = new JSONArray();
        for (String address : NAMES.getOrDefault(name, List.of())) {
            if ((address.indexOf(':') >= 0) == (type == 28)) {
                // These records carry no TTL field, which the JSON answers of public DoH resolvers
                // include, along with Question and flag fields.
                records.put(new JSONObject().put("name", name).put("type", type).put("data", address));
            }
        }
        JSONObject reply = new JSONObject().put("Status", NAMES.containsKey(name) ? 0 : 3);
        if (records.length() > 0) reply.put("Answer", records);
        return reply.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
