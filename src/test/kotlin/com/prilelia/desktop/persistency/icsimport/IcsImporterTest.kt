/*
 * Imports a small iCalendar text into a fresh calendar and checks the stored Event rows: a weekly
 * series, one moved occurrence linked back to it, and a two-day all-day event. The first test
 * imports from a temporary file with IcsImporter and counts its callbacks. It then imports edited
 * text through IcsFileImporter and expects the rows to be updated by UID, not added. The second
 * test checks that two moved occurrences of one series are both kept.
 */
package com.prilelia.desktop.persistency.icsimport

import com.prilelia.desktop.foundation.SecretStore
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarDataTestSupport
import com.prilelia.desktop.persistency.CalendarDataTestSupport.at
import com.prilelia.desktop.persistency.DatabaseAccess
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IcsImporterTest {

    /**
     * Both team-1 blocks share a UID; the one with RECURRENCE-ID replaces the series' second
     * weekly occurrence, moving it from 10:00 to 14:00. The trip uses DATE values, so it is
     * all-day, and because DTEND is exclusive it covers two days.
     */
    private val ics = """
        BEGIN:VCALENDAR
        VERSION:2.0
        BEGIN:VEVENT
        UID:team-1
        SUMMARY:Team meeting
        DTSTART;TZID=Europe/Berlin:20240304T100000
        DTEND;TZID=Europe/Berlin:20240304T110000
        RRULE:FREQ=WEEKLY;COUNT=4
        END:VEVENT
        BEGIN:VEVENT
        UID:team-1
        RECURRENCE-ID;TZID=Europe/Berlin:20240311T100000
        SUMMARY:Team meeting (moved)
        DTSTART;TZID=Europe/Berlin:20240311T140000
        DTEND;TZID=Europe/Berlin:20240311T150000
        END:VEVENT
        BEGIN:VEVENT
        UID:trip-2
        SUMMARY:Trip
        LOCATION:Hamburg
        DTSTART;VALUE=DATE:20240306
        DTEND;VALUE=DATE:20240308
        END:VEVENT
        END:VCALENDAR
    """.trimIndent()

    /**
     * Reads the rows directly from the database by calendar key, without going through
     * CalendarData.
     */
    private fun stored(calendarPk: Int) = DatabaseAccess.getInstance().findWhere(Event::class.java, "fkCalendar=?", calendarPk)

    @Test
    fun importedEventsAreShownAndAReimportUpdatesThem() {
        val data = CalendarDataTestSupport.newData()
        val calendar = CalendarDataTestSupport.calendar(data, "Imported")
        val file = File.createTempFile("import", ".ics")
        file.writeText(ics)
        var told = 0
        // Three callbacks are expected, one for each of the three VEVENT blocks.
        IcsImporter(file.path, calendar, data, SecretStore(), false, true).performImport { told++ }
        assertEquals(3, told)

        val rows = stored(calendar.pk)
        assertEquals(3, rows.size)
        // The series row is the team-1 row without origStartTime; the moved row carries the start
        // it replaces and points at the series through fkOrigEvent.
        val series = rows.single { it.icaluid == "team-1" && it.origStartTime == null }
        val moved = rows.single { it.origStartTime != null }
        assertEquals(series.pk, moved.fkOrigEvent)
        assertEquals(at("2024-03-11 10:00"), moved.origStartTime)
        // The import asked for default reminders for events without alarms.
        assertTrue(series.getReminders(null, data).isNotEmpty())

        // The moved occurrence is shown at its new time instead of the series' one.
        val titlesOn11th = data.getEvents(at("2024-03-11 00:00")).map { it.title to it.startTime }
        assertEquals(listOf("Team meeting (moved)" to at("2024-03-11 14:00")), titlesOn11th)
        // The all-day trip still shows on its second day, because its exclusive end is the
        // midnight after that day.
        assertEquals(listOf("Trip"), data.getEvents(at("2024-03-07 00:00")).map { it.title })

        // Importing the same text again (pasted) changes the rows, it does not add new ones.
        IcsFileImporter(ics.replace("SUMMARY:Trip", "SUMMARY:Trip north"), calendar, data, SecretStore(), false).performImport(null)
        // Matching UIDs update the existing rows, so the count stays at three.
        val again = stored(calendar.pk)
        assertEquals(3, again.size)
        assertEquals("Trip north", again.single { it.icaluid == "trip-2" }.title)
        // After the pasted import the trip row has no reminders, unlike the series after the file
        // import.
        assertEquals(0, again.single { it.icaluid == "trip-2" }.getReminders(null, data).size)
    }

    @Test
    fun everyChangedOccurrenceOfASeriesIsKept() {
        val data = CalendarDataTestSupport.newData()
        val calendar = CalendarDataTestSupport.calendar(data, "Imported")
        // A second change to the same series, put in place of the closing END:VCALENDAR by the
        // replace below, which then closes the text itself.
        val second = "BEGIN:VEVENT\nUID:team-1\nRECURRENCE-ID;TZID=Europe/Berlin:20240318T100000\nSUMMARY:Team meeting (late)\n" +
            "DTSTART;TZID=Europe/Berlin:20240318T160000\nDTEND;TZID=Europe/Berlin:20240318T170000\nEND:VEVENT\nEND:VCALENDAR"
        IcsFileImporter(ics.replace("END:VCALENDAR", second), calendar, data, SecretStore(), false).performImport(null)

        // Sorting by origStartTime makes the check independent of row order.
        val moved = stored(calendar.pk).filter { it.origStartTime != null }.sortedBy { it.origStartTime }
        assertEquals(listOf(at("2024-03-11 10:00"), at("2024-03-18 10:00")), moved.map { it.origStartTime })
    }
}
