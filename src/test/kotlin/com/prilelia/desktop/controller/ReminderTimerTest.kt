/*
 * Checks the main window's minute timer against reminders stored in the database. Each test builds
 * a Controller with fresh calendar data and a ReminderManager, then saves events with reminders.
 * It runs MinuteTimerTask once directly instead of waiting for a timer. It then reads which event
 * keys the notifications manager holds as active; these keys are event primary keys as strings.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.model.db.SnoozedReminder
import com.prilelia.desktop.persistency.CalendarDataTestSupport
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.ViewTestSupport
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * The main window's minute timer finds the reminders that became due.
 */
class ReminderTimerTest {

    /**
     * The timer task works only through the bundle, the calendar data and the reminder helper, so
     * those are all this Controller is given.
     */
    private fun controllerWithReminders(): Controller {
        val bundle = ViewTestSupport.bundle
        val controller = Controller()
        controller.resourceBundle = bundle
        controller.calendarData = CalendarDataTestSupport.newData()
        controller.reminderHelper = ReminderManager(bundle, controller.calendarData)
        return controller
    }

    /**
     * A reminder is due its number of minutes before the start. Starting in 60 s with a 1-minute
     * reminder is due now. Starting in one hour with a 10-minute reminder is due 50 minutes from
     * now.
     */
    private fun eventWithReminder(controller: Controller, startsIn: Long, minutes: Int): String {
        val calendar = CalendarDataTestSupport.calendar(controller.calendarData, "Work")
        val event = com.prilelia.desktop.model.db.Event()
        event.fkCalendar = calendar.pk
        event.title = "Review"
        event.startTime = Date(System.currentTimeMillis() + startsIn)
        event.endTime = Date(event.startTime.time + 3600_000L)
        DatabaseAccess.getInstance().save(event)
        val reminder = Reminder()
        reminder.fkEvent = event.pk
        reminder.minutes = minutes
        DatabaseAccess.getInstance().save(reminder)
        return event.pk.toString()
    }

    private fun active(controller: Controller) = controller.calendarData.notificationsManager.activeNotifications.map { it.eventPk }

    @Test
    fun minuteTimerFindsDueReminderOnceAndNotOneStillAhead() {
        val controller = controllerWithReminders()
        val due = eventWithReminder(controller, 60_000L, 1)
        val ahead = eventWithReminder(controller, 3600_000L, 10)
        // The short sleep moves the clock past the moments just saved, so the first reminder's due
        // time is strictly in the past.
        Thread.sleep(5)

        MinuteTimerTask(controller).run()
        assertEquals(listOf(due), active(controller))
        assertTrue(ahead !in active(controller))

        // Dismissed, it does not come back on the next minute.
        controller.calendarData.notificationsManager.dismissByEventPk(due)
        MinuteTimerTask(controller).run()
        assertEquals(emptyList<String>(), active(controller))
    }

    @Test
    fun snoozedReminderComesBackWhenItsTimeHasCome() {
        val controller = controllerWithReminders()
        val key = eventWithReminder(controller, 3600_000L, 10)
        val snoozed = SnoozedReminder()
        snoozed.eventPk = key
        // Snoozed until one millisecond from now. After the 5 ms sleep that moment has passed, so
        // the reminder becomes active even though the event's own reminder is still about 50
        // minutes away.
        snoozed.snoozedUntil = Date(System.currentTimeMillis() + 1)
        DatabaseAccess.getInstance().save(snoozed)
        Thread.sleep(5)

        MinuteTimerTask(controller).run()
        assertEquals(listOf(key), active(controller))
    }
}
