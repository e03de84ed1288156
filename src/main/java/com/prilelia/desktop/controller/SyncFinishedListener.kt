/*
 * An AtomicBoolean lets only the first syncFinished call, from whichever thread, run the runnable,
 * whether that sync succeeded or failed; later finishes do nothing, and the flag is never reset.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.network.SyncListener
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs the start-up work that waits for the first calendar sync, once, when that sync has finished.
 */
class SyncFinishedListener(private val controller: Controller, private val runnable: Runnable) : SyncListener {
    private val done = AtomicBoolean()

    override fun syncFinished(success: Boolean, firstWriteBehindError: String?, justDefaultCalendars: Boolean, dataStoreWriteBehind: Exception?,
                              duringLogin: Boolean, executer: Any?, vararg syncFlags: SyncFlag) {
        if (done.compareAndSet(false, true)) {
            runnable.run()
        }
    }
}
