/*
 * Runs the status module over two requests, one of them not JSON. It expects a 200 reply to each,
 * whose body says running, gives a start time no earlier than the test began, and gives a
 * non-negative uptime.
 */
package com.lanretro.dx.stats;

import static com.lanretro.dx.stats.ModuleInput.REPLY_TO;
import static com.lanretro.dx.stats.ModuleInput.source;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretro.lib.msg.SimpleSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class StatusModuleTest {
    @Test
    @SuppressWarnings("unchecked")
    public void answersEachRequestWithItsStatus() throws Exception {
        final List<Map<String, Object>> replies = new ArrayList<>();
        // Taken before the module is built, so any start time it records must be at least this
        // value.
        final long before = System.currentTimeMillis();
        // "status" is not JSON, yet the test still expects it to get a normal reply.
        final StatusModule module = new StatusModule(SimpleSettings.empty, source(REPLY_TO, "{}", "status"),
                                                     reply -> replies.add(reply.toMap()));
        module.init();
        module.run();
        assertEquals(2, replies.size());
        for (final Map<String, Object> reply : replies) {
            assertEquals(200, reply.get("status"));
            final Map<String, Object> status = (Map<String, Object>) reply.get("body");
            assertEquals("running", status.get("state"));
            assertTrue((Long) status.get("start_time") >= before);
            assertTrue((Long) status.get("uptime") >= 0);
        }
    }
}
