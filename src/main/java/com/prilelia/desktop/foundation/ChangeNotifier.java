/*
 * The typed counterpart of ChangeListenerManager: each Callback3 gets the items passed to
 * notifyListeners or notifyChange, in registration order and on the caller's thread.
 */
package com.prilelia.desktop.foundation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps listeners that are told which items have changed.
 */
public class ChangeNotifier<T> {

    public final List<Callback3<T>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Callback3<T> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    public void removeListener(Callback3<T> listener) {
        listeners.remove(listener);
    }

    /**
     * The same varargs array goes to every listener, so a listener that writes into it changes
     * what the listeners after it receive.
     */
    @SafeVarargs
    public final void notifyListeners(T... items) {
        for (Callback3<T> listener : listeners) {
            listener.changed(items);
        }
    }

    @SafeVarargs
    public final void notifyChange(T... items) {
        notifyListeners(items);
    }
}
