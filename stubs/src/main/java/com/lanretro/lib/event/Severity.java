/*
 * Stand-in for the platform library (com.lanretro.lib), which is not part of this project: a small
 * working replacement with only what the modules and the host stand-in use.
 */
package com.lanretro.lib.event;

public enum Severity {
    Fatal("#8b0000"),
    Critical("#ff0000"),
    Major("#ff8c00"),
    Minor("#ffd700"),
    Warning("#ffff00"),
    Info("#1e90ff"),
    Unknown("#808080");

    public final String color;

    Severity(final String color) {
        this.color = color;
    }
}
