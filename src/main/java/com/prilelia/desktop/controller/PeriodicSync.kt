/*
 * One shared scheduler: the first getInstance starts a daemon timer that posts a timed sync to the
 * JavaFX thread at each interval. It uses the context from the latest getInstance call.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.network.SyncType
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Timer
import java.util.TimerTask
import javafx.application.Platform
import javafx.stage.Window

/**
 * The timed sync: every 15 minutes a sync of all accounts runs in the background (Google calendars
 * only when their own interval is due). Also checks for updates on request.
 */
object PeriodicSync {
    /**
     * 15 × 60 × 1000 = 900000 ms, used both as the first delay and as the period.
     */
    private const val INTERVAL_MILLIS = 15 * 60 * 1000L

    @JvmField
    var timer: Timer? = null

    private var context: ViewContext? = null

    @JvmStatic
    @Synchronized
    fun getInstance(context: ViewContext, window: Window?): PeriodicSync {
        this.context = context
        if (timer == null) {
            timer = Timer("PeriodicSync", true).apply {
                schedule(object : TimerTask() {
                    override fun run() {
                        Platform.runLater { PeriodicSync.context?.actionsManager?.startSync(false, SyncType.SYNC_TIMED) }
                    }
                }, INTERVAL_MILLIS, INTERVAL_MILLIS)
            }
        }
        return this
    }

    fun checkForUpdates(always: Boolean, window: Window?) {
        // Before any getInstance call, context is null and nothing is checked.
        context?.let { UpdateChecker.checkForUpdates(it, always, window) }
    }
}
