package com.prilelia.desktop.model

/**
 * Counts open operations and runs the queued callbacks once all of them have exited.
 */
class CallbackCounter {
    @JvmField
    var openCount = 0
    @JvmField
    var callbacks: MutableList<() -> Unit> = mutableListOf()

    @Synchronized
    fun enter() {
        ++openCount
    }

    @Synchronized
    fun exit() {
        --openCount
        // Clamped at zero so an unmatched exit() cannot leave the count negative and hold back
        // later callbacks.
        if (openCount <= 0) {
            openCount = 0
            // Callbacks run on the thread of the last exit(), while the lock is still held.
            for (x in callbacks) {
                x()
            }
            callbacks.clear()
        }
    }
}
