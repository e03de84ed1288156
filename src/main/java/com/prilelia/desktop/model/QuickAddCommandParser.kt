/*
 * Turns one line of quick-add text into a QuickAddResult in three passes. tokenize splits on
 * whitespace outside quotes; the loop in parse classifies each token by its first character or its
 * shape and collects the fields; the end of parse checks completeness and turns date, time and
 * duration into start and end instants in the given zone. Recurrence tokens become a
 * RecurrenceSpec, which toRule renders as an RRULE string. Any failure returns at once with a
 * status and a short key such as "bad_duration", and tokens that nothing else claims become the
 * title.
 */
package com.prilelia.desktop.model

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads the quick-add shortcodes (the help texts quickaddsc_*help describe them): words are the
 * title; a date (2024-05-17, 17.5., 17.5.2024, 5/17, 5/17/2024, a weekday name, "today",
 * "tomorrow", "+3d", "+2w") and a time or time range (14:00, 2pm, 9:00-10:30, 14-16) give start
 * and end, "=90m" or "=2h" the duration; "@place" the location, "#calendar" the calendar, "!15m" a
 * reminder ("!0" at the start, "!-" none), "+name@example.com" a guest,
 * "*[count][d|w|m|y][until]" the recurrence ("*5d", "*m2025-06-30", "*4" and "*2025-06-30"
 * weekly) and "//" starts the description. Quotes keep words together ("@\"Main Street 1\"").
 */
object QuickAddCommandParser {

    /**
     * INCOMPLETE means further typing may still make the text valid (open quote, no time, no
     * title); INVALID means a shortcode could not be read.
     */
    enum class Status { VALID, INVALID, INCOMPLETE }

    /**
     * A one- or two-digit hour, optional ":mm" and optional am/pm; "14", "2pm" and "9:30am" all
     * match, but parse takes a bare number as a time only inside a range.
     */
    private val TIME = Regex("^(\\d{1,2})(?::(\\d{2}))?\\s*(am|pm)?$", RegexOption.IGNORE_CASE)
    /**
     * Digits with an optional case-insensitive unit; no unit means minutes.
     */
    private val DURATION = Regex("^(\\d+)(min|m|h|d|w)?$", RegexOption.IGNORE_CASE)
    /**
     * Optional count, optional unit letter, and any rest as the until text: "*5d" gives 5, d and
     * no rest.
     */
    private val RECURRENCE = Regex("^\\*(\\d+)?([dDwWmMyY])?(.+)?$")

