/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.util;

import java.time.Instant;

public final class TimeUtils {
    /**
     * Milliseconds since the epoch as an ISO 8601 time in UTC.
     */
    public static String toIso8601String(final long time) {
        return Instant.ofEpochMilli(time).toString();
    }
}
