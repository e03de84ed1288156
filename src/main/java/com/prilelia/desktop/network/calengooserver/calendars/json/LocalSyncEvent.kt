/*
 * Converts events both ways. The constructor fills the fields from a stored event, and
 * copyIntoEvent writes them back into an event. copyReminderIntoEvent then replaces that event's
 * reminders. It needs the event's pk, so the event must be saved between the two copy calls.
 */
package com.prilelia.desktop.network.calengooserver.calendars.json

import com.prilelia.desktop.model.db.BaseReminder
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import java.util.Date

/**
 * An event as the local sync server exchanges it with the phone app (JSON). Times are epoch
 * milliseconds; reminders are minutes before the start. A deleted event removes the local one.
 */
class LocalSyncEvent() {
    var identifier: String? = null
    var deleted: Boolean = false
    var title: String? = null
    var location: String? = null
    var description: String? = null
    var startTime: Long = 0
    var endTime: Long = 0
    var allDay: Boolean = false
    var timeZone: String? = null
    var recurrence: String? = null
    var origEventIdentifier: String? = null
    var origStartTime: Long? = null
    var reminders: List<Int>? = null

    constructor(event: Event, reminders: List<Reminder>?, calendarData: CalendarData) : this() {
        identifier = event.identifier
        deleted = event.deleted
        title = event.title
        location = event.location
        description = event.comment
        // A missing start or end becomes 0, which copyIntoEvent later turns into the epoch, not
        // null.
        startTime = event.startTime?.time ?: 0
        endTime = event.endTime?.time ?: 0
        allDay = event.allday
        // Without a start zone, the calendar data's zone is sent.
        timeZone = event.startTimeZone ?: calendarData.timeZoneId
        recurrence = event.recurrence
        origEventIdentifier = event.fkOrigEventID
        origStartTime = event.origStartTime?.time
        // Reminders given to the constructor win; otherwise the event's own are read. Each is
        // turned into minutes before the event's start.
        this.reminders = (reminders ?: event.getReminders(null, null)).map { it.getInMinutes(event.startTime) }
    }

    /**
     * deleted and the reminder list are not written here; only hasReminders is derived from the
     * list.
     */
    fun copyIntoEvent(event: Event) {
        event.identifier = identifier
        event.title = title
        event.location = location
        event.comment = description
        event.startTime = Date(startTime)
        event.endTime = Date(endTime)
        event.allday = allDay
        event.startTimeZone = timeZone
        // The single zone is used for both start and end.
        event.endTimeZone = timeZone
        event.recurrence = recurrence
        event.fkOrigEventID = origEventIdentifier
        event.origStartTime = origStartTime?.let { Date(it) }
        event.hasReminders = !reminders.isNullOrEmpty()
    }

    /**
     * Replaces the stored reminders of the (saved) event by the ones sent.
     */
    fun copyReminderIntoEvent(event: Event) {
        // A null list keeps the stored reminders; an empty list deletes them all. Every new
        // reminder is a popup.
        val reminders = reminders ?: return
        DatabaseAccess.getInstance().deleteWhere("fkEvent=?", Reminder::class.java, listOf(event.pk))
        for (minutes in reminders) {
            val reminder = Reminder()
            reminder.fkEvent = event.pk
            reminder.minutes = minutes
            reminder.method = BaseReminder.ReminderMethod.POPUP
            DatabaseAccess.getInstance().save(reminder)
        }
    }
}
