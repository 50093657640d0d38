/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answers every request with the module's state, start time and uptime in milliseconds.
 */
public class ApplicationStatusModule extends TransformerModule<Message, Message> {
    private long startTime;

    public ApplicationStatusModule(final Settings settings, final Source<Message> source, final Sink<Message> sink) {
        super(settings, source, sink);
    }

    @Override
    protected void started() {
        super.started();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void consume(final Message request) throws InterruptedException {
        final Map<String, Object> status = new LinkedHashMap<>();
        status.put("state", "running");
        status.put("start_time", startTime);
        status.put("uptime", System.currentTimeMillis() - startTime);
        put(okMessage(status, request));
    }
}