    @JvmStatic
    fun parse(text: String?, now: Date, timeZone: TimeZone, defaultDuration: Int?, locale: Locale,
              calendarNames: Map<String, Int>): QuickAddResult {
        val zone = timeZone.toZoneId()
        // A null text is read as empty, which ends as INCOMPLETE with "missing_time".
        val tokenization = tokenize(text ?: "")
        // An odd number of quote characters leaves a quote open, which is reported before anything
        // else is parsed.
        if (tokenization.incomplete) {
            return QuickAddResult(Status.INCOMPLETE, "open_quote")
        }
        // Relative dates count from today in the target zone, not in the JVM's zone.
        val today = now.toInstant().atZone(zone).toLocalDate()
        var date: LocalDate? = null
        var startTime: LocalTime? = null
        var endTime: LocalTime? = null
        val title = ArrayList<String>()
        var location = ""
        var description = ""
        var calendarPk: Int? = null
        val guests = ArrayList<String>()
        val reminders = ArrayList<Int>()
        var remindersSpecified = false
        var recurrenceCommand: String? = null
        var recurrence: RecurrenceSpec? = null
        var duration: Int? = null
        val tokens = tokenization.tokens
        var i = 0
        while (i < tokens.size) {
            val token = tokens[i]
            val lower = token.lowercase(Locale.ROOT)
            when {
                // Everything after "//" becomes the description, including tokens that would
                // otherwise be shortcodes; "//note more" keeps "note" as its first word.
                token == "//" || token.startsWith("//") -> {
                    description = (listOf(token.removePrefix("//")) + tokens.subList(i + 1, tokens.size))
                            .filter { it.isNotEmpty() }.joinToString(" ")
                    // Moving i past the end and continuing skips the i++ and ends the loop.
                    i = tokens.size
                    continue
                }
                // A later "@" token replaces an earlier one; a lone "@" falls through to the
                // title.
                token.startsWith("@") && token.length > 1 -> location = token.substring(1)
                token.startsWith("#") && token.length > 1 -> {
                    // The name is lower-cased with Locale.ROOT before the lookup, so calendarNames
                    // needs lower-case keys; an unknown name makes the text INVALID.
                    calendarPk = calendarNames[token.substring(1).trim().lowercase(Locale.ROOT)]
                            ?: return QuickAddResult(Status.INVALID, "unknown_calendar")
                }
                // A "+" token needs an "@" to be a guest; "+3d" has none and goes on to the date
                // branch.
                token.startsWith("+") && token.contains("@") -> guests.add(token.substring(1))
                token.startsWith("=") -> {
                    // A later "=" replaces an earlier duration: "=90m" gives 90 minutes and "=2h"
                    // gives 120.
                    duration = parseMinutes(lower.substring(1)) ?: return QuickAddResult(Status.INVALID, "bad_duration")
                }
                token.startsWith("!") -> {
                    // The flag is set even for "!-", so the result can tell an explicit "no
                    // reminders" from no reminder token at all.
                    remindersSpecified = true
                    val value = lower.substring(1)
                    if (value != "-") {
                        // Every "!" token adds one reminder, and "!0" adds one at 0 minutes.
                        reminders.add(parseMinutes(value) ?: return QuickAddResult(Status.INVALID, "bad_reminder"))
                    }
                }
                token.startsWith("*") -> {
                    // Only the last recurrence token counts, and its raw text is kept as
                    // recurrenceCommand.
                    recurrence = parseRecurrence(token, today, locale) ?: return QuickAddResult(Status.INVALID, "bad_recurrence")
                    recurrenceCommand = token
                }
                // Ranges are tried before single times, so "9:00-10:30" is a range and "5-17"
                // reads as 5:00 to 17:00, while "2024-05-17" splits into three parts, fails here
                // and goes on to parseDate.
                token.contains("-") && timeRange(token) != null -> {
                    val range = timeRange(token)!!
                    startTime = range.first
                    endTime = range.second
                }
                // A bare number such as "14" is not taken as a time, so it stays in the title
                // unless a date pattern claims it.
                TIME.matches(token) && (token.contains(":") || lower.endsWith("am") || lower.endsWith("pm")) -> {
                    startTime = parseTime(token)
                }
                else -> {
                    val d = parseDate(token, today, locale)
                    if (d != null) {
                        date = d
                    } else {
                        title.add(token)
                    }
                }
            }
            i++
        }
        // A date alone gives an all-day event, and a time alone falls on today.
        if (date == null && startTime == null) {
            return QuickAddResult(Status.INCOMPLETE, "missing_time")
        }
        if (title.isEmpty()) {
            return QuickAddResult(Status.INCOMPLETE, "missing_title")
        }
        val day = date ?: today
        // Without a start time the event is all day, and any duration typed is then ignored.
        val allDay = startTime == null
        val start: ZonedDateTime
        val end: ZonedDateTime
        if (allDay) {
            start = day.atStartOfDay(zone)
            // An all-day event ends at the next midnight, so 2024-05-17 runs until 2024-05-18
            // 00:00 in the zone.
            end = day.plusDays(1).atStartOfDay(zone)
        } else {
            start = ZonedDateTime.of(day, startTime, zone)
            // A duration wins over a typed end time; with neither, defaultDuration is used, and 60
            // minutes when that is null.
            end = if (duration != null) {
                start.plusMinutes(duration.toLong())
            } else if (endTime != null) {
                val e = ZonedDateTime.of(day, endTime, zone)
                // An end that is not after the start rolls to the next day: "22-1" runs from 22:00
                // to 01:00 the next day, and "14-14" lasts 24 hours.
                if (e.isAfter(start)) e else e.plusDays(1)
            } else {
                start.plusMinutes((defaultDuration ?: 60).toLong())
            }
        }
        return QuickAddResult(Status.VALID, null, Date.from(start.toInstant()), Date.from(end.toInstant()),
                title.joinToString(" "), location, description, guests, reminders, remindersSpecified, allDay,
                calendarPk, recurrence?.let { toRule(it, zone, allDay) }, recurrenceCommand)
    }

