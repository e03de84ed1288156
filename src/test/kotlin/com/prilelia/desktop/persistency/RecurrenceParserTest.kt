/*
 * Exercises RecurrenceParser on RRULE text. Each case parses a rule together with the first
 * occurrence's start and end, expands it with getInstances over a window in the shared test zone,
 * and compares the occurrence starts as rendered by show. The cases cover how COUNT, UNTIL and
 * EXDATE bound a series, which days weekly, monthly and yearly rules pick, that formatting a
 * parsed rule and parsing it again gives the same occurrences, and that unreadable input fails
 * with ParseException.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarDataTestSupport.at
import com.prilelia.desktop.persistency.CalendarDataTestSupport.newData
import com.prilelia.desktop.persistency.CalendarDataTestSupport.show
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.text.ParseException
import java.util.TimeZone

/**
 * The recurrence rules: how RRULE, EXDATE, COUNT and UNTIL turn into occurrences.
 */
class RecurrenceParserTest {
    /**
     * One CalendarData from the test support serves every parse in the class.
     */
    private val data = newData()
    private val zone = TimeZone.getTimeZone(CalendarDataTestSupport.ZONE)

    /**
     * By default the first occurrence is one hour long, from 09:00 to 10:00. Cases override it
     * when the rule must start on a particular weekday or day of the month.
     */
    private fun starts(rule: String, from: String, to: String, start: String = "2024-01-01 09:00", end: String = "2024-01-01 10:00"): List<String> {
        val r = RecurrenceParser().parse(rule, data, at(start), at(end))
        // The window uses the same zone as the test support, so occurrence times compare as local
        // wall-clock times.
        return RecurrenceParser.getInstances(r, zone, at(from), at(to)).map { show(it) }
    }

    @Test
    fun countIncludesExcludedDatesAndDateOnlyUntilIncludesItsDay() {
        // COUNT=3 counts the excluded second day, so two of the three occurrences remain; no
        // fourth day replaces the excluded one.
        assertEquals(listOf("2024-01-01 09:00", "2024-01-03 09:00"),
            starts("RRULE:FREQ=DAILY;COUNT=3\nEXDATE;TZID=Europe/Berlin:20240102T090000", "2024-01-01 00:00", "2024-02-01 00:00"))
        // An UNTIL holding only a date includes the whole of that day, so the third day's 09:00
        // occurrence is kept.
        assertEquals(listOf("2024-01-01 09:00", "2024-01-02 09:00", "2024-01-03 09:00"),
            starts("RRULE:FREQ=DAILY;UNTIL=20240103", "2024-01-01 00:00", "2024-02-01 00:00"))
        // With a UTC time in UNTIL, the series ends after the second day's occurrence and the
        // third day is dropped.
        assertEquals(listOf("2024-01-01 09:00", "2024-01-02 09:00"),
            starts("RRULE:FREQ=DAILY;UNTIL=20240102T080000Z", "2024-01-01 00:00", "2024-02-01 00:00"))
        // An occurrence that began before the range but still runs into it belongs to it.
        assertEquals(listOf("2024-01-02 09:00"), starts("RRULE:FREQ=DAILY;COUNT=5", "2024-01-02 09:30", "2024-01-02 12:00"))
    }

