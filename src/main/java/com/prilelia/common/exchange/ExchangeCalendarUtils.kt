/*
 * Converts Graph's date strings, steps a recurrence pattern to its next possible date, writes the
 * pattern as an iCalendar RRULE line, and checks over EWS whether a mailbox exposes a folder. A
 * weekday name's position in DAYS, plus one, gives the Joda day number (monday 1 to sunday 7), and
 * the same position in DAY_CODES gives the RRULE code. Only checkSharedMailbox starts a thread.
 */
package com.prilelia.common.exchange

import com.prilelia.common.exchange.json.GraphPatternedRecurrence
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.Mailbox
import org.apache.commons.validator.routines.EmailValidator
import org.joda.time.LocalDate

/**
 * The outcome of checking whether a mailbox shares a folder with the user.
 */
class CheckSharedMailboxResult(val type: ExchangeCalendarUtils.CheckSharedMailboxResultType, val exception: Exception? = null)

/**
 * Dates and recurrences of Graph events, and the check of shared Exchange mailboxes.
 */
object ExchangeCalendarUtils {

    /**
     * INVALID_EMAIL_FORMAT comes from the local check before any request, NOT_FOUND from an error
     * answer of the server, ERROR from any other failure.
     */
    enum class CheckSharedMailboxResultType { FOUND, INVALID_EMAIL_FORMAT, NOT_FOUND, ERROR }

    private val DAYS = listOf("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday")
    private val DAY_CODES = listOf("MO", "TU", "WE", "TH", "FR", "SA", "SU")
    /**
     * The position is the index, first being 0; "last" and unknown names are absent and yield -1.
     */
    private val INDEXES = listOf("first", "second", "third", "fourth")

    /** A "yyyy-MM-dd" date (the start and end of a recurrence range), null when absent. */
    @JvmStatic
    fun parseDate(date: String?): LocalDate? = if (date.isNullOrBlank() || date.startsWith("0001")) null else LocalDate.parse(date.substring(0, 10))

