/*
 * The ordinal is stored, so reordering the constants changes saved settings.
 */
package com.prilelia.desktop.persistency;

/**
 * Where the agenda draws an event's colour; stored as the ordinal.
 */
public enum EventColorFor {
    BACKGROUND,
    TITLE
}