    internal fun tokenize(text: String): Tokenization {
        val tokens = ArrayList<String>()
        val current = StringBuilder()
        var quoted = false
        for (c in text) {
            when {
                // Quote characters are dropped rather than kept, and they do not split tokens:
                // ab"c d"e gives the single token "abc de".
                c == '"' -> quoted = !quoted
                c.isWhitespace() && !quoted -> {
                    if (current.isNotEmpty()) {
                        tokens.add(current.toString())
                        current.setLength(0)
                    }
                }
                else -> current.append(c)
            }
        }
        if (current.isNotEmpty()) {
            tokens.add(current.toString())
        }
        // The flag is true when a quote is still open at the end of the text.
        return Tokenization(tokens, quoted)
    }

    private fun parseTime(text: String): LocalTime? {
        val m = TIME.matchEntire(text.trim()) ?: return null
        var hour = m.groupValues[1].toInt()
        val minute = m.groupValues[2].ifEmpty { "0" }.toInt()
        val ampm = m.groupValues[3].lowercase(Locale.ROOT)
        // 12-hour conversion: "2pm" is 14:00, "12pm" stays 12:00 and "12am" is 00:00.
        if (ampm == "pm" && hour < 12) hour += 12
        if (ampm == "am" && hour == 12) hour = 0
        // The range check runs after conversion, so "25:00" and "9:75" give null while "13pm"
        // stays 13:00.
        if (hour > 23 || minute > 59) return null
        return LocalTime.of(hour, minute)
    }

    private fun timeRange(token: String): Pair<LocalTime, LocalTime>? {
        val parts = token.split("-")
        // Exactly two parts are required, which rules out ISO dates and tokens with several
        // dashes.
        if (parts.size != 2) return null
        val from = parseTime(parts[0]) ?: return null
        val to = parseTime(parts[1]) ?: return null
        return Pair(from, to)
    }

    /** "15m", "15min", "2h", "1d", "1w" or plain minutes. */
    private fun parseMinutes(text: String): Int? {
        val m = DURATION.matchEntire(text) ?: return null
        val n = m.groupValues[1].toInt()
        // Examples: "2h" gives 120, "1w" gives 10080 and "45" gives 45.
        return when (m.groupValues[2].lowercase(Locale.ROOT)) {
            "h" -> n * 60
            "d" -> n * 60 * 24
            "w" -> n * 60 * 24 * 7
            else -> n
        }
    }

    internal fun parseDate(token: String, today: LocalDate, locale: Locale): LocalDate? {
        // The token is lower-cased first, so "Today" and "TOMORROW" are recognised.
        val t = token.lowercase(Locale.ROOT)
        when (t) {
            "today" -> return today
            "tomorrow" -> return today.plusDays(1)
        }
        // Relative offsets in days, weeks, months or years: "+2w" on 2024-05-17 gives 2024-05-31.
        Regex("^\\+(\\d+)([dwmy])$").matchEntire(t)?.let {
            val n = it.groupValues[1].toLong()
            return when (it.groupValues[2]) {
                "d" -> today.plusDays(n)
                "w" -> today.plusWeeks(n)
                "m" -> today.plusMonths(n)
                else -> today.plusYears(n)
            }
        }
        // Impossible dates such as "2024-02-30" or "31.4." make LocalDate.of throw
        // DateTimeException, and the token then counts as no date.
        try {
            Regex("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$").matchEntire(t)?.let {
                return LocalDate.of(it.groupValues[1].toInt(), it.groupValues[2].toInt(), it.groupValues[3].toInt())
            }
            // Day first with dots and an optional year, as in "17.5." and "17.5.2024"; "17.5"
            // without the final dot does not match.
            Regex("^(\\d{1,2})\\.(\\d{1,2})\\.(\\d{4})?$").matchEntire(t)?.let {
                return upcoming(it.groupValues[3], it.groupValues[2].toInt(), it.groupValues[1].toInt(), today)
            }
            // Month first with slashes, as in "5/17" and "5/17/2024".
            Regex("^(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}))?$").matchEntire(t)?.let {
                return upcoming(it.groupValues[3], it.groupValues[1].toInt(), it.groupValues[2].toInt(), today)
            }
        } catch (e: java.time.DateTimeException) {
            return null
        }
        // Weekday names are accepted in the given locale and in English, full or short, with a
        // trailing dot ignored; nextOrSame makes "friday" typed on a Friday mean today.
        for (day in DayOfWeek.values()) {
            val names = listOf(day.getDisplayName(TextStyle.FULL, locale), day.getDisplayName(TextStyle.SHORT, locale),
                    day.getDisplayName(TextStyle.FULL, Locale.ENGLISH), day.getDisplayName(TextStyle.SHORT, Locale.ENGLISH))
                    .map { it.lowercase(locale).removeSuffix(".") }
            if (t.removeSuffix(".") in names) {
                return today.with(TemporalAdjusters.nextOrSame(day))
            }
        }
        return null
    }

