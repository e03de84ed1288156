/*
 * Tracks a set of busy owners and exposes "any owner busy" as an observable Boolean. Changes to
 * the set happen under the tracker's lock. The change event is posted through
 * DialogUtils.runOnFxThread, so listeners read the value on the FX thread.
 */
package com.prilelia.desktop.foundation

import javafx.beans.value.ObservableValueBase

/**
 * Remembers which owners are busy, for example which sync is running. Observers (a spinner's
 * visibility, a button's disable state) are told on the FX thread whenever that changes.
 */
class ActivityTracker : ObservableValueBase<Boolean>() {

    /**
     * A set, so starting the same owner twice counts once, and one stop clears it. Stopping an
     * unknown owner changes nothing but still fires.
     */
    private val active = HashSet<Any>()

    fun start(owner: Any) {
        synchronized(this) { active.add(owner) }
        // The event is fired outside the lock. A listener reading isActive takes the lock again on
        // its own.
        DialogUtils.runOnFxThread(Runnable { fireValueChangedEvent() })
    }

    fun stop(owner: Any) {
        synchronized(this) { active.remove(owner) }
        DialogUtils.runOnFxThread(Runnable { fireValueChangedEvent() })
    }

    val isActive: Boolean
        @Synchronized get() = active.isNotEmpty()

    override fun getValue(): Boolean = isActive
}
