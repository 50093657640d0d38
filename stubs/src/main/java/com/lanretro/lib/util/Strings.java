/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.util;

public final class Strings {
    public static boolean isEmpty(final String value) {
        return value == null || value.isEmpty();
    }
}
