/*
 * Turns calendar events and tasks into display text, colors, icons and views, and also handles
 * title tags, completing events, expanding linked template folders and attachment drops.
 * Time-of-day labels come from per-style formatter arrays that are shared across calls and guarded
 * by the object lock. Date-range and duration text is built fresh on each call from the formats
 * and zone of CalendarData. Colors pass through a chain of overrides in getEventColor, where each
 * step replaces the previous result; keyword actions get the final say unless the
 * unanswered-invitation color returns early. Icons are loaded once from the class path and, for
 * the two shared ColorAdjust instances, snapshotted once with the effect baked in.
 */
package com.prilelia.desktop.model

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.exchange.AttachmentExporter
import com.prilelia.common.json.AttachmentEntity
import com.prilelia.common.sync.MimeTypes
import com.prilelia.desktop.controller.Controller
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.drive.GoogleDriveClient
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.Callback2
import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.MailAttachmentDrag
import com.prilelia.desktop.foundation.MeetingResponseException
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Attachment
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.ExchangeCategory
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.KeywordAction
import com.prilelia.desktop.model.db.KeywordRegistry
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.TemplateEvent
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.TemplatesManager
import com.prilelia.desktop.view.CellStyle
import com.prilelia.desktop.view.LocationLabelStyle
import com.prilelia.desktop.view.SelectableImageView
import com.prilelia.desktop.view.TextEventView
import com.prilelia.desktop.view.TextItemView
import com.prilelia.desktop.view.TextTaskView
import com.prilelia.desktop.view.day.SelectableEvent
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.prilelia.common.exchange.ExchangeCategoryColors as ExchangeColors
import app.color.ColorUtils
import unnamed.StageWindow
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar as JavaCalendar
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.ResourceBundle
import java.util.TimeZone
import java.util.regex.Pattern
import java.util.stream.Collectors
import javafx.scene.Node
import javafx.scene.SnapshotParameters
import javafx.scene.control.ButtonType
import javafx.scene.effect.ColorAdjust
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.image.WritableImage
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode
import javafx.scene.paint.Color
import javafx.scene.text.Font
import kotlin.math.min
import org.apache.commons.lang.StringUtils
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.entity.ContentType
import org.apache.http.entity.FileEntity

object EventFormatter {
    /**
     * One slot per style number 0 to 16; a slot stays null until that style is first used, and
     * style 11 never fills one. A style outside 0 to 16 throws on the array access. The arrays are
     * shared by every caller, which is why both formatting methods hold the object lock.
     */
    private val hourFormats = arrayOfNulls<DateFormat>(17)
    /**
     * Minutes part (":mm"), used by the styles that leave out ":00"; only styles 4, 7, 8, 14 and
     * 15 set it.
     */
    private val minuteFormats = arrayOfNulls<DateFormat>(17)
    /**
     * AM/PM part for styles 4, 14 and 15: style 4 puts the space before it, while 14 and 15 put it
     * after and keep only its first letter.
     */
    private val amPmFormats = arrayOfNulls<DateFormat>(17)

    /** The time format setting's pattern the formatters were made with; another one drops them. */
    private var timePattern: String? = null

    /**
     * Snapshots of icons rendered with DialogUtils.primaryIconAdjust, keyed by icon name plus "@"
     * plus size, so the effect is rendered once per icon.
     */
    private val primaryIconCache: HashMap<String?, Image?> = HashMap<String?, Image?>()

    /**
     * Same as primaryIconCache, for icons rendered with DialogUtils.secondaryIconAdjust.
     */
    private val secondaryIconCache: HashMap<String?, Image?> = HashMap<String?, Image?>()

    /**
     * Forwards to formatTitleWithTimeStyle, moving style ahead of title and passing false for
     * result padding.
     */
    @JvmStatic
    @Synchronized
    fun formatTitleWithTime(
        event: SimpleEvent?,
        calendarData: CalendarData,
        dayStart: Date?,
        dayEnd: Date?,
        title: String?,
        padHour: Boolean,
        padResult: Boolean,
        style: Int
    ): String? {
        return formatTitleWithTimeStyle(event, calendarData, dayStart, dayEnd, style, title, padHour, false)
    }

    /**
     * Prefixes the title with the start (and for some styles the end) time of the event
     * in the given time style.
     */
    @Synchronized
    private fun formatTitleWithTimeStyle(
        event: SimpleEvent?,
        calendarData: CalendarData,
        dayStart: Date?,
        dayEnd: Date?,
        style: Int,
        title: String?,
        padHour: Boolean,
        padResult: Boolean
    ): String? {
        // A changed time format setting empties the hour slots. Creation below is keyed on the
        // hour slot, so every formatter of a style is rebuilt at its next use.
        if (DateFormats.getTimePattern() != timePattern) {
            timePattern = DateFormats.getTimePattern()
            hourFormats.fill(null)
        }
        // Create the formatters of this style on first use
        if (hourFormats[style] == null) {
            // Formatters are built once per style (and time pattern) and then reused. Styles 0, 12
            // and 13 take the current zone at creation, but every call resets the zone anyway.
            when (style) {
                0 -> hourFormats[style] = DateFormats.getTimeFormat(calendarData.getTimeZone())
                1 -> hourFormats[style] = SimpleDateFormat("h a")
                2 -> hourFormats[style] = SimpleDateFormat("h")
                3 -> hourFormats[style] = SimpleDateFormat("H")
                4 -> {
                    minuteFormats[style] = SimpleDateFormat(":mm")
                    amPmFormats[style] = SimpleDateFormat(" a")
                    hourFormats[style] = SimpleDateFormat("h")
                }
                5 -> hourFormats[style] = SimpleDateFormat("h:mm")
                6 -> hourFormats[style] = SimpleDateFormat("H:mm")
                7 -> {
                    minuteFormats[style] = SimpleDateFormat(":mm")
                    hourFormats[style] = SimpleDateFormat("h")
                }
                8 -> {
                    minuteFormats[style] = SimpleDateFormat(":mm")
                    hourFormats[style] = SimpleDateFormat("H")
                }
                9 -> hourFormats[style] = SimpleDateFormat("h")
                10 -> hourFormats[style] = SimpleDateFormat("H")
                12 -> hourFormats[style] = DateFormats.getTimeFormat(calendarData.getTimeZone())
                13 -> hourFormats[style] = DateFormats.getTimeFormat(calendarData.getTimeZone())
                14 -> {
                    minuteFormats[style] = SimpleDateFormat(":mm")
                    amPmFormats[style] = SimpleDateFormat("a ")
                    hourFormats[style] = SimpleDateFormat("h")
                }
                15 -> {
                    minuteFormats[style] = SimpleDateFormat(":mm")
                    amPmFormats[style] = SimpleDateFormat("a ")
                    hourFormats[style] = SimpleDateFormat("h")
                }
                16 -> hourFormats[style] = SimpleDateFormat("H:mm")
            }
        }
        // The formatters are created before this check, so a null event still fills the cache; it
        // yields an empty string, not the title.
        if (event == null) {
            return ""
        }
        var startTime = event.startTime
        var endTime = event.endTime
        // Times are added only for timed events that stay within the day bounds, have no day start
        // to compare, or begin on this day. All-day events and the later days of a multi-day event
        // get the bare title back.
        if (!event.isAllday && startTime != null && (!CalendarData.isMultiDayEvent(
                event,
                dayStart,
                dayEnd
            ) || dayStart == null || calendarData.getDayStart(startTime) == dayStart)
        ) {
            // Clamps to the displayed day so range styles show only the part inside it: an event
            // running past dayEnd shows dayEnd as its end.
            if (dayStart != null && startTime.before(dayStart)) {
                startTime = dayStart
            }
            if (dayEnd != null && endTime.after(dayEnd)) {
                endTime = dayEnd
            }
            // Every call sets the zone on the shared formatters again, because the calendar's zone
            // can differ between calls.
            val zone = calendarData.getTimeZone()
            hourFormats[style]?.timeZone = zone
            minuteFormats[style]?.timeZone = zone
            amPmFormats[style]?.timeZone = zone

            var result: String? = ""
            when (style) {
                0, 1, 2, 3, 16 -> {
                    // Style 0 padding: "9:30" has its colon at index 1 and becomes "09:30", while
                    // "10:30" is left alone.
                    var start = hourFormats[style]!!.format(startTime)
                    if (style == 0 && padHour && start.indexOf(':') == 1) {
                        start = "0" + start
                    }
                    result = start + " " + title
                }
                4 -> {
                    // Style 4 leaves out the minutes of whole hours. 21:00 gives "9 PM Title" and
                    // 21:30 gives "9:30 PM Title"; the AM/PM text follows the default locale.
                    var minutes = minuteFormats[style]!!.format(startTime)
                    if (minutes == ":00") {
                        minutes = ""
                    }
                    result = hourFormats[style]!!.format(startTime) + minutes + amPmFormats[style]!!.format(startTime) + " " + title
                }
                // StringUtils.remove deletes every ":00", so 9:00 gives "9 Title" while 9:05 stays
                // "9:05 Title".
                5, 6 -> result = StringUtils.remove(hourFormats[style]!!.format(startTime), ":00") + " " + title
                7, 8 -> {
                    // Styles 7 and 8 show a range and drop zero minutes on each end. For example,
                    // 9:00 to 10:30 in style 7 gives "9-10:30 Title".
                    var startMinutes = minuteFormats[style]!!.format(startTime)
                    if (startMinutes == ":00") {
                        startMinutes = ""
                    }
                    val start = hourFormats[style]!!.format(startTime) + startMinutes
                    var endMinutes = minuteFormats[style]!!.format(endTime)
                    if (endMinutes == ":00") {
                        endMinutes = ""
                    }
                    val end = hourFormats[style]!!.format(endTime) + endMinutes
                    result = start + "-" + end + " " + title
                }
                // Hours only, with the minutes cut: 9:30 to 11:15 in style 9 reads "9-11 Title".
                9, 10 -> result = hourFormats[style]!!.format(startTime) + "-" + hourFormats[style]!!.format(endTime) + " " + title
                // Style 11 leaves the title as it is; it still goes through the padding step
                // below.
                11 -> result = title
                12 -> {
                    // Equal start and end, compared after clamping, print one time instead of a
                    // range.
                    if (endTime == startTime) {
                        result = hourFormats[style]!!.format(startTime) + " " + title
                    } else {
                        result = hourFormats[style]!!.format(startTime) + "-" + hourFormats[style]!!.format(endTime) + " " + title
                    }
                }
                // Spaces inside the time range are removed, and the title follows with no
                // separator.
                13 -> result = (hourFormats[style]!!.format(startTime) + "-" + hourFormats[style]!!.format(endTime)).replace(" ", "") + title
                14 -> {
                    var startMinutes = minuteFormats[style]!!.format(startTime)
                    if (startMinutes == ":00") {
                        startMinutes = ""
                    }
                    // Only the first character of the AM/PM text is kept, so 9:30 PM to 10 PM
                    // gives "9:30P-10P Title" in an English locale.
                    val start = hourFormats[style]!!.format(startTime) + startMinutes + amPmFormats[style]!!.format(startTime).substring(0, 1)
                    var endMinutes = minuteFormats[style]!!.format(endTime)
                    if (endMinutes == ":00") {
                        endMinutes = ""
                    }
                    val end = hourFormats[style]!!.format(endTime) + endMinutes + amPmFormats[style]!!.format(endTime).substring(0, 1)
                    result = start + "-" + end + " " + title
                }
                15 -> {
                    var startMinutes = minuteFormats[style]!!.format(startTime)
                    if (startMinutes == ":00") {
                        startMinutes = ""
                    }
                    // Style 15 is the start half of style 14 only, e.g. "9:30P Title".
                    val start = hourFormats[style]!!.format(startTime) + startMinutes + amPmFormats[style]!!.format(startTime).substring(0, 1)
                    result = start + " " + title
                }
            }
            // Pads when the first colon sits before index 2 or there is none. For example, "9:30
            // Title" becomes "09:30 Title", and a result with no colon also gets a leading "0".
            if (padResult && result!!.indexOf(':') < 2) {
                result = "0" + result
            }
            return result
        }
        return title
    }

