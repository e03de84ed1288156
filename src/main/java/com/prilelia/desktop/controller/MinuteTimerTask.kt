/*
 * Feeds the controller's calendar data to its reminder helper on each timer run, and tolerates a
 * helper that is not yet set up.
 */
package com.prilelia.desktop.controller

import java.util.TimerTask

/**
 * Runs every minute: looks for reminders that have become due, once the reminders are set up.
 */
class MinuteTimerTask(private val controller: Controller) : TimerTask() {
    override fun run() {
        val reminders = try {
            controller.reminderHelper
        } catch (e: UninitializedPropertyAccessException) {
            return
        }
        try {
            reminders.updateReminders(controller.calendarData)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
