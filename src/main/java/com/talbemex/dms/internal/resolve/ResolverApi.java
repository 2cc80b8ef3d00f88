/*
 * Each call opens a new connection through open, which appends the path to serverUrl. open also
 * sets 30-second connect and read timeouts and the Authorization header built once in the
 * constructor. Both calls disconnect in finally, and I/O errors reach the caller as IOException. A
 * non-200 status is returned to the caller, not thrown.
 */
package com.talbemex.dms.internal.resolve;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP calls to the resolver service at serverUrl, authorized with Basic user:password:
 * GET /resolve?payload=PATH and POST /metrics with the metric as the body.
 */
public class ResolverApi {
    static final class Response {
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private final String serverUrl;
    private final String authorization;

    public ResolverApi(String user, String password, String serverUrl) {
        this.serverUrl = serverUrl;
        // getBytes uses the default charset; NO_WRAP keeps the Base64 text on one line, as a
        // header value must be.
        this.authorization = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    /**
     * The body is read only for a 200 answer.
     */
    Response resolve(String payloadPath) throws IOException {
        // Encoding keeps characters such as '&' or spaces from breaking the query; "a b" is sent
        // as a+b.
        HttpURLConnection connection = open("/resolve?payload=" + URLEncoder.encode(payloadPath, "UTF-8"));
        try {
            int status = connection.getResponseCode();
            // For any other status the body is null.
            String body = status == HttpURLConnection.HTTP_OK ? readAll(connection.getInputStream()) : null;
            return new Response(status, body);
        } finally {
            connection.disconnect();
        }
    }

    int sendMetric(String metric) throws IOException {
        HttpURLConnection connection = open("/metrics");
        try {
            connection.setRequestMethod("POST");
            // setDoOutput must come before getOutputStream; getResponseCode then completes the
            // request and waits for the answer.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(metric.getBytes("UTF-8"));
            out.close();
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Authorization", authorization);
        return connection;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads until end of stream, and the finally closes it even when a read throws.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
