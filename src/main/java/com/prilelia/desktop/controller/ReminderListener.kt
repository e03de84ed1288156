/*
 * Every change notice recomputes the reminders through the Controller's reminderHelper over its
 * current calendarData; the notice itself carries nothing.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.CalendarFilterListener

/**
 * Brings the reminders up to date after events were saved or deleted.
 */
class ReminderListener(private val controller: Controller) : CalendarFilterListener {
    override fun changed() {
        controller.reminderHelper.updateReminders(controller.calendarData)
    }
}
