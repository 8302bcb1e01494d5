/*
 * Each test creates one ReplyServer, which sets psi.url as its last construction step, so it must
 * be built before the activity under test sends requests. Tests fill replies, directly or through
 * serveChannels, read requests to count hits, and call stop afterwards. waitFor is the shared way
 * tests let the app's asynchronous replies arrive on the main looper.
 */
package com.prilarex.psimobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * An HTTP server on a free port of this machine that answers each path with the reply a test puts
 * in {@link #replies}, and 404 for any other; the app's base URL (psi.url) points at it.
 */
class ReplyServer {
    static final String CHANNELS_PATH = "/index.php/api/channels/index";
    static final String BANNERS_PATH = "/index.php/api/banners";

    final Map<String, String> replies = new ConcurrentHashMap<>();
    final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    ReplyServer() throws IOException {
        // Port 0 lets the system choose a free port; backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request is counted, including those answered with 404.
            requests.incrementAndGet();
            String reply = replies.get(exchange.getRequestURI().getPath());
            byte[] body = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, not the character count.
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Overwrites a JVM-wide property, so the most recently built server is the one the app
        // calls.
        System.setProperty("psi.url", url("/"));
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Two channels, of which only "news" has status 1; its node's host is this server's load balancer. */
    void serveChannels() {
        // Both channels share this one node, whose host is this server's /loadbalancer address.
        String node = "[{\"id\":1,\"name\":\"edge\",\"host\":\"" + url("/loadbalancer") + "\",\"folder\":\"live\"}]";
        replies.put(CHANNELS_PATH, "{\"result\":{\"channels\":["
                + "{\"id\":1,\"status\":0,\"name\":\"off\",\"description\":\"\",\"streamer\":\"off\",\"logo\":\"" + url("/off.png") + "\",\"nodes\":" + node + "},"
                + "{\"id\":2,\"status\":1,\"name\":\"news\",\"description\":\"\",\"streamer\":\"news\",\"logo\":\"" + url("/news.png") + "\",\"nodes\":" + node + "}]}}");
        replies.put("/loadbalancer", "redirect=localhost");
    }

    void stop() {
        // Delay 0 stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /** Runs the main looper, which delivers the HTTP replies, until the condition holds or 10 s pass. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before each sleep; idle() runs only tasks already due and does
        // not move the looper clock.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails the test with an assertion error.
        assertTrue(condition.getAsBoolean());
    }
}