    /** The date with that month and day; without a year the next one from today on. */
    private fun upcoming(year: String, month: Int, day: Int, today: LocalDate): LocalDate {
        if (year.isNotEmpty()) {
            return LocalDate.of(year.toInt(), month, day)
        }
        // Without a year, a date already past this year moves to next year: on 2024-05-17, "16.5."
        // gives 2025-05-16 and "17.5." gives today.
        val date = LocalDate.of(today.year, month, day)
        return if (date.isBefore(today)) date.plusYears(1) else date
    }

    private fun parseRecurrence(token: String, today: LocalDate, locale: Locale): RecurrenceSpec? {
        // A date right after "*" means weekly until that date, so "*2025-06-30" and "*friday" both
        // work; this is tried before the pattern.
        parseDate(token.substring(1), today, locale)?.let {
            // Until dates are kept as UTC midnight, so toRule can read the calendar day back in
            // UTC without a shift.
            return RecurrenceSpec("WEEKLY", null, Date.from(it.atStartOfDay(ZoneId.of("UTC")).toInstant()))
        }
        val m = RECURRENCE.matchEntire(token) ?: return null
        val count = m.groupValues[1].takeIf { it.isNotEmpty() }?.toInt()
        val frequency = when (m.groupValues[2].lowercase(Locale.ROOT)) {
            "d" -> "DAILY"
            "m" -> "MONTHLY"
            "y" -> "YEARLY"
            else -> "WEEKLY"
        }
        val untilText = m.groupValues[3]
        // An until text that is not a date makes the whole recurrence invalid, so "*mfoo" gives
        // null.
        val until = if (untilText.isEmpty()) null else parseDate(untilText, today, locale) ?: return null
        // A lone "*" has no unit, count or until and is rejected; a count without a unit means
        // weekly, so "*4" repeats four times weekly.
        if (m.groupValues[2].isEmpty() && count == null && until == null) {
            return null
        }
        return RecurrenceSpec(frequency, count, until?.let { Date.from(it.atStartOfDay(ZoneId.of("UTC")).toInstant()) })
    }

    private fun toRule(spec: RecurrenceSpec, zone: ZoneId, allDay: Boolean): String {
        val sb = StringBuilder("RRULE:FREQ=").append(spec.frequency)
        // COUNT wins when both a count and an until date were typed: "*5d2025-06-30" gives
        // "RRULE:FREQ=DAILY;COUNT=5".
        if (spec.count != null) {
            sb.append(";COUNT=").append(spec.count)
        } else if (spec.untilDate != null) {
            val day = spec.untilDate.toInstant().atZone(ZoneId.of("UTC")).toLocalDate()
            if (allDay) {
                // All-day rules end on a plain date, so 2025-06-30 becomes "UNTIL=20250630".
                sb.append(";UNTIL=").append(day.toString().replace("-", ""))
            } else {
                // Timed rules end at the last second of the until day in the event zone, written
                // in UTC: in a zone at UTC+2 on that day, 2025-06-30 becomes
                // "UNTIL=20250630T215959Z".
                val last = day.plusDays(1).atStartOfDay(zone).minus(1, ChronoUnit.SECONDS).withZoneSameInstant(ZoneId.of("UTC"))
                sb.append(";UNTIL=").append(String.format(Locale.ROOT, "%04d%02d%02dT%02d%02d%02dZ",
                        last.year, last.monthValue, last.dayOfMonth, last.hour, last.minute, last.second))
            }
        }
        return sb.toString()
    }
}
