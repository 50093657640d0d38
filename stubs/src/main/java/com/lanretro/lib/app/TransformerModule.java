/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A module that puts what it makes of its input to a sink; replies go to the request's reply-to.
 */
public abstract class TransformerModule<I, O> extends ConsumerModule<I> {
    private final Sink<O> sink;

    protected TransformerModule(final Settings settings, final Source<I> source, final Sink<O> sink) {
        super(settings, source);
        this.sink = sink;
    }

    protected void put(final O item) throws InterruptedException {
        sink.put(item);
    }

    protected Message okMessage(final Object body, final Message request) {
        return reply(200, "body", body, request);
    }

    protected Message badRequestMessage(final String error, final Message request) {
        return reply(400, "error", error, request);
    }

    protected Message serverErrorMessage(final String error, final Message request) {
        return reply(500, "error", error, request);
    }

    private static Message reply(final int status, final String key, final Object value, final Message request) {
        final Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("status", status);
        payload.put(key, value);
        return SimpleMessage.message(payload, Collections.singletonMap("to", request.metadata().get("reply-to")));
    }
}
