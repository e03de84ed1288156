/*
 * Counts running syncs in an AtomicInteger, raised on each start and lowered on each finish; after
 * each change the FX thread sets the indicator's visibility from the count it reads when it runs.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.network.SyncListener
import com.prilelia.desktop.network.SyncType
import javafx.application.Platform
import javafx.scene.control.ProgressIndicator
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shows the main window's progress indicator while at least one calendar sync runs.
 */
class SyncProgressIndicator(private val indicator: ProgressIndicator) : SyncListener {
    private val running = AtomicInteger()

    override fun syncStarted(calendar: String?, syncType: SyncType?) {
        running.incrementAndGet()
        Platform.runLater { indicator.isVisible = running.get() > 0 }
    }

    override fun syncFinished(success: Boolean, firstWriteBehindError: String?, justDefaultCalendars: Boolean, dataStoreWriteBehind: Exception?,
                              duringLogin: Boolean, executer: Any?, vararg syncFlags: SyncFlag) {
        // Floored at zero, so a finish without a start cannot leave the count at -1 and keep the
        // indicator hidden during the next sync.
        running.updateAndGet { Math.max(0, it - 1) }
        Platform.runLater { indicator.isVisible = running.get() > 0 }
    }
}
