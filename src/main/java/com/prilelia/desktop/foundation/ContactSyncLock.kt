/*
 * Holds listeners only through weak references, so registering does not keep a listener alive.
 * notifyListeners calls the listeners still reachable and drops references whose target has been
 * collected.
 */
package com.prilelia.desktop.foundation

import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listeners, held weakly, that are told when the contacts were synced.
 */
class ContactSyncLock {

    private val listeners = CopyOnWriteArrayList<WeakReference<CalendarFilterListener>>()

    fun addListener(listener: WeakReference<CalendarFilterListener>) {
        listeners.add(listener)
    }

    fun notifyListeners() {
        for (ref in listeners) {
            val listener = ref.get()
            // Removing inside the loop is allowed because a CopyOnWriteArrayList iterates over a
            // snapshot.
            if (listener == null) listeners.remove(ref) else listener.changed()
        }
    }
}
