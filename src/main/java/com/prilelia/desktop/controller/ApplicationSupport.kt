/*
 * Two shutdown helpers shared by the quit command and the close box. One writes the window
 * geometry into the properties, and the other stops every background thread pool. They share no
 * state.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.WindowStateHelper
import com.prilelia.desktop.model.DatabaseCleanup
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import javafx.stage.Stage

/**
 * The steps of ending the program that the main window's quit command and the close box share.
 */
object ApplicationSupport {

    /**
     * Stores the window's position, size and maximized state, in the array read at start and in
     * the single keys read when the window is restored.
     */
    @JvmStatic
    fun saveWindowState(stage: Stage?) {
        // With no stage nothing is written, so the values saved earlier remain.
        if (stage == null) {
            return
        }
        // Doubles are truncated to whole pixels, and the fifth slot is 1 when maximized. For
        // example, a maximized window at 10.7,20 that is 1280.6 by 800 wide stores [10, 20, 1280,
        // 800, 1].
        val pos = intArrayOf(stage.x.toInt(), stage.y.toInt(), stage.width.toInt(), stage.height.toInt(),
                if (WindowStateHelper.isMaximized(stage)) 1 else 0)
        PropertyUtils.setIntArrayProperty("dskwinpossize", pos)
        // Width and height are also written under their own keys, truncated the same way.
        PropertyUtils.setIntProperty("dskwinwidth", stage.width.toInt())
        PropertyUtils.setIntProperty("dskwinheight", stage.height.toInt())
        PropertyUtils.setBooleanValue("dskwinmax", stage.isMaximized)
    }

    /**
     * Interrupts the work of every background executor of the program.
     */
    @JvmStatic
    fun stopExecutors() {
        // shutdownNow interrupts running tasks and drops queued ones without waiting for them to
        // finish, so work may still be running when this returns.
        listOf(CalendarData.executor, CalendarData.backgroundExecutor, CalendarData.tasksExecutor, CalendarData.networkExecutor,
                CalendarData.ioExecutor, CalendarData.syncExecutor, CalendarData.refreshExecutor, CalendarData.searchExecutor,
                DatabaseCleanup.serialPool, DatabaseCleanup.parallelPool, MailManager.executor, MailManager.relatedExecutor)
                .forEach { it.shutdownNow() }
    }
}
