/*
 * Checks the events CalendarData returns for a day or a range against a fresh database. The data
 * is built with CalendarDataTestSupport helpers that take times as strings in the form read by at
 * and printed by show. Tests cover weekly recurrence with moved and deleted exceptions, day
 * boundaries, the preload cache and a save racing with it, and the days reported to listeners.
 * getEvents with one instant returns the events of that day; with two it returns the range ordered
 * by start.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.controller.EventDay
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.CustomerNotification
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarDataTestSupport.at
import com.prilelia.desktop.persistency.CalendarDataTestSupport.calendar
import com.prilelia.desktop.persistency.CalendarDataTestSupport.event
import com.prilelia.desktop.persistency.CalendarDataTestSupport.exception
import com.prilelia.desktop.persistency.CalendarDataTestSupport.newData
import com.prilelia.desktop.persistency.CalendarDataTestSupport.show
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Events of days and ranges through CalendarData and the listeners told which
 * days changed.
 */
class CalendarDataEventsTest {

    /**
     * Recurrence text in iCalendar form: start and end one hour apart in the Europe/Berlin zone,
     * repeating weekly on Mondays.
     */
    private val weeklyMondays = "DTSTART;TZID=Europe/Berlin:20240304T100000\nDTEND;TZID=Europe/Berlin:20240304T110000\nRRULE:FREQ=WEEKLY;BYDAY=MO\n"

    @Test
    fun monthShowsOccurrencesWithoutMovedAndDeletedOnes() {
        val data = newData()
        val work = calendar(data, "Work")
        val hidden = calendar(data, "Hidden", visible = false)
        val master = event(work, "Jour fixe", "2024-03-04 10:00", "2024-03-04 11:00", recurrence = weeklyMondays)
        // Of the four Monday occurrences in the month, the second is moved to the next day at
        // 15:00 and the third is deleted.
        exception(master, "2024-03-11 10:00", "2024-03-12 15:00", "2024-03-12 16:00", deleted = false)
        exception(master, "2024-03-18 10:00", "2024-03-18 10:00", "2024-03-18 11:00", deleted = true)
        event(work, "Holiday", "2024-03-20 00:00", "2024-03-21 00:00", allDay = true)
        event(hidden, "Not shown", "2024-03-06 09:00", "2024-03-06 10:00")
        event(work, "Deleted", "2024-03-07 09:00", "2024-03-07 10:00").also { it.deleted = true; DatabaseAccess.getInstance().save(it) }

        // Expected are the first and fourth occurrences, the moved one under its changed title,
        // and the all-day event. The event of the invisible calendar and the deleted event are
        // left out.
        val month = data.getEvents(at("2024-03-01 00:00"), at("2024-04-01 00:00"))

        assertEquals(
            listOf("2024-03-04 10:00 Jour fixe", "2024-03-12 15:00 Jour fixe (changed)", "2024-03-20 00:00 Holiday", "2024-03-25 10:00 Jour fixe"),
            month.map { show(it.startTime) + " " + it.title })
        // The moved occurrence is found on its new day, and nothing remains on its old one.
        assertEquals(listOf("Jour fixe (changed)"), data.getEvents(at("2024-03-12 12:00")).map { it.title })
        assertTrue(data.getEvents(at("2024-03-11 12:00")).isEmpty())
    }

    @Test
    fun occurrencesKeepTheirWallClockTimeAcrossDaylightSaving() {
        val data = newData()
        val master = event(calendar(data, "Work"), "Jour fixe", "2024-03-04 10:00", "2024-03-04 11:00", recurrence = weeklyMondays)

        // The range crosses the change to daylight saving time, yet every occurrence starts at
        // 10:00, and the one after the change still ends at 11:00.
        val april = data.getEvents(at("2024-03-25 00:00"), at("2024-04-09 00:00"))

        assertEquals(listOf("2024-03-25 10:00", "2024-04-01 10:00", "2024-04-08 10:00"), april.map { show(it.startTime) })
        assertEquals(listOf("2024-04-01 11:00"), april.filter { show(it.startTime).startsWith("2024-04-01") }.map { show(it.endTime) })
        // An occurrence is found again by the key reminders use.
        val key = april[1].getIntentPk(null as com.prilelia.desktop.model.db.Account?, null as com.prilelia.desktop.model.db.Calendar?)
        // findEvent resolves the key to the same occurrence, and getEvent of an occurrence gives
        // back its master.
        assertEquals("2024-04-01 10:00", show(data.findEvent(key).startTime))
        assertEquals(master.pk, data.getEvent(april[1]).pk)
    }

    @Test
    fun allDayAndTimedEventsCoverTheirDaysInTheProgramsZone() {
        val data = newData()
        val work = calendar(data, "Work")
        event(work, "Trip", "2024-01-05 00:00", "2024-01-07 00:00", allDay = true)
        event(work, "Night shift", "2024-01-10 23:30", "2024-01-11 00:30")
        event(work, "Ends at midnight", "2024-01-12 22:00", "2024-01-13 00:00")

        // The all-day event's end is exclusive: it shows on its middle day but not on the day it
        // ends.
        assertEquals(listOf("Trip"), data.getEvents(at("2024-01-06 12:00")).map { it.title })
        assertTrue(data.getEvents(at("2024-01-07 12:00")).isEmpty())
        // A timed event running past midnight shows on the next day, one ending exactly at
        // midnight does not, and only the first counts as multi-day.
        assertEquals(listOf("Night shift"), data.getEvents(at("2024-01-11 08:00")).map { it.title })
        assertTrue(data.getEvents(at("2024-01-13 08:00")).isEmpty())
        assertTrue(data.isMultiDay(at("2024-01-10 23:30"), at("2024-01-11 00:30")))
        assertTrue(!data.isMultiDay(at("2024-01-12 22:00"), at("2024-01-13 00:00")))
    }

