/*
 * Starts two local HTTP endpoints in place of an internal and a production server and runs the
 * telemetry forwarder over JSON event lines. Its settings point at both endpoints, and each test
 * checks the request URLs the endpoints received. In the expected lists, the first call ends in
 * PROBE, and every later URL repeats a shared base plus query pairs built from one event's fields.
 * The tests cover fallback to production, sending nothing when disabled or when both are down, a
 * retry after a failed status, and capping long values. Endpoints are instance fields, so each
 * test gets fresh servers, and stop() shuts both down afterwards.
 */
package com.lanretro.dx.stats;

import static com.lanretro.dx.stats.ModuleInput.REPLY_TO;
import static com.lanretro.dx.stats.ModuleInput.source;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretro.lib.msg.SimpleSettings;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

public class TelemetryForwarderModuleTest {
    /**
     * The query tail of the first call each endpoint is expected to get. The shared base of event
     * URLs is that call with this tail removed.
     */
    private static final String PROBE = "&error=1";

    /**
     * Paths end with "?" because the module's query begins with "&", as in
     * "/sed/ping?&product=...".
     */
    private final Endpoint internal = new Endpoint("/n/p?");
    private final Endpoint production = new Endpoint("/sed/ping?");

    @After
    public void stop() {
        internal.server.stop(0);
        production.server.stop(0);
    }

    @Test
    public void fallsBackToProductionWhenInternalIsDown() throws Exception {
        // The internal endpoint is stopped before the run, so calls to it cannot connect.
        internal.server.stop(0);
        run(settings(true), "{\"event_id\":2003,\"time\":5}");
        // Production gets the probe and then the 2003 event.
        assertEquals(2, production.urls.size());
        assertTrue(production.urls.get(0).startsWith("/sed/ping?&product=ICDx&module=17102&"));
        assertTrue(production.urls.get(0).endsWith(PROBE));
        assertTrue(production.urls.get(1).endsWith("&t=5&error=5"));
    }

    @Test
    public void sendsNothingWhenBothAreDown() throws Exception {
        internal.server.stop(0);
        // Production answers its first call with 500. The test expects nothing after that one
        // call, so neither event is sent.
        production.statuses.add(500);
        run(settings(true), "{\"event_id\":2003,\"time\":5}", "{\"event_id\":1004,\"time\":6}");
        assertEquals(1, production.urls.size());
    }

    @Test
    public void forwardsEachKindOfEvent() throws Exception {
        // Each event_id maps to an error code plus its own query keys. Values are form-encoded, so
        // a space becomes + and & becomes %26. The event 7 line with type_id 3 is expected to send
        // nothing.
        run(settings(true),
            "{\"event_id\":2003,\"time\":1,\"feature_name\":\"Syslog In\",\"feature_path\":\"s_col_dx\",\"feature_uid\":\"f1\"}",
            "{\"event_id\":2004,\"time\":2,\"feature_name\":\"S\"}",
            "{\"event_id\":21001,\"time\":3,\"entity\":{\"name\":\"admin\",\"type\":\"user\",\"uid\":\"e1\"}}",
            "{\"event_id\":21003,\"time\":4,\"entity\":{\"name\":\"x\"}}",
            "{\"event_id\":1004,\"time\":5,\"feature_name\":\"F\",\"message\":\"a&b\",\"status_exception\":\"E\","
                + "\"status_stack_trace\":\"T\",\"severity_id\":3,\"status_thread_name\":\"main\",\"subfeature_name\":\"sub\"}",
            "{\"event_id\":7,\"type_id\":2,\"time\":6,\"message\":\"m\"}",
            "{\"event_id\":7,\"type_id\":3,\"time\":7,\"message\":\"m\"}");
        assertEquals(List.of(), production.urls);
        final String base = internal.urls.get(0).substring(0, internal.urls.get(0).length() - PROBE.length());
        // The base is shared by every event URL, and its version, os and f values do not come from
        // these events.
        assertTrue(base, base.contains("&version=3.1.4&os=TestOS&") && base.endsWith("&f=9"));
        assertEquals(List.of(base + PROBE,
                             base + "&t=1&error=5&name=Syslog+In&p=s_col_dx&u=f1",
                             base + "&t=2&error=6&name=S",
                             base + "&t=3&error=0&name=admin&p=user&u=e1",
                             base + "&t=4&error=4&name=x",
                             base + "&t=5&error=-1&name=F&m=a%26b&status_exception=E&status_stack_trace=T&s=3&n=main&c=sub",
                             base + "&t=6&error=-1&m=m"),
                     internal.urls);
    }

    @Test
    public void sendsNothingWhenNotEnabled() throws Exception {
        // With enabled null the internal endpoint still gets the first call, but no event call.
        run(settings(null), "{\"event_id\":2003,\"time\":1}");
        assertEquals(1, internal.urls.size());
    }

    @Test
    public void retriesAFailedCall() throws Exception {
        // The first call gets 200 and the event call gets 503. Later calls fall back to 200, so a
        // retry succeeds.
        internal.statuses.add(200);
        internal.statuses.add(503);
        run(settings(true), "{\"event_id\":2003,\"time\":1}");
        assertEquals(3, internal.urls.size());
        assertTrue(internal.urls.get(1).endsWith("&t=1&error=5"));
        // The retry repeats the failed URL exactly.
        assertEquals(internal.urls.get(1), internal.urls.get(2));
    }

    @Test
    public void cutsValuesBeyondTheCap() throws Exception {
        // A 9000-character message is expected to be cut to between 6000 and 8000 characters,
        // keeping the URL under 8192, with the later s pair still sent.
        run(settings(true), "{\"event_id\":1004,\"time\":1,\"message\":\"" + "x".repeat(9000) + "\",\"severity_id\":3}");
        final String url = internal.urls.get(1);
        assertTrue(url.length() < 8192);
        assertTrue(url.matches(".*&m=x{6000,8000}&s=3"));
    }

    private Map<String, Object> settings(final Boolean enabled) {
        // A HashMap, because settings(null) stores a null value, which Map.of rejects.
        final Map<String, Object> settings = new HashMap<>();
        settings.put("enabled", enabled);
        settings.put("retry_timeout", 0);
        settings.put("internal_server_url", internal.url);
        settings.put("prod_server_url", production.url);
        return settings;
    }

    private static void run(final Map<String, Object> settings, final String... lines) {
        // The module gets no sink and is run without init(); run returns when the lines are used
        // up.
        new TelemetryForwarderModule(new SimpleSettings(settings), source(REPLY_TO, lines)).run();
    }

    /**
     * A local HTTP endpoint that keeps the path and query of every call and answers with the queued
     * statuses, then 200.
     */
    private static final class Endpoint {
        final HttpServer server;
        final String url;
        /**
         * Written by the server's handler thread and read by the test thread, hence a concurrent
         * list.
         */
        final List<String> urls = new CopyOnWriteArrayList<>();
        /**
         * Statuses are polled one per call; an empty deque gives null, which the handler answers
         * with 200.
         */
        final Deque<Integer> statuses = new ArrayDeque<>();

        Endpoint(final String path) {
            try {
                // Port 0 lets the system pick a free port, read back when url is built.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
            // A single context at "/" receives every path, so the probe and event calls all land
            // here.
            server.createContext("/", exchange -> {
                urls.add(exchange.getRequestURI().toString());
                final Integer status;
                synchronized (statuses) {
                    status = statuses.poll();
                }
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status == null ? 200 : status, -1);
                exchange.close();
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }
    }
}
