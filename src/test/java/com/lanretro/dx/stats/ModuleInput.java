package com.lanretro.dx.stats;

import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.SimpleMessage;
import com.lanretro.lib.queue.Source;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Feeds a module lines as the host does: one message per line, null once they are all taken.
 */
final class ModuleInput {
    static final Map<String, Object> REPLY_TO = Map.of("reply-to", "console");

    static Source<Message> source(final Map<String, Object> meta, final String... lines) {
        final Iterator<String> it = Arrays.asList(lines).iterator();
        return () -> it.hasNext() ? SimpleMessage.message(it.next(), meta) : null;
    }
}