    /**
     * Formats the days (and for timed events the times) of the event.
     */
    fun formatEventDateRange(
        event: SimpleEvent,
        calendarData: CalendarData,
        rb: ResourceBundle,
        flag1: Boolean,
        flag2: Boolean,
        flag3: Boolean,
        flag4: Boolean
    ): String {
        // Returns the literal "No time" when start or end is missing. Otherwise the result is the
        // start's weekday and date, the start time for timed events, and after " - " either just
        // the end time (same day) or the end's weekday, date and time.
        if (event.startTime == null || event.endTime == null) {
            return "No time"
        }
        val startDate = calendarData.createCalendar()
        startDate.time = event.startTime
        val endDate = calendarData.createCalendar()
        var endTime = event.endTime
        // All-day ends are exclusive midnights. Stepping back one second moves the end onto the
        // last covered day, so an all-day event ending at the next midnight counts as one day. A
        // zero-length all-day event keeps its start.
        if (event.isAllday) {
            endTime = Date(endTime.getTime() - 1000)
            if (endTime.before(event.startTime)) {
                endTime = event.startTime
            }
        }
        endDate.time = endTime
        // The day text uses the calendar's date format and a full weekday name in the calendar's
        // zone. formatDayLabel is called with shortFormat false, so no today/tomorrow words
        // appear.
        val dayFmt = calendarData.getDateFormat()
        val timeFmt = DateFormats.getTimeFormat(calendarData.getTimeZone())
        val weekDayFmt = SimpleDateFormat("EEEE")
        weekDayFmt.timeZone = calendarData.getTimeZone()
        var s = formatDayLabel(dayFmt, weekDayFmt, event.startTime, false, calendarData, rb, false)
        if (!event.isAllday) {
            s = s + " " + timeFmt.format(event.startTime)
        }
        var s1: String? = null
        // Same day and year in the calendar's zone: timed events add only the end time, and
        // all-day events add nothing.
        if (startDate.get(JavaCalendar.DAY_OF_YEAR) == endDate.get(JavaCalendar.DAY_OF_YEAR) && startDate.get(JavaCalendar.YEAR) == endDate.get(JavaCalendar.YEAR)) {
            if (!event.isAllday) {
                s1 = timeFmt.format(event.endTime)
            }
        } else {
            // Different days: the end side repeats the weekday and date, built from the adjusted
            // all-day end, while the time part uses the real end.
            s1 = formatDayLabel(dayFmt, weekDayFmt, endTime, false, calendarData, rb, false)
            if (!event.isAllday) {
                s1 = s1 + " " + timeFmt.format(event.endTime)
            }
        }
        return (s + (if (s1 != null) " - " + s1 else "")).trim()
    }

    /**
     * Builds "weekday date" text. In short form, today, tomorrow and yesterday become the bundle's
     * words. Today with showTime gives an empty label, so only the caller's time is shown.
     */
    private fun formatDayLabel(
        dayFormat: DateFormat,
        dayOfWeekFormat: SimpleDateFormat,
        time: Date?,
        shortFormat: Boolean,
        calendarData: CalendarData,
        rb: ResourceBundle,
        showTime: Boolean
    ): String {
        if (shortFormat) {
            if (calendarData.isToday(time)) {
                if (showTime) {
                    return ""
                }
                return DateUtils.todayLabel(rb)
            }
            if (calendarData.isTomorrow(time)) {
                return DateUtils.tomorrowLabel(rb)
            }
            if (calendarData.isYesterday(time)) {
                return DateUtils.yesterdayLabel(rb)
            }
        }
        return dayOfWeekFormat.format(time) + " " + dayFormat.format(time)
    }

