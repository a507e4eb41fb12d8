package com.evberen.agent.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the agent backend behind BuildConfig's domains, which can't be had here: an HTTPS
 * server on port 443 of this machine, its key from the JVM's javax.net.ssl.keyStore, for the
 * hosts that the run's hosts file points here. Its settings are system properties, read on each
 * request: "down" (comma-separated hosts that answer 503), and for the version policy
 * "latestCode", "minCode", "updateMode", "latestName", "apkUrl" and "notes".
 */
public final class AgentBackend {
    private static HttpsServer server;

    private AgentBackend() {
    }

    public static synchronized void start() throws IOException, NoSuchAlgorithmException {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", AgentBackend::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String body = "{}";
        if (Arrays.asList(System.getProperty("down", "").split(",")).contains(host)) {
            status = 503;
        } else if ("/api/v1/app/version-policy".equals(path)) {
            body = versionPolicy(queryParameter(exchange.getRequestURI().getRawQuery(), "version_code"));
        } else if (!"/app-config.json".equals(path)) {
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String versionPolicy(String versionCode) {
        int code = versionCode == null ? 0 : Integer.parseInt(versionCode);
        Map<String, Object> policy = Map.of(
                "update_available", code < Integer.getInteger("latestCode", 0),
                "update_required", code < Integer.getInteger("minCode", 0),
                "update_mode", System.getProperty("updateMode", ""),
                "latest_version_name", System.getProperty("latestName", ""),
                "apk_url", System.getProperty("apkUrl", ""),
                "release_notes", System.getProperty("notes", ""));
        return new JSONObject(Collections.singletonMap("data", new JSONObject(policy))).toString();
    }

    private static String queryParameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }
}
