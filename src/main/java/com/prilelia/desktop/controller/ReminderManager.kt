/*
 * Keeps one timestamp, lastCheck, so each call only looks at the interval since the previous one;
 * both methods are synchronized on the instance, so two callers cannot take the same interval.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.persistency.CalendarData
import java.util.Date
import java.util.ResourceBundle

/**
 * Finds the reminders that have become due since the last look and hands them to the
 * notifications manager, which stores them until they are dismissed.
 */
class ReminderManager(val bundle: ResourceBundle, calendarData: CalendarData) {

    /**
     * Starts at the calendar's time when the manager is made, so updateReminders does not add
     * reminders that were due before that.
     */
    private var lastCheck: Date = calendarData.now

    /**
     * Drops notifications of deleted or past items, then adds the ones due in (last look, now].
     */
    @Synchronized
    fun updateReminders(calendarData: CalendarData) {
        calendarData.notificationsManager.processReminders()
        val now = calendarData.now
        // With the clock unchanged or set back nothing is added and lastCheck stays: lastCheck
        // 10:05 with now 10:00 returns here, and the next call after 10:05 covers (10:05, now].
        if (!now.after(lastCheck)) {
            return
        }
        val from = lastCheck
        // Moved on before adding: adding tells the listeners, which look again.
        lastCheck = now
        val due = calendarData.getDueNotifications(from, now)
        if (due.isNotEmpty()) {
            calendarData.notificationsManager.addNotifications(due)
        }
    }

    /**
     * Drops the notifications of tasks that were completed or deleted.
     */
    @Synchronized
    fun updateTaskReminders(calendarData: CalendarData) {
        calendarData.notificationsManager.processReminders()
    }
}