    /** A Graph time stamp in UTC, such as "2024-01-15T09:00:00.1234567Z". */
    @JvmStatic
    fun parseDateTime(dateTime: String?): Date? {
        if (dateTime.isNullOrBlank()) return null
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
        // The pattern reads no offset, so the zone is fixed to UTC here; parse stops after the
        // seconds and ignores the rest, so a fraction and a trailing Z are skipped, and text that
        // does not match from its start gives null.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            format.parse(dateTime)
        } catch (e: ParseException) {
            null
        }
    }

    /** The time of a meeting response; Graph sends "0001-01-01T00:00:00Z" when there is none. */
    @JvmStatic
    fun parseResponseTime(time: String?): Date? = if (time == null || time.startsWith("0001")) null else parseDateTime(time)

    /**
     * The next date after the given one that the pattern can fall on. Monthly and yearly patterns
     * move by their interval; weekly ones go through the listed days and skip interval-1 weeks after
     * the last one.
     */
    @JvmStatic
    fun nextDate(recurrence: GraphPatternedRecurrence, date: LocalDate): LocalDate {
        val pattern = recurrence.pattern
        // A null, zero or negative interval counts as 1.
        val interval = Math.max(1, pattern?.interval ?: 1)
        // A null pattern, "daily" or an unknown type takes the last arm and moves interval days.
        // absoluteMonthly clamps the wanted day to the target month: dayOfMonth 31 from the 31st
        // lands on the 30th of a 30-day month and on the 31st again a month later. relativeYearly
        // stays in the month of the given date.
        return when (pattern?.type) {
            "weekly" -> {
                // Unknown names give 0 and are dropped, leaving the Joda numbers of the listed
                // days.
                val days = (pattern.daysOfWeek ?: emptyList()).map { DAYS.indexOf(it.lowercase(Locale.ROOT)) + 1 }.filter { it > 0 }
                if (days.isEmpty()) return date.plusWeeks(interval)
                // sunday (7) is assumed when unset; an unknown name gives 0, which no day has, so
                // weeks are then never skipped.
                val firstDay = DAYS.indexOf(pattern.firstDayOfWeek?.lowercase(Locale.ROOT) ?: "sunday") + 1
                // The search starts the day after, so the given date is never returned. Example,
                // interval 2 on monday and thursday with sunday first: from a Thursday it finds
                // the Monday after crossing Sunday and moves one more week; from that Monday it
                // finds the Thursday of the same week.
                var next = date.plusDays(1)
                // Ends within seven days, because days holds at least one valid number.
                while (!days.contains(next.dayOfWeek)) {
                    next = next.plusDays(1)
                }
                // Crossing the first day of the week starts the next week of the pattern.
                if (next.dayOfWeek == firstDay || weeksCrossed(date, next, firstDay)) next.plusWeeks(interval - 1) else next
            }
            "absoluteMonthly" -> date.plusMonths(interval).withDayOfMonth(Math.min(pattern.dayOfMonth ?: date.dayOfMonth, date.plusMonths(interval).dayOfMonth().maximumValue))
            "relativeMonthly" -> relativeDay(date.plusMonths(interval).withDayOfMonth(1), pattern.index, pattern.daysOfWeek)
            "absoluteYearly" -> date.plusYears(interval)
            "relativeYearly" -> relativeDay(date.plusYears(interval).withDayOfMonth(1), pattern.index, pattern.daysOfWeek)
            else -> date.plusDays(interval)
        }
    }

    /**
     * Looks only at days strictly between the two dates; the caller tests the end date itself.
     */
    private fun weeksCrossed(from: LocalDate, to: LocalDate, firstDay: Int): Boolean {
        var d = from.plusDays(1)
        while (d.isBefore(to)) {
            if (d.dayOfWeek == firstDay) return true
            d = d.plusDays(1)
        }
        return false
    }

    private fun relativeDay(monthStart: LocalDate, index: String?, daysOfWeek: List<String>?): LocalDate {
        val days = (daysOfWeek ?: emptyList()).map { DAYS.indexOf(it.lowercase(Locale.ROOT)) + 1 }
        // Every day of that month whose weekday is listed, in date order.
        val matching = (0 until monthStart.dayOfMonth().maximumValue).map { monthStart.plusDays(it) }.filter { days.contains(it.dayOfWeek) }
        if (matching.isEmpty()) return monthStart
        val i = INDEXES.indexOf(index)
        // Example: index "second" with tuesday, in a month whose Tuesdays are the 6th, 13th, 20th
        // and 27th, gives the 13th; "last" or an unknown index gives the 27th, and an index past
        // the list takes the last match.
        return if (i < 0) matching.last() else matching[Math.min(i, matching.size - 1)]
    }

    /**
     * The RRULE line of a Graph recurrence, null for none. An end date becomes an UNTIL of that
     * whole day.
     */
    @JvmStatic
    fun toRecurrenceRule(recurrence: GraphPatternedRecurrence?, exceptions: List<Date>?, timeZone: TimeZone): String? {
        // No recurrence or pattern gives no rule; an unknown type also returns null, through the
        // return inside the when below.
        val pattern = recurrence?.pattern ?: return null
        val range = recurrence.range
        val sb = StringBuilder("RRULE:FREQ=")
        sb.append(when (pattern.type) {
            "daily" -> "DAILY"
            "weekly" -> "WEEKLY"
            "absoluteMonthly", "relativeMonthly" -> "MONTHLY"
            "absoluteYearly", "relativeYearly" -> "YEARLY"
            else -> return null
        })
        sb.append(";INTERVAL=").append(Math.max(1, pattern.interval ?: 1))
        val days = (pattern.daysOfWeek ?: emptyList()).map { DAY_CODES[DAYS.indexOf(it.lowercase(Locale.ROOT))] }
        if (pattern.type == "weekly" && days.isNotEmpty()) {
            sb.append(";BYDAY=").append(days.joinToString(","))
        }
        if (pattern.type == "relativeMonthly" || pattern.type == "relativeYearly") {
            // first to fourth give 1 to 4 and "last" gives -1, so the last Friday of every month
            // reads RRULE:FREQ=MONTHLY;INTERVAL=1;BYDAY=FR;BYSETPOS=-1.
            val setPos = if (pattern.index == "last") -1 else INDEXES.indexOf(pattern.index) + 1
            sb.append(";BYDAY=").append(days.joinToString(",")).append(";BYSETPOS=").append(setPos)
        }
        if (pattern.type == "absoluteMonthly" && pattern.dayOfMonth != null) {
            sb.append(";BYMONTHDAY=").append(pattern.dayOfMonth)
        }
        if (pattern.type!!.endsWith("Yearly") && pattern.month != null) {
            sb.append(";BYMONTH=").append(pattern.month)
        }
        // Any other range type adds neither UNTIL nor COUNT, which leaves the rule open; a
        // numbered range without a count gets COUNT=1. Every 2 weeks on monday and thursday for 10
        // occurrences gives RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,TH;COUNT=10.
        when (range?.type) {
            "endDate" -> parseDate(range.endDate)?.let { sb.append(";UNTIL=").append(it.toString("yyyyMMdd")) }
            "numbered" -> sb.append(";COUNT=").append(range.numberOfOccurrences ?: 1)
        }
        return sb.toString()
    }

    /**
     * Looks for the folder of the given kind in the mailbox of the address, through the callback.
     */
    @JvmStatic
    fun checkSharedMailbox(service: ExchangeService, email: String, callback: (CheckSharedMailboxResult) -> Unit, folderName: WellKnownFolderName) {
        // An invalid address is reported at once on the caller's thread; every other result
        // arrives on the new thread.
        if (!EmailValidator.getInstance().isValid(email)) {
            callback(CheckSharedMailboxResult(CheckSharedMailboxResultType.INVALID_EMAIL_FORMAT))
            return
        }
        Thread {
            val result = try {
                // IdOnly loads no folder properties; a successful bind alone means FOUND.
                service.bindToFolder(FolderId(folderName, Mailbox(email)), microsoft.exchange.webservices.data.core.PropertySet.IdOnly)
                CheckSharedMailboxResult(CheckSharedMailboxResultType.FOUND)
            } catch (e: microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException) {
                CheckSharedMailboxResult(CheckSharedMailboxResultType.NOT_FOUND, e)
            } catch (e: Exception) {
                CheckSharedMailboxResult(CheckSharedMailboxResultType.ERROR, e)
            }
            callback(result)
        }.start()
    }
}
