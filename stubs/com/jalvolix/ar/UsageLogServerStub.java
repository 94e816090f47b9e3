/*
 * Stand-in for the server behind IndexController.SERVERIP, which can't be had: a small HTTP
 * server on 127.0.0.1 with the three routes that the SDK calls. It keeps the logs it gets, and as
 * the licence server it always refuses.
 */
package com.jalvolix.ar;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UsageLogServerStub {

    /** The logs posted to /api/LogSDKUNApps, in order. */
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<>());

    /** The logs posted to the licence check /api/SDKUNCheck, in order. */
    public final List<JSONObject> licenceChecks = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    public UsageLogServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // GET /api/DTGap?iat=N: this server's clock in seconds less N
        server.createContext("/api/DTGap", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            long iat = Long.parseLong(query.substring(query.indexOf("iat=") + 4).split("&")[0]);
            reply(exchange, "{\"DTGap\":" + (System.currentTimeMillis() / 1000 - iat) + "}");
        });
        server.createContext("/api/LogSDKUNApps", exchange -> {
            JSONObject log = readJson(exchange);
            logs.add(log);
            reply(exchange, log.toString());
        });
        server.createContext("/api/SDKUNCheck", exchange -> {
            licenceChecks.add(readJson(exchange));
            reply(exchange, "{\"isExpired\":true}");
        });
        server.start();
    }

    /** The address to give IndexController.SERVERIP. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException {
        try {
            return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // the exchange closes with no reply, which the client sees as a failed request
            throw new IOException(e);
        }
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
