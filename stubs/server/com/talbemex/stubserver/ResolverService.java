/*
 * Stand-in for the resolver service the SDK talks to (payload resolution, usage metrics and the
 * camera settings knowledge base download), on loopback only, with the plainest protocol that the client speaks:
 *   GET  /resolve?payload=PATH  Basic auth; 200 with the payoff record kept for PATH in
 *                               DATADIR/payoffs.json, 404 for an unknown PATH, 401 for other credentials
 *   POST /metrics               Basic auth; the body is kept in memory (getMetrics()), 200
 *   GET  /camerakb              DATADIR/CameraSettingsKB_Android.json, read on each request, 404 if absent
 * payoffs.json is one JSON object whose member names are payload paths (as the client sends them,
 * written without escapes) and whose values are the response bodies, read on each request.
 * Run alone: java -cp target/classes com.talbemex.stubserver.ResolverService PORT USER PASSWORD [DATADIR]
 */
package com.talbemex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class ResolverService {
    private final HttpServer server;
    private final String authorization;
    private final File dataDir;
    private final List<String> metrics = new ArrayList<>();

    /** Starts serving on loopback; port 0 takes any free port. */
    public static ResolverService start(int port, String user, String password, File dataDir) throws IOException {
        return new ResolverService(port, user, password, dataDir);
    }

    private ResolverService(int port, String user, String password, File dataDir) throws IOException {
        // Precomputed so each check is one string comparison; user "u" with password "p" gives
        // "Basic dTpw".
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.dataDir = dataDir;
        // Binding to loopback keeps the service unreachable from other hosts; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/resolve", this::resolve);
        server.createContext("/metrics", this::metric);
        server.createContext("/camerakb", exchange -> sendFile(exchange, new File(dataDir, "CameraSettingsKB_Android.json")));
        server.start();
    }

    public String getUrl() {
        try {
            InetSocketAddress address = server.getAddress();
            // This multi-argument URI constructor brackets an IPv6 literal host, and the port is
            // the bound one even when 0 was asked for.
            return new URI("http", null, address.getAddress().getHostAddress(), address.getPort(), null, null, null).toString();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bodies of the metrics received so far, in order. */
    public List<String> getMetrics() {
        // Handlers run on the server's threads, so reads and writes share this lock; the copy
        // hides later additions from callers.
        synchronized (metrics) {
            return new ArrayList<>(metrics);
        }
    }

    public void stop() {
        // A delay of 0 closes without waiting for exchanges still in progress.
        server.stop(0);
    }

    private void resolve(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String query = exchange.getRequestURI().getRawQuery();
        // Everything after "payload=" is decoded as the path, '+' becoming a space; a query
        // without it gives an empty path.
        String path = query != null && query.startsWith("payload=")
                ? URLDecoder.decode(query.substring("payload=".length()), "UTF-8") : "";
        File payoffs = new File(dataDir, "payoffs.json");
        // The file is read anew on each request, so edited payoffs take effect without a restart.
        String record = payoffs.isFile() ? member(new String(Files.readAllBytes(payoffs.toPath()), StandardCharsets.UTF_8), path) : null;
        send(exchange, record == null ? 404 : 200, record == null ? "" : record);
    }

    private void metric(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        synchronized (metrics) {
            metrics.add(body);
        }
        send(exchange, 200, "");
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        // The whole header must match exactly, scheme and case included.
        if (authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return true;
        }
        send(exchange, 401, "");
        return false;
    }

    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // For HttpServer, -1 means no body, whereas 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON text of the member named key of the top-level object in json, or null. */
    static String member(String json, String key) {
        // With no '{', indexOf gives -1, i becomes 0 and the loop never runs.
        int i = json.indexOf('{') + 1;
        while (i > 0 && i < json.length()) {
            int nameStart = json.indexOf('"', i);
            if (nameStart < 0) {
                return null;
            }
            int nameEnd = endOfString(json, nameStart);
            int valueStart = json.indexOf(':', nameEnd) + 1;
            int valueEnd = endOfValue(json, valueStart);
            // Names are compared raw, without unescaping.
            if (json.substring(nameStart + 1, nameEnd).equals(key)) {
                return json.substring(valueStart, valueEnd).trim();
            }
            // valueEnd sits on the ',' or '}' that ended the value, so this steps past it.
            i = valueEnd + 1;
        }
        return null;
    }

    private static int endOfString(String json, int quote) {
        int j = quote + 1;
        while (j < json.length() && json.charAt(j) != '"') {
            // A backslash skips the next character, so an escaped quote does not end the string;
            // unterminated strings run to the end.
            j += json.charAt(j) == '\\' ? 2 : 1;
        }
        return j;
    }

    /**
     * Returns the index of the first ',' or unmatched closing bracket outside strings; for
     * {"a":[1,2],"b":3} the value of "a" ends at the comma after ']'.
     */
    private static int endOfValue(String json, int start) {
        int depth = 0;
        for (int j = start; j < json.length(); j++) {
            char c = json.charAt(j);
            if (c == '"') {
                j = endOfString(json, j);
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth-- == 0) {
                    return j;
                }
            } else if (c == ',' && depth == 0) {
                return j;
            }
        }
        // With no terminator the value runs to the end of the text.
        return json.length();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: ResolverService PORT USER PASSWORD [DATADIR]");
            System.exit(2);
        }
        File dataDir = new File(args.length > 3 ? args[3] : "stubs/server/data");
        ResolverService service = start(Integer.parseInt(args[0]), args[1], args[2], dataDir);
        System.out.println("Resolver service stand-in at " + service.getUrl() + " serving " + dataDir.getAbsolutePath());
    }
}
