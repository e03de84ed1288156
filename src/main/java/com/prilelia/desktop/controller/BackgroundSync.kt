/*
 * Keeps at most one daemon timer per process. Each minute it checks the database for any event
 * marked for upload and asks the controller to upload only when one exists. start is synchronized
 * and returns early once a timer exists, so later calls keep the first controller.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.DatabaseAccess
import java.util.Timer
import java.util.TimerTask

/**
 * Sends local calendar changes in the background: once a minute, when events wait for upload, the
 * controller uploads them.
 */
object BackgroundSync {
    private const val INTERVAL_MILLIS = 60 * 1000L

    @JvmField
    var timer: Timer? = null

    @JvmStatic
    @Synchronized
    fun start(controller: AccountSyncController) {
        if (timer != null) return
        // A daemon timer thread does not keep the JVM alive at exit; the first check runs one
        // interval after start.
        timer = Timer("BackgroundSync", true).apply {
            schedule(object : TimerTask() {
                override fun run() {
                    try {
                        // findFirst only asks whether at least one event waits, so no full list is
                        // loaded each minute.
                        if (DatabaseAccess.getInstance().findFirst(Event::class.java, "needsUpload=TRUE", listOf()) != null) {
                            controller.uploadChanges()
                        }
                    } catch (e: Exception) {
                        // Catching everything keeps the timer running, because an exception
                        // escaping run would cancel the Timer and stop all later checks.
                        e.printStackTrace()
                    }
                }
            }, INTERVAL_MILLIS, INTERVAL_MILLIS)
        }
    }
}
