/*
 * Holds listeners in two ways: a public, strongly held list that callers add to directly, and weak
 * references added through addListener. update passes the same data to every live listener through
 * dispatch, which a subclass may override, and dispatch calls notifyListener, which a subclass
 * must implement.
 */
package com.prilelia.desktop.foundation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners, held strongly or weakly, that are handed data by {@link #update}.
 */
public abstract class MailListenerRegistry<T, T2> {

    public final List<T> listeners = new CopyOnWriteArrayList<>();
    private final List<WeakReference<T>> weakListeners = new CopyOnWriteArrayList<>();

    /** Adds a listener that stays only as long as something else holds it. */
    public void addListener(WeakReference<T> listener) {
        weakListeners.add(listener);
    }

    /** Hands the data to every listener; weak listeners that are gone are dropped. */
    public void update(T2 data) {
        // Strongly held listeners come first, then the live weak ones, each in insertion order. A
        // listener present in both lists gets the data twice.
        List<T> all = new ArrayList<>(listeners);
        for (WeakReference<T> ref : weakListeners) {
            T listener = ref.get();
            if (listener == null) {
                // Removing during the loop works because CopyOnWriteArrayList iterates over a
                // snapshot.
                weakListeners.remove(ref);
            } else {
                all.add(listener);
            }
        }
        for (T listener : all) {
            dispatch(listener, data);
        }
    }

    protected void dispatch(T listener, T2 data) {
        notifyListener(listener, data);
    }

    protected abstract void notifyListener(T listener, T2 data);
}
