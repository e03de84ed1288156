/*
 * The one no-argument callback that every change manager and adapter here delivers to.
 */
package com.prilelia.desktop.foundation;

/**
 * Told that something it watches (calendar filter, sync state, an edited event) has changed.
 */
public interface CalendarFilterListener {
    void changed();
}
