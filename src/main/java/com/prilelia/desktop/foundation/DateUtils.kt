/*
 * The companion object gathers stateless date helpers: clearing time fields, comparing days by
 * year and day of year, inclusive and half-open range tests, shifting wall-clock time between
 * zones, the configured date pattern and reminder texts. An instance only wraps one mutable
 * address string, which emailAddress, displayText and toString all return. getDatePattern reads
 * the setting on every call, so a changed setting applies to the next formatter built.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.persistency.PropertyUtils
import java.time.LocalDate
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.ResourceBundle
import java.util.TimeZone

/**
 * Date helpers (static). An instance is a row of the shared Exchange mailbox lists: one e-mail
 * address.
 */
class DateUtils(@JvmField var address: String) {

    fun emailAddress(): String = address

    fun displayText(): String = address

    override fun toString(): String = address

    companion object {

        @JvmStatic
        fun clearTime(calendar: Calendar) {
            // Sets midnight in the calendar's own zone. The calendar passed in is changed in
            // place.
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
        }

        @JvmStatic
        fun requireCalendar(calendar: Calendar?): Calendar = calendar ?: throw IllegalStateException("no calendar for the date")

        /** True when both dates fall on the same day of the default time zone. */
        @JvmStatic
        fun isSameDay(a: Date?, b: Date?): Boolean {
            if (a == null || b == null) return false
            // Both calendars use the default zone and locale, so two dates that share a day here
            // can fall on different days in another zone.
            val ca = Calendar.getInstance().apply { time = a }
            val cb = Calendar.getInstance().apply { time = b }
            return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
        }

        @JvmStatic
        fun isSameDay(a: Calendar?, b: Calendar?): Boolean =
            a != null && b != null && a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

        @JvmStatic
        fun isEqual(a: Date?, b: Date?): Boolean = a == b

        /** True when the day lies in [start, end], both ends included. */
        @JvmStatic
        fun isBetween(start: Date?, end: Date?, day: Date?): Boolean =
            start != null && end != null && day != null && !day.before(start) && !day.after(end)

        /** True when [start1, end1) and [start2, end2) share a moment. */
        @JvmStatic
        fun overlaps(start1: Date, end1: Date, start2: Date, end2: Date): Boolean = start1.before(end2) && start2.before(end1)

        @JvmStatic
        fun daysBetween(from: LocalDate, to: LocalDate): Long = ChronoUnit.DAYS.between(from, to)

        /** The replacement date when there is one, else the date. */
        @JvmStatic
        fun resolveDate(date: Date?, replacement: Date?): Date? = replacement ?: date

        /** The date with the same wall-clock time in the target zone as it has in the source zone. */
        @JvmStatic
        fun convertBetweenZones(date: Date?, from: TimeZone, to: TimeZone): Date? {
            if (date == null) return null
            // Both offsets are taken at the original instant. For 12:00 UTC moved from UTC+2 to
            // UTC: 12:00 + 2h - 0 = 14:00 UTC, which reads 14:00 in UTC, just as the original
            // reads 14:00 in UTC+2.
            return Date(date.time + from.getOffset(date.time) - to.getOffset(date.time))
        }

        private val DATE_PATTERNS = arrayOf("dd.MM.yy", "MM/dd/yy", "dd/MM/yy", "yyyy-MM-dd")

        /** The date pattern chosen in the settings ("dateformat"), or the locale's short one. */
        @JvmStatic
        fun getDatePattern(): String {
            val choice = PropertyUtils.getIntegerProperty("dateformat", 0)
            // Setting values 1 to 4 pick the patterns above in order (2 gives MM/dd/yy); 0 or any
            // other value falls through to the locale's pattern.
            if (choice in 1..DATE_PATTERNS.size) return DATE_PATTERNS[choice - 1]
            // A null time style asks for a date-only pattern.
            return DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, null, IsoChronology.INSTANCE, Locale.getDefault())
        }

        @JvmStatic
        fun dateFormatter(): DateTimeFormatter = DateTimeFormatter.ofPattern(getDatePattern())

        @JvmStatic
        fun getTimeFormatter(): DateTimeFormatter = Utils.getTimeFormatter()

        @JvmStatic
        fun todayLabel(bundle: ResourceBundle): String = bundle.getString("today")

        @JvmStatic
        fun tomorrowLabel(bundle: ResourceBundle): String = bundle.getString("tomorrow")

        @JvmStatic
        fun yesterdayLabel(bundle: ResourceBundle): String = bundle.getString("yesterday")

        /** A reminder offset as "30 minutes", "2 hours" or "1 days", followed by the suffix if given. */
        @JvmStatic
        fun formatReminderOffset(minutes: Int, bundle: ResourceBundle, suffix: String?): String {
            val text = when {
                // Days are tried before hours, so 1440 gives "1 days" rather than "24 hours". 90
                // fits neither and stays "90 minutes". The non-zero test keeps 0 out of both
                // branches, so it reads "0 minutes".
                minutes != 0 && minutes % 1440 == 0 -> "${minutes / 1440} " + bundle.getString("days")
                minutes != 0 && minutes % 60 == 0 -> "${minutes / 60} " + bundle.getString("hours")
                else -> "$minutes " + bundle.getString("minutes")
            }
            // A null or empty suffix adds nothing, not even the separating space.
            return if (suffix.isNullOrEmpty()) text else "$text $suffix"
        }
    }
}
