/*
 * Passes changed() on to one listener and takes its equality from that listener. Two wrappers of
 * the same listener are therefore one registration in ChangeListenerManager, whose contains check
 * rejects the second.
 */
package com.prilelia.desktop.foundation;

import java.util.Objects;

/**
 * Passes the changes on to the wrapped listener; equal to another wrapper of the same listener.
 */
public final class CalendarFilterListenerWrapper implements CalendarFilterListener {
    private final CalendarFilterListener listener;

    public CalendarFilterListenerWrapper(CalendarFilterListener listener) {
        this.listener = listener;
    }

    @Override
    public void changed() {
        listener.changed();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarFilterListenerWrapper && Objects.equals(listener, ((CalendarFilterListenerWrapper) o).listener);
    }

    @Override
    public int hashCode() {
        // Uses the wrapped listener only, matching equals.
        return Objects.hashCode(listener);
    }
}
