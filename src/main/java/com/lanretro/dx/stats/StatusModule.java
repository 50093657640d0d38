/*
 * Provides the application status behaviour of ApplicationStatusModule in this package, passing
 * settings, source and sink straight through and adding nothing of its own.
 */
package com.lanretro.dx.stats;

import com.lanretro.lib.app.ApplicationStatusModule;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;

public class StatusModule extends ApplicationStatusModule {
    public
    StatusModule(final Settings settings, final Source<Message> source, final Sink<Message> sink) {
        super(settings, source, sink);
    }
}
