/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    /**
     * A new modifiable map of just the named keys that are present.
     */
    public static Map<String, Object> project(final Map<String, Object> map, final String... keys) {
        final Map<String, Object> result = new LinkedHashMap<>();
        for (final String key : keys) {
            if (map.containsKey(key)) {
                result.put(key, map.get(key));
            }
        }
        return result;
    }
}
