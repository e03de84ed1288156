/*
 * Which items changed is ignored: every call, with any number of items, runs
 * reminderHelper.updateTaskReminders over the Controller's whole calendarData.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.Callback3
import com.prilelia.desktop.model.CalendarItem2

/**
 * Brings the task reminders up to date when tasks change.
 */
class TasksChangeListenerImpl(private val controller: Controller) : Callback3<CalendarItem2> {
    override fun changed(vararg items: CalendarItem2) {
        controller.reminderHelper.updateTaskReminders(controller.calendarData)
    }
}
