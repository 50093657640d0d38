/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

public final class SimpleSettings implements Settings {
    public static final Settings empty = new SimpleSettings(Collections.emptyMap());

    private final Map<String, Object> map;

    public SimpleSettings(final Map<String, Object> map) {
        this.map = map;
    }

    /**
     * Loads settings from a JSON file holding one object.
     */
    @SuppressWarnings("unchecked")
    public static Settings load(final String path) throws IOException {
        final Object value = Json.parse(Files.readString(Path.of(path)));
        if (!(value instanceof Map)) {
            throw new IOException(path + " does not hold a JSON object");
        }
        return new SimpleSettings((Map<String, Object>) value);
    }

    /**
     * Get-with-default for settings and messages: JSON gives Integer for small numbers, so a
     * number is turned into the default's type.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(final Map<String, ?> map, final String key, final T defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            if (defaultValue instanceof Long) {
                value = ((Number) value).longValue();
            } else if (defaultValue instanceof Integer) {
                value = ((Number) value).intValue();
            }
        }
        return (T) value;
    }

    @Override
    public <T> T get(final String key) {
        return get(map, key, null);
    }

    @Override
    public <T> T get(final String key, final T defaultValue) {
        return get(map, key, defaultValue);
    }

    @Override
    public String getString(final String key, final String defaultValue) {
        final Object value = map.get(key);
        return value == null ? defaultValue : value.toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Settings getSettings(final String key) {
        final Object value = map.get(key);
        return value instanceof Map ? new SimpleSettings((Map<String, Object>) value) : empty;
    }
}
