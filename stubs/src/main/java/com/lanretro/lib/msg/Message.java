/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.msg;

import java.io.IOException;
import java.util.Map;

/**
 * A message: metadata (such as reply-to) and a payload, either JSON text or a decoded map.
 */
public interface Message {
    Map<String, Object> metadata();

    /**
     * The payload, with JSON text parsed; text that is not JSON throws IOException.
     */
    Object decode() throws IOException;

    Map<String, Object> toMap();

    <T> T get(String key);

    /**
     * The default when the key is absent; a number is turned into the default's type.
     */
    <T> T get(String key, T defaultValue);

    /**
     * The value as text, null when absent.
     */
    String getString(String key);
}
