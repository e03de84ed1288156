/*
 * Adapts a Callback3 into a CalendarFilterListener so it can be registered with a
 * ChangeListenerManager. Each changed() becomes a call with an empty item array.
 */
package com.prilelia.desktop.foundation;

/**
 * Tells the callback about a change without naming items, which means everything may have changed.
 */
public final class CallbackListener<T> implements CalendarFilterListener {
    private final Callback3<T> callback;

    public CallbackListener(Callback3<T> callback) {
        this.callback = callback;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void changed() {
        callback.changed();
    }
}
