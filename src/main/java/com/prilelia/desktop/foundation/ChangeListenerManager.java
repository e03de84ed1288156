/*
 * Calls each registered listener in turn, in registration order and on the caller's thread. The
 * copy-on-write list lets a listener add or remove listeners while being notified; such a change
 * applies from the next notification.
 */
package com.prilelia.desktop.foundation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps listeners that are told, without details, that something has changed.
 */
public class ChangeListenerManager {

    private final List<CalendarFilterListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(CalendarFilterListener listener) {
        // Equality decides what counts as a duplicate, so wrappers of the same listener register
        // once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    public void removeListener(CalendarFilterListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        for (CalendarFilterListener listener : listeners) {
            listener.changed();
        }
    }

    public void update() {
        notifyListeners();
    }
}