    /**
     * Works only when completing or floating events is enabled and the displaycompletedevents
     * setting is 3. In that case, events whose title contains "[C]" are removed from the list in
     * place, and the same list is returned. Other setting values keep them (getEventColor dims
     * them when it is 1). Non-event items such as tasks are never removed.
     */
    fun removeHiddenCompletedEvents(items: MutableList<out CalendarItem?>): MutableList<out CalendarItem?> {
        val hideCompletedEvents = isCategoryColorsEnabled
        if (hideCompletedEvents) {
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                val next = iterator.next()
                if (next is SimpleEvent) {
                    val completedEvent = hideCompletedEvents && StringUtils.contains(
                        next.getTitle(),
                        "[C]"
                    )
                    val completedSetting =
                        if (completedEvent) PropertyUtils.getIntegerProperty("displaycompletedevents", 1)!!.toInt() else 0
                    if (completedSetting == 3) {
                        iterator.remove()
                    }
                }
            }
        }
        return items
    }

    /**
     * Builds a new list, in input order, of items whose isAlldayOrTask is true plus events
     * spanning several days in the range. A null element throws on the !!.
     */
    @JvmStatic
    fun filterByDateRange(events: MutableList<CalendarItem?>, startTime: Date?, endTime: Date?): MutableList<CalendarItem?> {
        val filtered: MutableList<CalendarItem?> = ArrayList<CalendarItem?>()
        for (i in events) {
            if (i!!.isAlldayOrTask || (i is SimpleEvent && CalendarData.isMultiDayEvent(i, startTime, endTime))) {
                filtered.add(i)
            }
        }
        return filtered
    }

    /**
     * Stores two derived flags on the event: whether it has reminders and whether at least one
     * attendee is not the organizer. The event must be non-null.
     */
    fun updateEventFlags(event: Event?, translations: ConvertTranslations?, dateFormats: DateFormats?) {
        event!!.setHasReminders(event.getReminders(translations, dateFormats).size > 0)
        event.setHasAttendees(hasNonOrganizerAttendees(event, translations, dateFormats))
    }

    /**
     * True when any attendee has a relation other than ORGANIZER; an empty list, or one holding
     * only organizers, gives false. The loop runs on after a match, which does not change the
     * result.
     */
    fun hasNonOrganizerAttendees(event: Event?, translations: ConvertTranslations?, dateFormats: DateFormats?): Boolean {
        var hasAttendees = false
        for (attendee in event!!.getAttendees(translations, dateFormats)) {
            if (attendee.relation != Attendee.RelationType.ORGANIZER) {
                hasAttendees = true
            }
        }
        return hasAttendees
    }

    /**
     * Maps the stored setting to minutes: -2→5, -1→10, 0→15, 1→30, 3→45, and any other value,
     * including 2, to 60. With no stored value, the default 1 gives 30.
     */
    fun getReminderMinutes(property: String?, accountId: Int): Int {
        val reminderMinutes = PropertyUtils.getIntegerProperty(property, 1)!!.toInt()
        when (reminderMinutes) {
            -2 -> return 5
            -1 -> return 10
            0 -> return 15
            1 -> return 30
            3 -> return 45
            else -> return 60
        }
    }

    /**
     * "[D]" anywhere counts, as does "[D:n]" with one or more digits; "[D:]" or "[D:x]" alone does
     * not. matches needs the whole title, hence the ".*" on both sides.
     */
    fun hasDraftTag(title: String?): Boolean {
        return StringUtils.contains(title, "[D]") || (StringUtils.contains(
            title,
            "[D:"
        ) && title!!.matches(".*\\[D:[0-9]+].*".toRegex()))
    }

    /**
     * The greedy leading ".*" makes find land on the last "[D:n]", so "a [D:2] b [D:5]" gives 5. A
     * title without the tag gives 0, and a number too large for Int makes toInt throw.
     */
    fun parseDraftLevel(title: String?): Int {
        if (!StringUtils.contains(title, "[D:")) {
            return 0
        }

        val p = Pattern.compile(".*\\[D:([0-9]+)].*")
        val m = p.matcher(title)
        if (m.find()) {
            return m.group(1).toInt()
        }
        return 0
    }

    /**
     * Stripper for the draft tag.
     */
    fun stripDraftTags(title: String?): String? {
        // Removes every "[D]" and every "[D:n]". Surrounding spaces stay, so "Call [D:2] Bob"
        // becomes "Call  Bob".
        if (title == null) {
            return null
        }
        return StringUtils.replace(title, "[D]", "").replace("\\[D:[0-9]+]".toRegex(), "")
    }

    @JvmStatic
    fun hasCompletedTag(title: String?): Boolean {
        return StringUtils.contains(title, "[C]")
    }

    /**
     * The prefix is the bundle's "draft" text followed by ": ", so it follows the current
     * language.
     */
    private fun getDraftPrefix(rb: ResourceBundle): String {
        return rb.getString("draft") + ": "
    }

    fun stripDraftPrefix(title: String?, rb: ResourceBundle): String? {
        var title = title
        val prefix = getDraftPrefix(rb)
        // All repeated prefixes are removed, so a title carrying the prefix twice comes back bare;
        // a null title stays null.
        while (StringUtils.startsWith(title, prefix)) {
            title = title!!.substring(prefix.length)
        }
        return title
    }

    /**
     * Strips any existing prefixes first, so the result carries exactly one. A null title gives
     * the prefix alone.
     */
    fun addDraftPrefix(title: String?, rb: ResourceBundle): String {
        return getDraftPrefix(rb) + StringUtils.defaultString(
            stripDraftPrefix(
                title,
                rb
            )
        )
    }

    fun hasFloatingTag(title: String?): Boolean {
        return StringUtils.contains(title, "[F]")
    }

    /**
     * Stripper for the completed tag.
     */
    fun stripCompletedTag(title: String?): String? {
        if (title == null) {
            return null
        }
        return StringUtils.replace(title, "[C]", "")
    }

    /**
     * Stripper for the floating tag.
     */
    fun stripFloatingTag(title: String?): String? {
        if (title == null) {
            return null
        }
        return StringUtils.replace(title, "[F]", "")
    }

    /**
     * Stripper for the space tag.
     */
    fun stripSpaceTag(title: String?): String? {
        if (title == null) {
            return null
        }
        return StringUtils.replace(title, "[ ]", "")
    }

    /**
     * Picks the ARGB color for an event through a chain of overrides, each replacing the one
     * before it: calendar color, color index, label, explicit event color, individual color in
     * monochrome mode, first Exchange category, then birthday override. The result is made opaque
     * and possibly darkened for contrast. It is then faded for completed or free events, swapped
     * for tentative ones, and finally handed to keyword color actions. Without a calendar a fixed
     * fallback is returned at once; with a calendar, the event must be non-null.
     */
    @JvmStatic
    fun getEventColor(
        event: SimpleEvent?,
        isMonochrome: Boolean,
        calendar: Calendar?,
        dimPastEntries: Boolean,
        dateFormats: DateFormats?
    ): Int {
        if (calendar == null) {
            return -0x1000000
        }

        var eventColor = calendar.getColorInt()
        // A color index is first looked up in the legacy palette; only indexes not found there go
        // to the account's color entries.
        if (event!!.eventColorIndex != null) {
            //Erst prüfen, ob legeacy...
            val legacyColor = LegacyColors.getPaletteColor(
                event.eventColorIndex
            )
            if (legacyColor != null) {
                eventColor = LegacyColors.getLegacyColor(
                    calendar.pk,
                    event.eventColorIndex
                )
            } else {
                val colorEntry = ColorEntryCache.getInstance().getForegroundEntry(
                    calendar.fkAccount, event.eventColorIndex
                )
                if (colorEntry != null) {
                    //Kalender-Farbe überschreiben
                    eventColor = colorEntry.backgroundcolor
                }
            }
        }

        if (StringUtils.isNotBlank(event.eventLabelId)) {
            val label = LabelCache.getInstance().getLabelById(calendar.pk, event.eventLabelId)
            if (label != null) {
                //Kalender-Farbe überschreiben
                eventColor = LegacyColors.getDisplayColor(label)
            }
        }

        // An explicit per-event color overrides the index and label colors and is forced opaque.
        if (event.get_eventColor() != null) {
            eventColor = DialogUtils.withAlpha(event.get_eventColor().toInt(), 255)
        }

        // individualColor is consulted only in monochrome mode, where it replaces everything
        // chosen so far.
        if (isMonochrome) {
            val ic = event.individualColor()
            if (ic != null) {
                eventColor = ic
            }
        }

        // Only EWS calendars use categories, and only the first category decoded from the stored
        // list decides the color.
        if (calendar.calendarType == Calendar.CalendarType.EXCHANGEEWS && event.exchangeCategories != null && event.exchangeCategories.length > 0) {
            val cats = MimeTypes.splitAndDecode(event.exchangeCategories)
            if (cats.size > 0) {
                val cat =
                    MailUtils.findExchangeCategory(
                        calendar.fkAccount,
                        cats[0],
                        ExchangeCategory.AccountType.CALENDAR
                    )
                if (cat != null) {
                    if (cat.isUseCustomColor) {
                        eventColor = cat.customColor
                    } else {
                        // A code inside the ExchangeColors range goes through
                        // getExchangeCategoryColor, which returns the code itself for Graph
                        // accounts. A code outside that range is used directly as the color value.
                        // dateFormats must be non-null on this path, and a missing account keeps
                        // the earlier color.
                        if (cat.colorCode >= 0 && cat.colorCode < ExchangeColors.values().size) {
                            val acc = dateFormats!!.getAccount(calendar.fkAccount)
                            if (acc != null) {
                                eventColor = getExchangeCategoryColor(cat, acc.accountType == Account.AccountType.EXCHANGE_GRAPHAPI_CALENDAR)
                            }
                        } else {
                            eventColor = cat.colorCode
                        }
                    }
                }
            }
        }

        // Birthday events take the stored gcalbirthdayscolor when the birthday setting is on (its
        // default) and that value exists. A non-numeric value makes toInt throw.
        if (PropertyUtils.getBooleanProperty("gcalbirthdays", true) && ("birthday" == event.eventType)) {
            val overrideCalendarColor = PropertyUtils.getProperty("gcalbirthdayscolor")
            if (overrideCalendarColor != null) {
                eventColor = overrideCalendarColor.toInt()
            }
        }

        // Forces alpha to 255 so the later steps start from an opaque color.
        var rgb = DialogUtils.withAlpha(eventColor, 255)

        if (StageWindow.generalColorIntegration) {
            // Colors with too little contrast to white are made more saturated and darker
            if ((0.05f + StageWindow.relativeLuminance(-1)) / (0.05f + StageWindow.relativeLuminance(rgb)) < 4.0f) {
                // The test above is the relative-luminance contrast ratio against white; only
                // saturation and brightness change, and the hue is kept.
                val hsb = doubleArrayOf(0.0, 0.0, 0.0)
                val color = DialogUtils.toColor(rgb)
                hsb[0] = color.hue
                hsb[1] = color.saturation
                hsb[2] = color.brightness


                // Example: saturation 0.4 and brightness 0.8 become 0.6 and 0.72; saturation is
                // capped at 1.
                hsb[1] = min(1.0, hsb[1] * 1.5)
                hsb[2] = hsb[2] * 0.9
                rgb = DialogUtils.withAlpha(DialogUtils.colorToInt(Color.hsb(
                    hsb[0], hsb[1], hsb[2]
                )), 255)
            }
        }

        // Completed events are dimmed to alpha 100 only when the caller asks for dimming and
        // displaycompletedevents is 1; the RGB channels stay.
        if (dimPastEntries && StringUtils.contains(
                event.getTitle(),
                "[C]"
            ) && PropertyUtils.getIntegerProperty("displaycompletedevents", 1)!!.toInt() == 1
        ) {
            rgb = ColorUtils.argb(100, ColorUtils.red(rgb), ColorUtils.green(rgb),
                rgb and 0xff
            )
        }

        // freeeventdisplay 1 fades free events to alpha 255 − freebusytransparency × 25.5, so the
        // default 6 gives 102 and 10 gives 0. Mode 2 keeps the current alpha but takes the RGB of
        // freeeventscolor; other modes leave the color unchanged.
        if (isFreeTimeEvent(event, calendar)) {
            val freeeventdisplay = PropertyUtils.getIntegerProperty("freeeventdisplay", 0)!!
            when (freeeventdisplay) {
                1 -> {
                    val alpha = (255 - PropertyUtils.getIntegerProperty(
                        "freebusytransparency",
                        6
                    )!!.toInt() * 25.5).toInt()
                    rgb = ColorUtils.argb(
                        alpha, ColorUtils.red(rgb),
                        ColorUtils.green(rgb), rgb and 0xff
                    )
                }
                2 -> {
                    val freeeventscolor =
                        PropertyUtils.getIntColorProperty("freeeventscolor", -0xbbbbbc)
                    val freeeventalpha = ColorUtils.alpha(
                        rgb
                    )
                    rgb = ColorUtils.argb(
                        freeeventalpha, ColorUtils.red(freeeventscolor),
                        ColorUtils.green(freeeventscolor), freeeventscolor and 0xff
                    )
                }
            }
        }

        // Tentative events take tentativeeventscolor when scoltenev is on; scoltenev defaults to
        // on exactly when freeeventdisplay is 2. freeeventdisplay 2 then applies the same color
        // again, whatever scoltenev says. The current color is the fallback in both reads.
        if (event.transparency == SimpleEvent.TransparencyType.TENTATIVE) {
            var tentativeColor = PropertyUtils.getBooleanProperty(
                "scoltenev", (PropertyUtils.getIntegerProperty(
                    "freeeventdisplay",
                    0
                )!!.toInt() == 2)
            )
            if (tentativeColor) {
                rgb = PropertyUtils.getIntColorProperty("tentativeeventscolor", rgb)
            }

            tentativeColor =
                (PropertyUtils.getIntegerProperty("freeeventdisplay", 0)!!.toInt() == 2)
            if (tentativeColor) {
                rgb = PropertyUtils.getIntColorProperty("tentativeeventscolor", rgb)
            }
        }

        // Invitations this user has not answered return the genspecoluncol color, made opaque,
        // right away, skipping keyword actions. This needs a controller window with calendar data.
        if (StageWindow.generalSpecialColors && Controller.controllerWindow?.calendarData?.let { event.isUnanweredByThisUser(
                calendar, null, it
            ) } == true
        ) {
            return DialogUtils.withAlpha(
                PropertyUtils.getIntColorProperty("genspecoluncol", -0x10000),
                255
            )
        }

        // The one-element array lets KeywordParameterFunction replace the color from inside the
        // keyword actions; whatever they leave in slot 0 is returned.
        val rgbAr = intArrayOf(rgb)
        KeywordRegistry.applyMatchingActions(
            KeywordAction.KEYWORD_ACTION_TYPE.KA_COLOR.ordinal,
            event, KeywordParameterFunction(rgbAr)
        )
        return rgbAr[0]
    }

    /**
     * Custom colors win. Graph accounts store the color itself in colorCode, while other accounts
     * store an index into ExchangeColors. A negative or too-large index lands in the catch and
     * gives a fixed fallback.
     */
    fun getExchangeCategoryColor(cat: ExchangeCategory, accountTypeGraph: Boolean): Int {
        if (cat.isUseCustomColor) {
            return cat.customColor
        }
        try {
            if (accountTypeGraph) {
                return cat.colorCode
            }

            val color = ExchangeColors.values()[cat.colorCode]
            return ColorUtils.rgb(
                color.red,
                color.green,
                color.blue
            )
        } catch (iobe: IndexOutOfBoundsException) {
            return -0x1000000
        }
    }

    /**
     * True when events can be completed or marked floating; removeHiddenCompletedEvents uses it as
     * its on switch.
     */
    val isCategoryColorsEnabled: Boolean
        get() = StageWindow.eventsCompleteable || StageWindow.eventsFloating

    /**
     * Drops are allowed only on writable calendars and never for contact events. One of two things
     * must also hold: completing is on and either the calendar is selected for it or the event is
     * completable, or the title carries "[F]". A null calendar gives false; a non-null calendar
     * with a null event throws.
     */
    @JvmStatic
    fun isDropAllowed(event: SimpleEvent?, calendar: Calendar?): Boolean {
        if ((calendar != null) && calendar.isWritable() && !event!!.isContact) {
            if (StageWindow.eventsCompleteable && (isCalendarSelected(event.fkCalendar) || event.isCompletable)) {
                return true
            }
            if (StringUtils.contains(event.getTitle(), "[F]")) {
                return true
            }
        }
        return false
    }

    /**
     * Requires the all-completeable setting plus either the all-calendars switch or this id in the
     * chosen set. That set must be non-null when the switch is off.
     */
    fun isCalendarSelected(calendarId: Int): Boolean {
        return StageWindow.eventsAllCompleteable && (StageWindow.eventsAllCompleteableAll || StageWindow.eventsAllCompleteableAllCalendars!!.contains(calendarId))
    }

    /**
     * Format date range in user's locale
     */
    @JvmStatic
    fun formatEventRange(
        event: SimpleEvent,
        calendarData: CalendarData,
        translations: ConvertTranslations?,
        timeZone: TimeZone,
        rb: ResourceBundle
    ): String {
        // Uses the one given zone for both ends, in the long form.
        return formatEventRangeInZones(
            event,
            calendarData,
            timeZone,
            timeZone,
            false,
            rb
        )
    }

    /**
     * Format date range in user's locale
     */
    fun formatEventRangeInZones(
        event: SimpleEvent,
        calendarData: CalendarData,
        startTimeZone: TimeZone?,
        timeZone: TimeZone?,
        shortFormat: Boolean,
        rb: ResourceBundle
    ): String {
        // Shows the start in startTimeZone and the end in timeZone; a null zone leaves the
        // calendar's own zone. Same-day events print only the start date-time. Other events print
        // a range, with zone names in the short form and a day count for all-day events.
        if (event.startTime == null || event.endTime == null) {
            return "No time"
        }
        val startDate = calendarData.createCalendar()
        if (startTimeZone != null) {
            startDate.timeZone = startTimeZone
        }
        startDate.time = event.startTime
        val endDate = calendarData.createCalendar()
        if (timeZone != null) {
            endDate.timeZone = timeZone
        }

        // Same exclusive-end step as in formatEventDateRange: minus one second, but never before
        // the start.
        var endTime = event.endTime
        if (event.isAllday) {
            endTime = Date(endTime.getTime() - 1000)
            if (endTime.before(event.startTime)) {
                endTime = event.startTime
            }
        }
        endDate.time = endTime

        val fmt = calendarData.getDateTimeFormat()

        // Apply timezone
        if (startTimeZone != null) {
            fmt.timeZone = startTimeZone
        }

        // Same-day events print the start with date and time and no end.
        if (DateUtils.isSameDay(startDate, endDate)) {
            if (shortFormat && startTimeZone != null) {
                return fmt.format(event.startTime) + " (" +
                    StringFormatter.formatTimeZone(
                    startTimeZone
                ) + ")"
            }
            return fmt.format(event.startTime)
        }
        val fmtEnd: DateFormat
        // Different zone ids need a second formatter. Equal ids, or a null end zone, reuse the
        // start formatter, so the end is then shown in the start zone.
        if (startTimeZone != null && timeZone != null && !StringUtils.equals(startTimeZone.id, timeZone.id)) {
            // Separate time zones for start and end times required
            fmtEnd = calendarData.getDateTimeFormat()
            if (timeZone != null) {
                fmtEnd.timeZone = timeZone
            }
        } else {
            fmtEnd = fmt
        }
        var s: String
        if (shortFormat && startTimeZone != null && timeZone != null) {
            s = (fmt.format(event.startTime) + "(" + StringFormatter.formatTimeZone(startTimeZone) + ") - "
                    + fmtEnd.format(endTime) + " (" + StringFormatter.formatTimeZone(timeZone) + ")")
        } else {
            s = fmt.format(event.startTime) + " - " + fmtEnd.format(endTime)
        }
        // The day count is inclusive. An all-day event from midnight to midnight three days later
        // has its end moved onto the third day, daysBetween gives 2, and the text ends with "(3"
        // plus the bundle's "days" word.
        if (event.isAllday) {
            s += (" (" + ((DateUtils.daysBetween(
                calendarData.toLocalDay(event.startTime),
                calendarData.toLocalDay(endTime)
            ) + 1).toString() + " "
                    ) + rb.getString("days")
                    + ")")
        }
        return s
    }

    /**
     * Format event time
     */
    fun formatEventTimes(
        event: SimpleEvent,
        calendarData: CalendarData,
        translations: ConvertTranslations?,
        timeZone: TimeZone
    ): String {
        // Time-only counterpart of formatEventRange, using one zone for both ends.
        return formatEventTimesInZones(
            event,
            calendarData,
            translations,
            timeZone,
            timeZone,
            false
        )
    }

    /**
     * Format event time
     */
    fun formatEventTimesInZones(
        event: SimpleEvent,
        calendarData: CalendarData,
        translations: ConvertTranslations?,
        startTimeZone: TimeZone?,
        timeZone: TimeZone?,
        shortFormat: Boolean
    ): String {
        // Missing times give "No time" and all-day events an empty string. Equal start and end
        // give one time; otherwise the result is "start - end (duration)", with zone names in the
        // short form, using the calendar's time format set to each end's zone.
        if (event.startTime == null || event.endTime == null) {
            return "No time"
        }

        if (event.isAllday) {
            return ""
        }

        // Get proper formatter
        val fmt = DateFormats.getTimeFormat(calendarData.getTimeZone())

        // Apply timezone
        if (startTimeZone != null) {
            fmt.timeZone = startTimeZone
        }

        if (event.startTime == event.endTime) {
            if (shortFormat && startTimeZone != null) {
                return fmt.format(event.startTime) + " (" +
                    StringFormatter.formatTimeZone(
                    startTimeZone
                ) + ")"
            }
            return fmt.format(event.startTime)
        }
        val fmtEnd: DateFormat
        if (startTimeZone != null && timeZone != null && !StringUtils.equals(startTimeZone.id, timeZone.id)) {
            // Separate time zones for start and end times required
            fmtEnd = DateFormats.getTimeFormat(calendarData.getTimeZone())
            fmtEnd.timeZone = timeZone
        } else {
            fmtEnd = fmt
        }
        val s: String
        if (shortFormat && startTimeZone != null && timeZone != null) {
            s = (fmt.format(event.startTime) + " (" + StringFormatter.formatTimeZone(startTimeZone) + ") - "
                    + fmtEnd.format(event.endTime) + " (" + StringFormatter.formatTimeZone(timeZone) + ") ("
                    + formatDuration(
                event.startTime,
                event.endTime
            ) + ")")
        } else {
            s = fmt.format(event.startTime) + " - " + fmtEnd.format(event.endTime) + " (" + formatDuration(
                    event.startTime, event.endTime
                ) + ")"
        }
        return s
    }

    /**
     * Format duration between two times
     */
    @JvmStatic
    fun formatDuration(start: Date, end: Date): String {
        // Works in whole minutes, split into days, hours and minutes, with zero parts left out.
        // For example, 1565 minutes gives "1d 2h 5m", 60 gives "1h" and 1440 gives "1d". Seconds
        // are cut off, and a zero or negative length gives an empty string.
        var diff = (end.getTime() - start.getTime()) / 1000
        diff /= 60

        val b = StringBuilder()
        if (diff >= 1440) {
            b.append((diff / 60 / 24).toString() + "d")
            diff = diff % 1440
        }

        if (diff >= 60) {
            if (b.length > 0) {
                b.append(" ")
            }
            b.append((diff / 60).toString() + "h")
            diff = diff % 60
        }

        if (diff > 0) {
            if (b.length > 0) {
                b.append(" ")
            }
            b.append(diff.toString() + "m")
        }

        return b.toString()
    }

    /**
     * Transparent events count as free, except on holiday calendars. For Android calendars the
     * holiday address is looked for in alternateLink; for others it is looked for in idurl, either
     * plain or with "@" encoded as "%40". A transparent event with no calendar counts as free;
     * opaque and tentative events never do.
     */
    fun isFreeTimeEvent(se: SimpleEvent?, calendar: Calendar?): Boolean {
        if (se != null && se.transparency == SimpleEvent.TransparencyType.TRANSPARENT) {
            if (calendar != null && calendar.calendarType == Calendar.CalendarType.ANDROID) {
                if (!StringUtils.contains(
                        calendar.alternateLink,
                        "holiday@group.v.calendar.google.com"
                    )
                ) {
                    return true
                }
                return false
            } else if (calendar != null && (StringUtils.contains(
                    calendar.idurl,
                    "holiday%40group.v.calendar.google.com"
                ) || StringUtils.contains(
                    calendar.idurl,
                    "holiday@group.v.calendar.google.com"
                ))
            ) {
                return false
            } else {
                return true
            }
        }
        return false
    }

    /**
     * Loads the full Event, sets it completed or not, saves it and returns it. For a recurring
     * master, the completion is set on the exception Event returned by createRecurrenceException
     * at the event's start. Completing an occurrence whose series allows no ordinary single
     * exception first tries createSingleException, if a delete-style exception is allowed. If that
     * is not allowed or it throws, a message is shown and null is returned with nothing saved.
     */
    @JvmStatic
    fun completeEvent(
        calendarData: CalendarData, event: SimpleEvent, completed: Boolean,
        alwaysCreateException: Boolean, translations: ConvertTranslations?
    ): Event? {
        var e = calendarData.getEvent((event))
        var tryException = true
        if (completed && e.isRecurring && !e.isCanCreateSingleRecurrenceException) {
            tryException = false
            if (e.isCanCreateDeleteSingleRecurrenceException(calendarData)) {
                try {
                    calendarData.createSingleException(e, false)
                } catch (ex: MeetingResponseException) {
                    ex.printStackTrace()
                    tryException = true
                }
            } else {
                tryException = true
            }

            if (tryException) {
                //Passt die Möglichkeit, eine Ausnahme zu machen, nicht zu den grundsätzlichen Einstellungen?
                // Meldung ausgeben.
                DialogUtils.showMessage("This occurrence of the series can't be completed on its own.")
                return null
            }
        }
        if (e.isRecurring && !e.isRecurrenceException) {
            e = Event.createRecurrenceException(
                e, e.startTime,
                calendarData, translations
            )
        }
        e.setCompleted(completed, calendarData)
        calendarData.saveEvent(e)
        return e
    }

    val allDayFontColor: Int
        get() {
            return PropertyUtils.getIntColorProperty("alldayfontcolor", -1)
        }

    /**
     * All-day events remind at the remindersallday time of day (default 12:00) on their start day,
     * in the calendar's zone; timed events remind at their start. A null event gives null.
     */
    fun getReminderDate(event: SimpleEvent?, calendarData: CalendarData): Date? {
        if (event == null) {
            return null
        }
        if (event.isAllday) {
            val time = PropertyUtils.getTimeOfDayProperty("remindersallday", "12:00")!!
            val date = calendarData.createCalendar()
            date.time = (event.startTime)
            date.set(JavaCalendar.HOUR_OF_DAY, time.hour)
            date.set(JavaCalendar.MINUTE, time.minute)
            date.set(JavaCalendar.SECOND, 0)
            date.set(JavaCalendar.MILLISECOND, 0)
            return date.time
        }
        return event.startTime
    }

    /**
     * Builds the agenda time label, where null means no label. All-day events lose 1 ms from their
     * end, so an exclusive midnight counts on the day before. In a range, a side gets the day text
     * from formatDayAndTime when it lies outside the agenda window or the event is all-day; the
     * end side gets it only when it falls on a different day from the start.
     */
    @JvmStatic
    fun formatEventDateLabel(
        event: SimpleEvent,
        calendarData: CalendarData,
        agendaStartDate: Date?,
        agendaEndDate: Date?,
        showDay: Boolean,
        endTime: Boolean
    ): String? {
        if (event.startTime == null) {
            return ""
        }
        var eventEndTime = event.endTime
        if (event.isAllday && eventEndTime.after(event.startTime)) {
            eventEndTime = Date(eventEndTime.getTime() - 1)
        }
        // Get proper formatter
        val fmt = DateFormats.getTimeFormat(calendarData.getTimeZone())
        // Taken for timed events whose start and end differ and for all-day events spanning
        // several days; zero-length events and single-day all-day events go to the tail below.
        if (event.startTime != event.endTime && (!event.isAllday || !calendarData.isSameDay(
                event.startTime,
                eventEndTime
            ))
        ) {
            // A multi-day all-day event that starts on the agenda's first day and ends on its last
            // day gets no label unless showDay is set.
            if (event.isAllday && (DateUtils.isSameDay(event.startTime, agendaStartDate)) && (DateUtils.isSameDay(
                    event.endTime,
                    agendaEndDate
                )) && !showDay
            ) {
                return null
            }
            var start = if (event.isAllday) "" else fmt.format(event.startTime)
            if ((agendaStartDate == null) || (agendaEndDate == null) || event.startTime.before(
                    agendaStartDate
                ) || event.startTime.after(agendaEndDate) || event.isAllday
            ) {
                start = formatDayAndTime(calendarData, event.startTime) + " " + start
            }

            if (endTime) {
                var end = if (event.isAllday) "" else fmt.format(eventEndTime)
                if (((agendaStartDate == null) || (agendaEndDate == null) || event.endTime.before(
                        agendaStartDate
                    ) || event.endTime.after(agendaEndDate) || event.isAllday) && !calendarData.isSameDay(
                        event.startTime,
                        eventEndTime
                    )
                ) {
                    end = formatDayAndTime(calendarData, eventEndTime) + " " + end
                }
                return start + " - " + end
            }
            return start
        }
        // Single-day all-day events: day text with showDay, otherwise null. Zero-length timed
        // events: day and time with showDay, otherwise the time only.
        if (event.isAllday) {
            return if (showDay) formatDayAndTime(
                calendarData,
                event.startTime
            ) else null
        }
        return if (showDay) formatDayAndTime(
            calendarData,
            event.startTime
        ) + " " + fmt.format(
            event.startTime
        ) else fmt.format(event.startTime)
    }

    /**
     * Gives only the short weekday and the calendar's date text, with no time part.
     */
    @JvmStatic
    fun formatDayAndTime(calendarData: CalendarData, time: Date): String {
        // Prepare formatter
        val weekDayFmt = calendarData.getDateFormat(
            "EEE", ConvertTranslations()
        )
        val dayFmt = calendarData.getDateFormat()

        return weekDayFmt.format(time) + " " + dayFmt.format(time)
    }

    /**
     * Icons come in a fixed order: reminder, pending upload, upload error, comment, floating,
     * recurring, exception, private, free (not for holiday events), tentative, attachment. Each
     * one is built by createIcon, so adj chooses cached or live tinting. The event must be
     * non-null.
     */
    @JvmStatic
    fun getEventIcons(event: SimpleEvent?, adj: ColorAdjust?): MutableCollection<Node?> {
        val icons: MutableList<Node?> = ArrayList<Node?>()

        if (event!!.isHasReminders) {
            icons.add(
                createIcon("icons_clock_white.png", adj)
            )
        }
        if (event.isNeedsUpload) {
            icons.add(createIcon("icons_cloudupload.png", adj))
        }
        if (event.isUploadError) {
            icons.add(createIcon("icons_clouderror.png", adj))
        }
        if (event.isHasComment) {
            icons.add(createIcon("icons_description.png", adj))
        }
        if (StringUtils.contains(event.title, "[F]")) {
            icons.add(createIcon("icons_floating.png", adj))
        }
        if (event.isRecurring) {
            icons.add(createIcon("icons_recurring.png", adj))
        }
        if (event.isRecurrenceException) {
            icons.add(createIcon("icons_recurrenceexception.png", adj))
        }
        if (event.visibility == SimpleEvent.VisibilityType.PRIVATE) {
            icons.add(createIcon("icons_private.png", adj))
        }
        if (event.transparency == SimpleEvent.TransparencyType.TRANSPARENT && (!CalendarData.isHolidayEvent(
                event
            ))
        ) {
            icons.add(createIcon("icons_free_event.png", adj))
        }
        if (event.transparency == SimpleEvent.TransparencyType.TENTATIVE) {
            icons.add(createIcon("icons_tentative.png", adj))
        }
        // For stored events the attachment flag is worked out once. It is set in memory first so
        // later calls skip this, then written to the Event table on the shared executor without
        // waiting.
        if (event.hasAttachmentObjects == null && event.pk > 0) {
            event.hasAttachmentObjects = !event.attachments.isEmpty()
            CalendarData.executor.submit(Runnable {
                DatabaseAccess.getInstance().executeUpdate("UPDATE Event SET hasAttachmentObjects = ? WHERE pk = ?",
                    DialogUtils.toParameters(event.hasAttachmentObjects, event.pk))
            })
        }
        // Either the attachments flag or the computed hasAttachmentObjects flag shows the
        // attachment icon.
        if (event.isHasAttachments || java.lang.Boolean.TRUE == event.hasAttachmentObjects) {
            icons.add(createIcon("icons_localattachment.png", adj))
        }

        return icons
    }

    /**
     * Task counterpart of getEventIcons. The upload icon appears only when the task's account
     * supports upload, and tasks get no error, private, free or tentative icons.
     */
    @JvmStatic
    fun getTaskIcons(
        event: GTasksTask, adj: ColorAdjust?,
        account: TasksAccount
    ): MutableCollection<Node?> {
        val icons: MutableList<Node?> = ArrayList<Node?>()

        if (event.isHasReminders) {
            icons.add(
                createIcon("icons_clock_white.png", adj)
            )
        }
        if (event.isNeedsUpload && account.isSupportsUpload) {
            icons.add(createIcon("icons_cloudupload.png", adj))
        }

        if (event.isHasNote) {
            icons.add(createIcon("icons_description.png", adj))
        }
        if (event.isRecurring) {
            icons.add(createIcon("icons_recurring.png", adj))
        }
        if (event.isHasAttachments) {
            icons.add(createIcon("icons_localattachment.png", adj))
        }


        return icons
    }

    /**
     * The two shared ColorAdjust instances are recognized by identity and served from snapshot
     * caches with the effect baked in. Any other adjust, even an equal copy, gets a live effect on
     * a new view. All these icons are 14 px.
     */
    @JvmStatic
    fun createIcon(icon: String?, adj: ColorAdjust?): ImageView? {
        if (adj === DialogUtils.primaryIconAdjust) {
            return createPrimaryIconView(icon, 14)
        }
        if (adj === DialogUtils.secondaryIconAdjust) {
            return createSecondaryIconView(icon, 14)
        }
        return createAdjustedIcon(icon, adj, 14)
    }

    /**
     * A size of -1 makes the fit sizes non-positive, so JavaFX shows the image at its own size; no
     * effect is applied.
     */
    @JvmStatic
    fun createPlainIcon(icon: String?): ImageView? {
        return createAdjustedIcon(icon, null, -1)
    }

    /**
     * Always 14 px square; each call wraps the shared cached snapshot in a new ImageView.
     */
    private fun createPrimaryIconView(icon: String?, size: Int): ImageView? {
        val snapshotImage: Image? = getCachedPrimaryIcon(icon, 14)

        val imageview = ImageView(snapshotImage)
        imageview.fitHeight = 14.0
        imageview.setFitWidth(14.0)
        imageview.setSmooth(true)

        return imageview
    }

    /**
     * Same as createPrimaryIconView, backed by the secondary cache.
     */
    private fun createSecondaryIconView(icon: String?, size: Int): ImageView? {
        val snapshotImage: Image? = getCachedSecondaryIcon(icon, 14)

        val imageview = ImageView(snapshotImage)
        imageview.fitHeight = 14.0
        imageview.setFitWidth(14.0)
        imageview.setSmooth(true)

        return imageview
    }

    /**
     * On a miss, the icon is rendered through a throwaway ImageView carrying the effect and
     * snapshotted on the FX thread, as JavaFX requires. The snapshot is stored under "name@size"
     * inside that callback and then returned.
     */
    private fun getCachedPrimaryIcon(icon: String?, size: Int): Image? {
        val key = icon + "@" + size

        val cached: Image? = primaryIconCache.get(key)
        if (cached != null) {
            return cached
        }

        // Create a temporary view with the effect applied
        val imageView = ImageView(loadIcon(icon))
        imageView.fitHeight = size.toDouble()
        imageView.setFitWidth(size.toDouble())
        imageView.setSmooth(true)
        imageView.effect = DialogUtils.primaryIconAdjust

        // Snapshot to get the processed image
        val params = SnapshotParameters()
        // A transparent fill keeps the icon's empty areas transparent in the snapshot, instead of
        // the default white background.
        params.fill = Color.TRANSPARENT

        return DialogUtils.runOnFxThread(Callback2<WritableImage> {
            val snapshot = imageView.snapshot(params, null)
            primaryIconCache.put(key, snapshot)
            snapshot
        })
    }

    /**
     * Mirror of getCachedPrimaryIcon, using secondaryIconAdjust and the secondary cache.
     */
    private fun getCachedSecondaryIcon(icon: String?, size: Int): Image? {
        val key = icon + "@" + size

        val cached: Image? = secondaryIconCache.get(key)
        if (cached != null) {
            return cached
        }

        val params = SnapshotParameters()
        params.fill = Color.TRANSPARENT

        // Create a temporary view with the effect applied
        val imageView = ImageView(loadIcon(icon))
        imageView.fitHeight = size.toDouble()
        imageView.setFitWidth(size.toDouble())
        imageView.setSmooth(true)
        imageView.effect = DialogUtils.secondaryIconAdjust

        return DialogUtils.runOnFxThread(Callback2<WritableImage> {
            val snapshot = imageView.snapshot(params, null)
            secondaryIconCache.put(key, snapshot)
            snapshot
        })
    }

    /**
     * Always 16 px with no effect, whatever adj and size are passed.
     */
    fun createSelectableIcon(
        icon: String?,
        adj: ColorAdjust?,
        size: Int
    ): SelectableImageView? {
        val view = SelectableImageView(loadIcon(icon))
        view.setFitHeight(16.0)
        view.setFitWidth(16.0)
        view.setSmooth(true)
        return view
    }

    /**
     * Returns a fresh, uncached view on the shared image; the effect is set only when adj is
     * non-null.
     */
    @JvmStatic
    fun createAdjustedIcon(
        icon: String?,
        adj: ColorAdjust?,
        size: Int
    ): ImageView? {
        val imageview = ImageView(loadIcon(icon))
        imageview.fitHeight = size.toDouble()
        imageview.setFitWidth(size.toDouble())
        imageview.setSmooth(true)
        if (adj != null) {
            imageview.effect = (adj)
        }
        return imageview
    }

    /**
     * Raw images by file name; each Image is shared by all views that show that icon.
     */
    private val iconCache = HashMap<String?, Image?>()

    /**
     * Loads each icon from the icons folder on the class path once per name. A missing file makes
     * getResource return null, and the toString call then throws.
     */
    @JvmStatic
    fun loadIcon(icon: String?): Image? {

        var olImage: Image? = iconCache.get(icon)
        if (olImage == null) {
            olImage = Image(
                EventFormatter::class.java
                    .getResource("/com/prilelia/desktop/controller/icons/" + icon)
                    .toString()
            )

            iconCache.put(icon, olImage)
        }
        return olImage
    }

    /**
     * Collects the text of every "[tag:...]" in order, taking the shortest match each time: tag
     * "L" on "a [L:x] b [L: y]" gives "x" and " y". The tag becomes part of the regex as it is, so
     * regex characters in it keep their meaning. A null title gives an empty list.
     */
    fun extractTagValues(tag: String, title: String?): MutableList<String?> {
        val values: MutableList<String?> = ArrayList<String?>()
        if (title != null) {
            val m = Pattern.compile("\\[$tag:(.*?)\\]").matcher(title)
            while (m.find()) {
                // The pattern has exactly one group, so this always holds.
                if (m.groupCount() == 1) {
                    values.add(m.group(1))
                }
            }
        }
        return values
    }

    /**
     * Like extractTagValues, but drops one leading space from each value. The example there gives
     * "x" and "y"; a value starting with two spaces keeps one.
     */
    fun extractTagValuesTrimmed(
        tag: String,
        title: String?
    ): MutableList<String?> {
        val values = ArrayList<String?>()
        if (title != null) {
            val m = Pattern.compile("\\[$tag:(.*?)\\]").matcher(title)
            while (m.find()) {
                if (m.groupCount() == 1) {
                    var group = m.group(1)
                    if (!group.isEmpty() && group.get(0) == ' ') {
                        group = group.substring(1)
                    }

                    values.add(group)
                }
            }
        }
        return values
    }

    /**
     * Deletes every "[tag:...]" with the same pattern. Spaces around the tags remain, and a null
     * title stays null.
     */
    fun removeTagValues(tag: String, title: String?): String? {
        if (title != null) {
            return title.replace("\\[$tag:(.*?)\\]".toRegex(), "")
        }
        return title
    }

    /**
     * Events get a TextEventView, tasks a TextTaskView, and any other item gets null. When a fade
     * setting name is given and that setting is on, events that have already ended are faded.
     */
    @JvmStatic
    fun createTextItemView(
        event: CalendarItem,
        calendarData: CalendarData,
        eventActionsManager: CalendarActionsManager?,
        startDate: Date?,
        endDate: Date?,
        currentSizeFont: Font,
        calendarName: String?,
        date: Boolean,
        type: Boolean,
        timeLabelSize: Int,
        showLabels: Boolean,
        complete: Boolean,
        truncateText: Boolean,
        rb: ResourceBundle,
        lineBreak: Boolean,
        settingNameForAgendaFade: String?,
        showDelete: Boolean,
        inactiveTextColor: Color?,
        cellStyle: CellStyle?,
        viewGeneration: LocationLabelStyle?,
        eventViewWidth: ViewContext?,
        focusColor: Color?
    ): TextItemView? {
        var view: TextItemView? = null

        if (event is SimpleEvent) {
            view = TextEventView(
                event,
                calendarData,
                eventActionsManager,
                date,
                type,
                startDate,
                endDate,
                false,
                inactiveTextColor,
                currentSizeFont,
                calendarName,
                timeLabelSize,
                showLabels,
                complete,
                truncateText,
                rb,
                lineBreak,
                cellStyle,
                viewGeneration,
                eventViewWidth
            )
            if (settingNameForAgendaFade != null) {
                if (PropertyUtils.getBooleanProperty(settingNameForAgendaFade, false)) {
                    // Opacity is 1 − agendafadepasttr × 0.1, so the default 5 gives 0.5 and 10
                    // gives 0. min keeps any lower opacity the view set itself; events ending
                    // after now stay at 1.0 in this step.
                    val opacity = (1.0 - (PropertyUtils.getIntegerProperty(
                        "agendafadepasttr",
                        5
                    )!!.toInt().toDouble()) * 0.1)
                    view.opacity = min(view.opacity, (if (!event.endTime.after(calendarData.getNow())) opacity else 1.0))
                }
            }
        } else if (event is GTasksTask) {
            view = TextTaskView(
                calendarData,
                event, eventActionsManager, false, showLabels, startDate, calendarData.getTaskManager().getAccountForTask(
                    event
                ), eventViewWidth, focusColor
            )
        }

        return view
    }

    @JvmStatic
    fun toSimpleEvents(events: MutableList<CalendarItem?>): MutableList<SimpleEvent?>? {
        // Keeps only SimpleEvents, in order; nulls are dropped because null is not a SimpleEvent.
        return events.stream().filter { event: CalendarItem? -> event is SimpleEvent }.map { i: CalendarItem? -> i as SimpleEvent? }
            .collect(Collectors.toList())
    }

    /**
     * Creates the further events of the linked template folder of the event.
     */
    fun applyTemplateFolder(event: Event, calendarData: CalendarData) {
        // Runs only when the event carries a template folder marked isLinkedEvents.
        if ((event.get_templateFolderForNewEvent() != null) && event.get_templateFolderForNewEvent().isLinkedEvents) {
            var recurrence: ParsedRecurrence? = null

            // For recurring events, the parsed recurrence's start and end feed resolveDate. A
            // parse failure is printed, and recurrence stays null.
            try {
                if (event.isRecurring) {
                    recurrence = calendarData.parseRecurrence(event)
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            val startDate = DateUtils.resolveDate(event.startTime, recurrence?.startDateTime)
            val endDate = DateUtils.resolveDate(event.endTime, recurrence?.endDateTime)


            val templates = TemplatesManager.getInstance().getTemplates(event.get_templateFolderForNewEvent())

            // Ersten Eintrag finden.
            var firstTemplate: TemplateEvent? = null

            // The first TemplateEvent creates nothing and becomes the anchor. Each later one
            // becomes a new event, placed from the event's start by its distance from the anchor.
            for (o in templates) {
                if (o is TemplateEvent) {
                    if (firstTemplate != null) {
                        val newEvent: Event = Event.eventInitWithUserDataOfEvent(
                            event, ConvertTranslations(), calendarData
                        )
                        newEvent.startTime = startDate
                        newEvent.endTime = endDate
                        o.writeDataIntoEvent(newEvent, false, calendarData)
                        // Example: with the anchor at 9:00, a 45-minute template at 10:30 and an
                        // event starting at 14:00, the new event runs from 15:30 to 16:15. These
                        // times override any set by writeDataIntoEvent.
                        newEvent.startTime = (Date(
                            o.startTime.time
                                -
                                    firstTemplate.startTime.time
                                    + (startDate!!.getTime())
                        ))
                        newEvent.endTime = (Date(
                            newEvent.startTime.getTime() + o.durationInMinutes * 60L * 1000L
                        ))
                        calendarData.saveEvent(newEvent)
                    } else {
                        firstTemplate = o
                    }
                }
            }
        }
    }

    /**
     * All-Day events last.
     */
    fun sortAlldayLast(
        events: List<CalendarItem?>
    ): List<CalendarItem?> {
        // Stable split: timed events first, then all-day items and tasks, each group in input
        // order. A null item throws.
        val e = ArrayList<CalendarItem?>()
        e.addAll(events.stream().filter { i: CalendarItem? -> !i!!.isAlldayOrTask }.collect(Collectors.toList()))
        e.addAll(events.stream().filter { obj: CalendarItem? -> obj!!.isAlldayOrTask }
            .collect(Collectors.toList()))
        return e
    }

    @JvmStatic
    fun setupDragDrop(node: Node, selectableEvent: SelectableEvent, viewContext: ViewContext) {
        // The node is handed on to the confirmation dialog in handleDrop.
        val t = node

        node.setOnDragOver { event -> event.acceptOrNothing() }

        node.setOnDragDropped { event -> handleDrop(viewContext, selectableEvent, t, event) }
    }

    /**
     * Accepts any transfer mode only while a mail attachment drag is current; any other drag is
     * answered with NONE. With drag and drop turned off, nothing is accepted at all.
     */
    private fun DragEvent.acceptOrNothing() {
        if (PropertyUtils.getBooleanProperty("dragdrop", true)) {

            if (DragDropContainer.current is MailAttachmentDrag) {
                this.acceptTransferModes(*TransferMode.ANY)
            } else {
                this.acceptTransferModes(*TransferMode.NONE)
            }
        }
    }

    fun isNotCountdown(i: SimpleEvent): Boolean {
        return !i.is_countdownevent()
    }

    /**
     * Gathers the dropped files and the current mail attachment, asks for confirmation, and on OK
     * attaches them on a new thread. Google calendars upload each item to Drive, EWS calendars
     * store it locally with a MIME type, and other calendar types add nothing. The event is saved
     * and the view refreshed after each item; a failing item shows an error while the rest go on.
     */
    private fun handleDrop(
        viewContext: ViewContext,
        selectableEvent: SelectableEvent,
        t: Node,
        event: DragEvent
    ) {
        if (PropertyUtils.getBooleanProperty("dragdrop", true)) {
            val e = viewContext.calendarData.getEvent((selectableEvent.simpleEvent))
            // The event's calendar must exist; a missing one throws here.
            val calendar = viewContext.calendarData.getCalendar(e.fkCalendar)!!
            if (calendar.isSupportsAttachments) {

                val images = ArrayList<ImageSource?>()
                val files = event.dragboard.files
                if (files != null && files.size > 0) {
                    for (i in files) {
                        images.add(FileImageSource(i))
                    }
                }

                if (DragDropContainer.current is MailAttachmentDrag) {
                    val at = (DragDropContainer.current as MailAttachmentDrag).attachment
                    images.add(InlineImageSource(at.data, at.filename, at.mimeType))
                    // The mail drag is cleared once taken, so a later drop does not attach it
                    // again.
                    DragDropContainer.current = null
                }

                if (images.size > 0) {
                    DialogUtils.confirmAddAttachments(e, t, viewContext, { type ->
                        if (type == ButtonType.OK) {
                            Thread(object : Runnable {
                                override fun run() {
                                    for (img in images) {
                                        try {
                                            if (calendar.calendarType == Calendar.CalendarType.GOOGLE) {
                                                val gdrive: GoogleDriveClient = GoogleDriveClient.getInstance(
                                                    ConvertTranslations()
                                                )
                                                val at: AttachmentEntity
                                                if (img is InlineImageSource) {
                                                    at = gdrive.uploadFile(
                                                        viewContext.calendarData.getAccount(calendar),
                                                        img.name,
                                                        ByteArrayEntity(
                                                            img.bytes,
                                                            ContentType.parse(img.mimeType)
                                                        ),
                                                        "application/binary",
                                                        img.name,
                                                        Collections.singletonList<String?>(
                                                            calendar.displayTitle
                                                        )
                                                    )
                                                } else {
                                                    val fimg =
                                                        img as FileImageSource
                                                    at = gdrive.uploadFile(
                                                        viewContext.calendarData.getAccount(calendar),
                                                        fimg.file.name,
                                                        FileEntity(fimg.file),
                                                        "application/binary",
                                                        fimg.file.name,
                                                        Collections.singletonList<String?>(
                                                            calendar.displayTitle
                                                        )
                                                    )
                                                }

                                                // Drive attachments are built from the upload result
                                                // rather than filled in field by field.
                                                val attachment = Attachment(at)
                                                e.addAttachment(attachment)
                                            } else if (calendar.calendarType == Calendar.CalendarType.EXCHANGEEWS) {
                                                val attachment = Attachment()
                                                if (img is InlineImageSource) {
                                                    attachment.fileUrl = (AttachmentExporter.storeBytes(
                                                        ConvertTranslations(),
                                                        img.bytes, ""
                                                    ).name)
                                                    attachment.title = (img.name)
                                                    attachment.mimeType = (img.mimeType)
                                                } else {
                                                    val fimg = img as FileImageSource
                                                    attachment.fileUrl = (AttachmentExporter.storeFile(
                                                        ConvertTranslations(),
                                                        fimg.file, ""
                                                    ).name)
                                                    attachment.title = (fimg.file.name)

                                                    // The MIME type comes from the lower-cased suffix
                                                    // after the last dot; an unknown suffix falls back
                                                    // to application/binary.
                                                    attachment.mimeType =
                                                        (MimeTypes.findMimeForSuffix(
                                                            StringUtils.substringAfterLast(
                                                                (fimg).file.name,
                                                                "."
                                                            ).lowercase(
                                                                Locale.getDefault()
                                                            )
                                                        ))
                                                    if (attachment.mimeType == null) {
                                                        attachment.mimeType = ("application/binary")
                                                    }
                                                }
                                                // Links the stored attachment to the event by its
                                                // primary key before adding it.
                                                attachment.fkEvent = (e.pk)
                                                e.addAttachment(attachment)
                                            }

                                            viewContext.calendarData.saveEvent(e)
                                            viewContext.view.refresh()
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            DialogUtils.showError(e)
                                        }
                                    }
                                }
                            }).start()
                        }
                    })
                    // Consumed only when something was offered; a drop with neither files nor a
                    // mail attachment passes through.
                    event.consume()
                }
            }
        }
    }
}