    @Test
    fun weeklyAndMonthlyRulesPickTheRightDays() {
        // INTERVAL=2 skips every other week, giving Monday and Thursday of the first week, then of
        // the third, then the Monday of the fifth before the window closes.
        assertEquals(listOf("2024-01-01 09:00", "2024-01-04 09:00", "2024-01-15 09:00", "2024-01-18 09:00", "2024-01-29 09:00"),
            starts("RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,TH", "2024-01-01 00:00", "2024-02-01 00:00"))
        // -1FR picks the last Friday of each month; the series starts on such a Friday, so the
        // start itself is the first occurrence.
        assertEquals(listOf("2024-01-26 09:00", "2024-02-23 09:00", "2024-03-29 09:00"),
            starts("RRULE:FREQ=MONTHLY;BYDAY=-1FR", "2024-01-01 00:00", "2024-04-01 00:00", "2024-01-26 09:00", "2024-01-26 10:00"))
        // BYDAY=FR with BYSETPOS=2 picks the second Friday of each month.
        assertEquals(listOf("2024-01-12 09:00", "2024-02-09 09:00"),
            starts("RRULE:FREQ=MONTHLY;BYDAY=FR;BYSETPOS=2", "2024-01-01 00:00", "2024-03-01 00:00", "2024-01-12 09:00", "2024-01-12 10:00"))
        // Months without a 31st and non-leap years without 29 February are left out.
        assertEquals(listOf("2024-01-31 09:00", "2024-03-31 09:00", "2024-05-31 09:00"),
            starts("RRULE:FREQ=MONTHLY", "2024-01-01 00:00", "2024-07-01 00:00", "2024-01-31 09:00", "2024-01-31 10:00"))
        // In the six-year window a leap-day start recurs only in leap years, giving two
        // occurrences four years apart.
        assertEquals(listOf("2024-02-29 09:00", "2028-02-29 09:00"),
            starts("RRULE:FREQ=YEARLY", "2024-01-01 00:00", "2030-01-01 00:00", "2024-02-29 09:00", "2024-02-29 10:00"))
    }

    @Test
    fun longRunningSeriesAndWrittenRulesGiveTheSameOccurrences() {
        // A series that began decades before the window still yields exactly the one occurrence
        // inside it.
        assertEquals(listOf("2024-06-10 09:00"),
            starts("RRULE:FREQ=DAILY", "2024-06-10 00:00", "2024-06-11 00:00", "2000-01-01 09:00", "2000-01-01 10:00"))
        val event = Event().also { it.startTime = at("2024-01-01 09:00"); it.endTime = at("2024-01-01 10:00") }
        // The rule takes every second month's last Friday until UNTIL, which gives three
        // candidates. EXDATE removes the middle one, so only the first and last remain, as the
        // final assertion shows.
        val parsed = RecurrenceParser().parse("RRULE:FREQ=MONTHLY;INTERVAL=2;BYDAY=-1FR;UNTIL=20240601T000000Z\nEXDATE;TZID=Europe/Berlin:20240329T090000", data, at("2024-01-26 09:00"), at("2024-01-26 10:00"))
        // format turns the parsed rule back into text, using the Event for the series times, and
        // parsing that text again must reproduce the same series.
        val again = RecurrenceParser().parse(RecurrenceParser.format(parsed, event, data), data, event.startTime, event.endTime)
        // Comparing the raw instance lists, not only their rendered text, checks that the round
        // trip keeps the exact times.
        assertEquals(RecurrenceParser.getInstances(parsed, zone, at("2024-01-01 00:00"), at("2025-01-01 00:00")),
            RecurrenceParser.getInstances(again, zone, at("2024-01-01 00:00"), at("2025-01-01 00:00")))
        assertEquals(listOf("2024-01-26 09:00", "2024-05-31 09:00"),
            RecurrenceParser.getInstances(again, zone, at("2024-01-01 00:00"), at("2025-01-01 00:00")).map { show(it) })
    }

    @Test
    fun unreadableRulesAreRefused() {
        // A DTSTART line alone carries no RRULE, and SECONDLY is not an accepted frequency; both
        // must throw ParseException instead of giving an empty series.
        assertThrows(ParseException::class.java) { RecurrenceParser().parse("DTSTART:20240101T090000Z", data, at("2024-01-01 09:00"), at("2024-01-01 10:00")) }
        assertThrows(ParseException::class.java) { RecurrenceParser().parse("RRULE:FREQ=SECONDLY", data, at("2024-01-01 09:00"), at("2024-01-01 10:00")) }
    }
}
