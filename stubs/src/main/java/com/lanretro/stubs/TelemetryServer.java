/*
 * Stand-in for the telemetry server, which can't be reached from here: it takes every ping, prints
 * it and answers 200, so the forwarder module can be run and watched on this machine.
 */
package com.lanretro.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * TelemetryServer &lt;port&gt;: listens on 127.0.0.1 and prints the path and query of every request
 * as one line on standard output.
 */
public final class TelemetryServer {
    public static void main(final String[] args) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }
}
