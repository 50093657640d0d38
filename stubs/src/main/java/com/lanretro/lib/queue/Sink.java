/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.queue;

public interface Sink<T> {
    void put(T item) throws InterruptedException;
}
