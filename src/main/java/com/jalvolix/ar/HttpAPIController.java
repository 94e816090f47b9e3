package com.jalvolix.ar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plain HTTP requests, answered on the caller's thread: success gets the body of a 2xx reply, and
 * any other reply or an I/O error gives fail. timeoutMillis bounds connecting and reading; 0 waits
 * without limit.
 */
class HttpAPIController {

    /** Sends a GET request to url, which carries the query; params, null at every call, are not sent. */
    static void Get(String url, HashMap<String, String> headers, HashMap<String, String> params, int timeoutMillis,
            HttpAPIControllerListener listener) {
        // The headers are still sent, but a GET writes no body.
        request("GET", url, headers, null, timeoutMillis, listener);
    }

    /** Sends a POST request whose body is params as one JSON object. */
    static void Post(String url, HashMap<String, String> headers, HashMap<String, String> params, int timeoutMillis,
            HttpAPIControllerListener listener) {
        // A null params map is sent as "{}".
        String body = new JSONObject(params == null ? new HashMap<String, String>() : params).toString();
        request("POST", url, headers, body, timeoutMillis, listener);
    }

    private static void request(String method, String url, HashMap<String, String> headers, String body,
            int timeoutMillis, HttpAPIControllerListener listener) {
        String result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod(method);
                connection.setConnectTimeout(timeoutMillis);
                connection.setReadTimeout(timeoutMillis);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                if (body != null) {
                    // Must come before getOutputStream, which refuses to open a stream when output
                    // is not enabled.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Sends the request, after any body is written, and waits for the status line.
                int code = connection.getResponseCode();
                // A non-2xx body is never read; the finally block still disconnects.
                if (code < 200 || code > 299) {
                    listener.fail();
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes.write(buffer, 0, n);
                    }
                    // Decoded as UTF-8 whatever charset the reply declares.
                    result = bytes.toString(StandardCharsets.UTF_8.name());
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            listener.fail();
            return;
        }
        // Reached only after disconnect and outside the catch, so an exception thrown by success
        // is never turned into fail.
        listener.success(result);
    }
}
