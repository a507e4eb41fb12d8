package com.evberen.agent.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evberen.agent.Start;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionPolicyTest {
    @Test
    public void shouldPromptRules() {
        assertTrue(new VersionPolicy(true, true, "none", "", "", "").shouldPrompt());
        assertFalse(new VersionPolicy(true, false, "none", "", "", "").shouldPrompt());
        assertTrue(new VersionPolicy(true, false, "", "", "", "").shouldPrompt());
        assertFalse(new VersionPolicy(false, true, "force", "", "", "").shouldPrompt());
    }

    @Test
    public void clientReadsABareObjectAndGivesNullOnANon2xxAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"update_available\":true,\"latest_version_name\":\"1.0.30\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery().startsWith("moved") ? 302 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            VersionPolicy policy = fetch(baseUrl);
            assertTrue(policy.shouldPrompt());
            assertEquals("1.0.30", policy.getLatestVersionName());
            assertNull(fetch(baseUrl + "?moved"));
        } finally {
            server.stop(0);
        }
    }

    private static VersionPolicy fetch(String baseUrl) throws InterruptedException {
        AtomicReference<VersionPolicy> result = new AtomicReference<>();
        new VersionPolicyClient().fetch(baseUrl, result::set);
        Start.settle();
        return result.get();
    }
}
