/*
 * Stand-in for the platform's host, which is not part of this project: the shortest program that
 * loads a module by class name, hands it its settings, a source and a sink, and runs it.
 */
package com.lanretro.stubs;

import com.lanretro.lib.app.ConsumerModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.msg.SimpleSettings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Host &lt;module class&gt; [settings.json]: each line of standard input is one message, each
 * reply's payload is printed as one JSON line on standard output; ends when the input ends.
 */
public final class Host {
    public static void main(final String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Host <module class> [settings.json]");
            System.exit(2);
        }
        final Settings settings = args.length > 1 ? SimpleSettings.load(args[1]) : SimpleSettings.empty;
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        final Map<String, Object> meta = Map.of("reply-to", "console");
        final Source<Message> source = () -> {
            try {
                final String line = in.readLine();
                return line == null ? null : SimpleMessage.message(line, meta);
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        };
        final Sink<Message> sink = reply -> System.out.println(Json.toString(reply.toMap()));
        final Class<?> type = Class.forName(args[0]);
        ConsumerModule<?> module;
        try {
            module = (ConsumerModule<?>) type.getConstructor(Settings.class, Source.class, Sink.class)
                .newInstance(settings, source, sink);
        } catch (final NoSuchMethodException e) {
            module = (ConsumerModule<?>) type.getConstructor(Settings.class, Source.class)
                .newInstance(settings, source);
        }
        module.init();
        module.run();
    }
}
