/*
 * Round-trips events through IcsConverter on the Berlin-zone database from
 * CalendarDataTestSupport. The first test writes a recurring event with a reminder and an all-day
 * event to iCalendar text, imports it into a second calendar and compares the occurrences and
 * fields. The second test feeds hand-written text to readEvents to check durations, date-only
 * starts, folded lines, escapes and RECURRENCE-ID overrides.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.foundation.SecretStore
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.persistency.CalendarDataTestSupport.at
import com.prilelia.desktop.persistency.CalendarDataTestSupport.calendar
import com.prilelia.desktop.persistency.CalendarDataTestSupport.event
import com.prilelia.desktop.persistency.CalendarDataTestSupport.newData
import com.prilelia.desktop.persistency.CalendarDataTestSupport.show
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.PrintWriter
import java.io.StringWriter
import java.text.ParseException

/**
 * Events to iCalendar text and back.
 */
class IcsConverterTest {

    @Test
    fun savedIcsImportsAsTheSameEvents() {
        val data = newData()
        val work = calendar(data, "Work")
        val imported = calendar(data, "Imported")
        // The title holds a semicolon, quotes and a comma to test escaping. Four weekly
        // occurrences with the second one excluded leave three.
        val series = event(work, "Team; \"sync\", weekly", "2024-03-04 10:00", "2024-03-04 11:00",
            recurrence = "RRULE:FREQ=WEEKLY;COUNT=4\nEXDATE;TZID=Europe/Berlin:20240311T100000\n")
        series.location = "Room 4"
        // The long comment, with a line break and a two-byte character, forces line folding.
        series.comment = "Agenda:\n1. Überblick über alle laufenden Vorhaben, Risiken, Termine und offene Fragen der Woche"
        data.saveEvent(series)
        DatabaseAccess.getInstance().save(Reminder().also { it.fkEvent = series.pk; it.minutes = 15 })
        val allDay = event(work, "Holiday", "2024-03-29 00:00", "2024-04-02 00:00", allDay = true)

        val out = StringWriter()
        IcsConverter.writeEvent(SecretStore(), PrintWriter(out), data, data.getEvent(series.pk))
        // The series is written with writeEvent and the all-day event with toIcs, and the joined
        // text is read as one input.
        val text = out.toString() + IcsConverter.toIcs(listOf(allDay), data)
        // Every line must fit the 75-octet limit of iCalendar, counted in UTF-8 bytes, so the Ü
        // counts as two.
        assertTrue(text.split("\r\n").all { it.toByteArray().size <= 75 })

        for (e in IcsConverter.readEvents(text, data)) {
            e.fkCalendar = imported.pk
            data.saveEvent(e)
        }
        data.calendarBarInUse = true
        // Hiding the source calendar leaves only the imported copies in the listing.
        data.hideCalendar(work, false)
        val copies = data.getEvents(at("2024-03-01 00:00"), at("2024-05-01 00:00"))

        assertEquals(listOf("2024-03-04 10:00", "2024-03-18 10:00", "2024-03-25 10:00", "2024-03-29 00:00"), copies.map { show(it.startTime) })
        // The all-day copy keeps its exclusive end at midnight after its last day.
        assertEquals(listOf("2024-04-02 00:00"), copies.filter { it.isAllday }.map { show(it.endTime) })
        val copy = data.getEvent(copies[0])
        assertEquals(series.title, copy.title)
        assertEquals(series.location, copy.location)
        assertEquals(series.comment, copy.comment)
        assertEquals(listOf(15), copy.getReminders(null, data).map { it.minutes })
    }

    @Test
    fun readsDurationsDateOnlyEventsAndChangedOccurrences() {
        val data = newData()
        val text = "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nUID:a1\r\nDTSTART:20240105T080000Z\r\nDURATION:PT1H30M\r\nSUMMARY:Call\\, then\r\n  notes\r\nEND:VEVENT\r\n" +
            "BEGIN:VEVENT\r\nUID:a2\r\nDTSTART;VALUE=DATE:20240110\r\nSUMMARY:Fair\r\nEND:VEVENT\r\n" +
            "BEGIN:VEVENT\r\nUID:a3\r\nRECURRENCE-ID;TZID=Europe/Berlin:20240115T090000\r\nDTSTART;TZID=Europe/Berlin:20240116T090000\r\nDTEND;TZID=Europe/Berlin:20240116T100000\r\nSUMMARY:Moved\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"

        val events = IcsConverter.readEvents(text, data)

        // Unfolding removes the first space of the continuation line and keeps the second, and the
        // escaped comma is unescaped, giving "Call, then notes".
        assertEquals(listOf("Call, then notes", "Fair", "Moved"), events.map { it.title })
        // 08:00 UTC plus 1 h 30 min is 09:30 UTC, which is 10:30 in Berlin in winter (UTC+1).
        assertEquals("2024-01-05 10:30", show(events[0].endTime))
        assertTrue(events[1].isAllday)
        // A date-only start without an end lasts one day, ending at the next midnight.
        assertEquals("2024-01-11 00:00", show(events[1].endTime))
        assertEquals("2024-01-15 09:00", show(events[2].origStartTime))
        // RECURRENCE-ID becomes origStartTime and the UID becomes fkOrigEventID, linking the
        // override to its series.
        assertEquals("a3", events[2].fkOrigEventID)
        // Text with no VCALENDAR wrapper and no final line break is rejected with ParseException.
        assertThrows(ParseException::class.java) { IcsConverter.readEvents("BEGIN:VEVENT\r\nSUMMARY:x\r\nEND:VEVENT", data) }
    }
}
