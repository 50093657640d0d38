/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.msg;

import com.lanretro.lib.util.Json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;

public final class SimpleMessage implements Message {
    private final Object payload;
    private final Map<String, Object> metadata;
    private Map<String, Object> map;

    private SimpleMessage(final Object payload, final Map<String, Object> metadata) {
        this.payload = payload;
        this.metadata = metadata;
    }

    /**
     * A message whose payload is a decoded map or JSON text.
     */
    public static Message message(final Object payload, final Map<String, Object> metadata) {
        return new SimpleMessage(payload, metadata);
    }

    @Override
    public Map<String, Object> metadata() {
        return metadata;
    }

    @Override
    public Object decode() throws IOException {
        return payload instanceof String ? Json.parse((String) payload) : payload;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> toMap() {
        if (map == null) {
            try {
                final Object value = decode();
                map = value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
            } catch (final IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return map;
    }

    @Override
    public <T> T get(final String key) {
        return SimpleSettings.get(toMap(), key, null);
    }

    @Override
    public <T> T get(final String key, final T defaultValue) {
        return SimpleSettings.get(toMap(), key, defaultValue);
    }

    @Override
    public String getString(final String key) {
        final Object value = toMap().get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return "{metadata=" + metadata + ", payload=" + payload + '}';
    }
}
