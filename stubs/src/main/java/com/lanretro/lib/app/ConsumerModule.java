/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base module: takes items from its source and consumes them one by one.
 */
public abstract class ConsumerModule<I> {
    private static final Logger logger = LoggerFactory.getLogger(ConsumerModule.class);

    private final Source<I> source;

    protected ConsumerModule(final Settings settings, final Source<I> source) {
        this.source = source;
    }

    public void init() throws Exception {
    }

    protected void started() {
    }

    protected void terminated() {
    }

    protected abstract void consume(I item) throws InterruptedException;

    /**
     * Consumes each item until the source ends; a RuntimeException from one item is logged and the
     * loop goes on. terminated() runs also when interrupted.
     */
    public void run() {
        started();
        try {
            I item;
            while ((item = source.take()) != null) {
                try {
                    consume(item);
                } catch (final RuntimeException e) {
                    logger.warn("failed to consume {}", item, e);
                }
            }
        } catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            terminated();
        }
    }
}
