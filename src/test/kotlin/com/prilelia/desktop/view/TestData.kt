/*
 * Creates local accounts, calendars and events in whatever database is current. Calendars are
 * saved directly and then reloaded into CalendarData. Events go through CalendarData.saveEvent, so
 * the program's own saving path runs. The hours helper builds times as millisecond offsets from a
 * day's start.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import java.util.Date

/**
 * Stores accounts, calendars and events the way the program does.
 */
object TestData {

    /**
     * Every call saves a new local account of its own. The color is packed as 0xRRGGBB, so the
     * default 0x3366cc gives red 0x33, green 0x66 and blue 0xcc.
     */
    fun calendar(calendarData: CalendarData, name: String, color: Int = 0x3366cc): Calendar {
        val account = Account()
        account.name = "Local"
        account.accountType = Account.AccountType.LOCAL_CALENDAR
        DatabaseAccess.getInstance().save(account)
        val calendar = Calendar()
        calendar.fkAccount = account.pk
        calendar.name = name
        calendar.calendarType = Calendar.CalendarType.LOCAL
        calendar.colorR = color shr 16 and 0xff
        calendar.colorG = color shr 8 and 0xff
        calendar.colorB = color and 0xff
        DatabaseAccess.getInstance().save(calendar)
        // The calendars are reloaded so that CalendarData knows the new calendar before any event
        // is saved into it.
        calendarData.loadCalendars()
        return calendar
    }

    /**
     * Adds fractional hours as milliseconds: 9.25 gives 33 300 000 ms, which is 9:15 after day;
     * calendarData is not read.
     */
    fun hours(calendarData: CalendarData, day: Date, hours: Double): Date = Date(day.time + (hours * 3600000).toLong())

    fun event(calendarData: CalendarData, calendar: Calendar, title: String, start: Date, end: Date,
              location: String? = null, comment: String? = null): Event {
        val event = Event()
        event.title = title
        event.fkCalendar = calendar.pk
        event.startTime = start
        event.endTime = end
        event.location = location
        event.comment = comment
        calendarData.saveEvent(event)
        return event
    }

    fun allDayEvent(calendarData: CalendarData, calendar: Calendar, title: String, day: Date): Event {
        val event = Event()
        event.title = title
        event.fkCalendar = calendar.pk
        event.isAllday = true
        event.startTime = day
        // An all-day event ends at the start of the next day.
        event.endTime = calendarData.addDays(1, day)
        calendarData.saveEvent(event)
        return event
    }
}
