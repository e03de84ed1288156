/*
 * Tries an ISO date, then a yearless month-day, then the calendar's own date format, and returns
 * the first reading that succeeds.
 */
package com.prilelia.desktop.persistency

import java.text.ParseException
import java.time.LocalDate
import java.time.MonthDay
import java.time.format.DateTimeParseException

/**
 * Reads the dates stored as text in contacts ("1980-05-17", yearless "--05-17") or typed in the
 * program's date format.
 */
object CalendarDateParser {

    /**
     * A yearless date is placed in the current year; null for blank or unreadable text.
     */
    @JvmStatic
    fun parseDate(calendarData: CalendarData?, text: String?): LocalDate? {
        val t = text?.trim()
        if (t.isNullOrEmpty()) {
            return null
        }
        try {
            // Only the first ten chars are parsed, so a date followed by a time part still reads
            // as its date; other text throws and the next form is tried.
            return LocalDate.parse(t.take(10))
        } catch (e: DateTimeParseException) {
        }
        try {
            return MonthDay.parse(t).atYear(LocalDate.now().year)
        } catch (e: DateTimeParseException) {
        }
        // Without calendar data the program's own format is not tried.
        if (calendarData != null) {
            try {
                val date = calendarData.dateFormat.parse(t)
                // The parsed Date is an instant, turned into a day in the calendar's time zone.
                return date.toInstant().atZone(calendarData.timeZone.toZoneId()).toLocalDate()
            } catch (e: ParseException) {
            }
        }
        return null
    }
}
