/*
 * Adapts a ChangeCallback into a CalendarFilterListener so it can be registered with a
 * ChangeListenerManager, and adds nothing else.
 */
package com.prilelia.desktop.foundation;

/**
 * Tells the callback about a change.
 */
public final class ChangeHandler implements CalendarFilterListener {
    private final ChangeCallback callback;

    public ChangeHandler(ChangeCallback callback) {
        this.callback = callback;
    }

    @Override
    public void changed() {
        callback.changed();
    }
}