    @Test
    fun cachedRangeAnswersLikeTheDatabaseAndForgetsChanges() {
        val data = newData()
        val work = calendar(data, "Work")
        event(work, "First", "2024-05-02 09:00", "2024-05-02 10:00")
        // The range is preloaded first; the event saved afterwards must still appear in the answer
        // for its day.
        data.preloadEvents(at("2024-05-01 00:00"), at("2024-06-01 00:00"))
        data.saveEvent(Event().also { it.fkCalendar = work.pk; it.title = "Second"; it.startTime = at("2024-05-02 11:00"); it.endTime = at("2024-05-02 12:00") })

        assertEquals(listOf("First", "Second"), data.getEvents(at("2024-05-02 00:00")).map { it.title })
    }

    @Test
    fun anEventSavedWhileAPreloadReadsIsNotHiddenByIt() {
        newData()
        val eventsRead = CountDownLatch(1)
        val saved = CountDownLatch(1)
        var preloading: Thread? = null
        // The override blocks only the preloading thread, after it has read the events and before
        // it reads the birthdays, which leaves the main thread room to save.
        val data = object : CalendarData(null, null) {
            // The birthdays are read after the events: there the preload waits until the save is done.
            override fun getDefaultCalendar(): Calendar? {
                if (Thread.currentThread() === preloading) {
                    eventsRead.countDown()
                    saved.await()
                }
                return super.getDefaultCalendar()
            }
        }
        // Without birthdays shown the hook may never run on the preload thread, and
        // eventsRead.await would then wait forever.
        data.setDisplayContactsBirthdays(true)
        val work = calendar(data, "Work")
        event(work, "First", "2024-05-02 09:00", "2024-05-02 10:00")
        // Created unstarted so that preloading is set before the thread can reach the check in the
        // hook.
        val preload = thread(start = false) { data.preloadEvents(at("2024-05-01 00:00"), at("2024-06-01 00:00")) }
        preloading = preload
        preload.start()
        // The preload is paused here; the save and the release of the latch follow in that order,
        // then join waits for the preload to finish.
        eventsRead.await()
        data.saveEvent(Event().also { it.fkCalendar = work.pk; it.title = "Second"; it.startTime = at("2024-05-02 11:00"); it.endTime = at("2024-05-02 12:00") })
        saved.countDown()
        preload.join()

        // The preload finishing last must not hide Second.
        assertEquals(listOf("First", "Second"), data.getEvents(at("2024-05-02 00:00")).map { it.title })
    }

    @Test
    fun listenersAreToldTheDaysOfSavedMovedAndDeletedEvents() {
        val data = newData()
        val work = calendar(data, "Work")
        val master = event(work, "Jour fixe", "2024-03-04 10:00", "2024-03-04 11:00", recurrence = weeklyMondays)
        val changed = ArrayList<String>()
        // Records each notification: the days as a comma-joined list, or all, or filter.
        data.addCalendarDataListener(object : CalendarDataListener2 {
            override fun changedDays(vararg days: EventDay) {
                changed.add(days.joinToString(",") { show(it.date).substring(0, 10) })
            }

            override fun calendarDataChanged() {
                changed.add("all")
            }

            override fun calendarDataFilterChanged() {
                changed.add("filter")
            }
        })

        // Runs from 10:00 to 11:00 the next day, 25 hours, so saving it reports two days.
        val e = Event().also { it.fkCalendar = work.pk; it.title = "Dentist"; it.startTime = at("2024-03-05 10:00"); it.endTime = at("2024-03-06 11:00") }
        data.saveEvent(e)
        // Moved three days later it keeps its 25 hours, so the two old days and the two new days
        // are reported together.
        data.moveEvent(e, at("2024-03-08 10:00"), false, false, null)
        // Exactly one event, the weekly occurrence, falls on that day, and deleting it reports
        // that day alone.
        data.deleteEvent(data.getEvents(at("2024-03-11 00:00")).single())
        // Saving the recurring master reports all; hiding the calendar while the calendar bar is
        // in use reports filter.
        data.saveEvent(data.getEvent(master.pk))
        data.calendarBarInUse = true
        data.hideCalendar(work, true)

        assertEquals(listOf("2024-03-05,2024-03-06", "2024-03-05,2024-03-06,2024-03-08,2024-03-09", "2024-03-11", "all", "filter"), changed)
        assertTrue(data.getEvents(at("2024-03-08 12:00")).isEmpty())
        // Once the calendar is shown again the moved event returns, while the deleted occurrence
        // stays away.
        data.showCalendar(work, false)
        assertEquals(listOf("Dentist"), data.getEvents(at("2024-03-08 12:00")).map { it.title })
        assertTrue(data.getEvents(at("2024-03-11 12:00")).isEmpty())
    }

    @Test
    fun savingAStoredEventKeepsItsCustomerNotifications() {
        val data = newData()
        val stored = event(calendar(data, "Work"), "Visit", "2024-05-02 09:00", "2024-05-02 10:00")
        val notification = CustomerNotification()
        notification.fkEvent = stored.pk
        notification.receiver = "ann@example.com"
        notification.minutes = 30
        // Saved straight through DatabaseAccess, not through CalendarData.
        DatabaseAccess.getInstance().save(notification)

        // The event is read again, as the views read it before a change is saved.
        val loaded = data.getEvent(stored.pk)
        loaded.title = "Visit at Ann's"
        data.saveEvent(loaded)

        // The notification row with its 30 minutes is still there after the save.
        assertEquals(listOf(30), DatabaseAccess.getInstance().findWhere(CustomerNotification::class.java, "fkEvent=?", stored.pk).map { it.minutes })
    }
}
