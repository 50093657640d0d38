/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.msg;

public interface Settings {
    <T> T get(String key);

    /**
     * The default when the key is absent; a number is turned into the default's type.
     */
    <T> T get(String key, T defaultValue);

    String getString(String key, String defaultValue);

    /**
     * The nested settings under key, empty settings when absent.
     */
    Settings getSettings(String key);
}
