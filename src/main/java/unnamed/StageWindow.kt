/*
 * Adapts a JavaFX Stage to the WindowController contract and carries a companion of shared
 * settings flags and static helpers. loadSettings copies stored properties into the @JvmField
 * flags, so code reading those flags depends on it having run first. The helpers cover ARGB
 * packing, Graph date and recurrence conversion, time-zone shifting, URL and attachment-name
 * extraction, region snapshots, JavaFX listener wiring, agenda reordering by task reminders, and
 * split-pane sizing with minimums. Event tooltips pass through wrapText and wrapLines. Both
 * measure text against the same fixed 360 px width that the tooltip's TextFlow is given.
 */
package unnamed

import app.color.ColorUtils
import com.prilelia.common.exchange.json.GraphDateTimeTimeZone
import com.prilelia.common.exchange.json.GraphPatternedRecurrence
import com.prilelia.desktop.foundation.HtmlTextRenderer
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.TimeZoneCache
import com.prilelia.desktop.foundation.TimeZones
import com.prilelia.desktop.model.CalendarItem
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.RecurrenceFreqType
import com.prilelia.desktop.model.db.GTasksTask
import com.prilelia.desktop.model.db.ParsedRecurrence
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.WindowController
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.logging.Logger
import java.util.regex.Matcher
import java.util.regex.Pattern
import javafx.beans.value.ObservableValue
import javafx.geometry.NodeOrientation
import javafx.geometry.Pos
import javafx.geometry.Rectangle2D
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.SnapshotParameters
import javafx.scene.control.CheckBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.paint.Color
import javafx.scene.shape.SVGPath
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import javafx.scene.text.Text
import javafx.scene.text.TextAlignment
import javafx.scene.text.TextFlow
import javafx.stage.Stage
import microsoft.exchange.webservices.data.property.complex.StringList
import org.apache.commons.lang.StringUtils

/**
 * Reads showing state straight from the Stage. refresh and setScene hand off to static PrileLia
 * calls, and setScene passes the owning PrileLia instance along with the new scene.
 */
class StageWindow(private val prileLia: PrileLia, private val stage: Stage) : WindowController {
    override fun refresh() {
        PrileLia.reportDeadlocks()
    }

    override fun close() {
        // Runs the Stage's close-request handler directly with a null event instead of hiding the
        // Stage. A handler must therefore be installed, and it must accept a null event.
        this.stage.onCloseRequest.handle(null)
    }

    override fun isShowing(): Boolean {
        return this.stage.isShowing
    }

    override fun setScene(scene: Scene) {
        // Replacing the scene is delegated entirely, and this Stage object is not touched here.
        PrileLia.saveWindowStateAndShutdown(this.prileLia, scene)
    }

    companion object {
        /**
         * These mutable flags are shared program-wide and keep their Kotlin defaults until
         * loadSettings overwrites them.
         */
        @JvmField var generalColorIntegration: Boolean = false
        @JvmField var isoWeek: Boolean = false
        @JvmField var allDayGmt: Boolean = false
        @JvmField var weekOffset: Int = 0
        @JvmField var generalTimeZone: String? = null
        @JvmField var eventsCompleteable: Boolean = false
        @JvmField var eventsAllCompleteable: Boolean = false
        @JvmField var eventsAllCompleteableAll: Boolean = false
        /**
         * Holds calendar ids read from an integer-set property and stays null until loadSettings
         * runs.
         */
        @JvmField var eventsAllCompleteableAllCalendars: Set<Int>? = null
        @JvmField var eventsFloating: Boolean = false
        @JvmField var generalSpecialColors: Boolean = false
        @JvmField var systemDefault: Boolean = false
        @JvmField var redLineUsesLocalTime: Boolean = false
        @JvmField var overnightBar: Boolean = false
        @JvmField var fullDayAllDay: Boolean = false
        @JvmField var newGoogleCalendars: Boolean = false

        /**
         * Tag names whose values stripRecurrenceTokens removes, applied in this order.
         */
        private val STRIP_RECURRENCE_TAGS: List<String> = listOf("r", "rm", "rr", "runtil")

        @JvmStatic
        fun argb(r: Int, g: Int, b: Int): Int {
            // Packs the channels into an opaque ARGB int. Channels are not masked, so each is
            // expected in 0..255. Example: argb(0, 0, 200) gives 0xFF0000C8.
            return ((r shl 16) or (g shl 8) or b) or (0xFF shl 24)
        }

        @JvmStatic
        fun red(c: Int): Int {
            // Takes bits 16 to 23, so argb(255, 168, 84) yields 255.
            return (c shr 16) and 0xFF
        }

        @JvmStatic
        fun green(c: Int): Int {
            return (c shr 8) and 0xFF
        }

        @JvmStatic
        fun parseHexColor(hexColor: String): Int {
            // Drops the first character, such as the '#' in "#FF8800", and parses the rest as base
            // 16, giving 0xFF8800 with no alpha byte. Eight hex digits with the top bit set exceed
            // Int and throw NumberFormatException.
            val substring: String = hexColor.substring(1)
            return Integer.parseInt(substring, 16)
        }

        @JvmStatic
        fun logInfo(source: String, message: String) {
            // The three log helpers write "source: message" to the global logger at INFO, SEVERE
            // and WARNING respectively.
            Logger.getGlobal().info(source + ": " + message)
        }

        @JvmStatic
        fun logError(source: String, message: String) {
            Logger.getGlobal().severe(source + ": " + message)
        }

        @JvmStatic
        fun logWarning(source: String, message: String) {
            Logger.getGlobal().warning(source + ": " + message)
        }

        @JvmStatic
        fun stripRecurrenceTokens(value: String?) : String{
            // Trimming keeps null as null. Each removeTagValues result feeds the next tag, and a
            // null at the end becomes an empty string.
            val value : String? = StringUtils.trim(value)
            var result: String? = value
            for (tag: String in STRIP_RECURRENCE_TAGS) {
                result = EventFormatter.removeTagValues(tag, result)
            }
            return result ?: ""
        }

        @JvmStatic
        fun GraphDateTimeTimeZone.parseGraphDate(): Date {
            // Graph date-times carry no offset, so the zone field decides the instant. A new
            // formatter is built per call, so no SimpleDateFormat instance is shared between
            // calls.
            val parser: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            parser.setTimeZone(TimeZones.resolveTimeZone(this.timeZone))
            return parser.parse(this.dateTime)
        }

        @JvmStatic
        fun GraphDateTimeTimeZone.parseGraphCalendar(): Calendar {
            val parser: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            parser.setTimeZone(TimeZones.resolveTimeZone(this.timeZone))
            val date: Date = parser.parse(this.dateTime)
            // The Calendar uses the same resolved zone, so its fields read back as the wall-clock
            // values in the Graph string.
            val calendar: Calendar = GregorianCalendar(parser.getTimeZone())
            calendar.setTime(date)
            return calendar
        }

        @JvmStatic
        fun GraphDateTimeTimeZone.toGraphDateTime(date: Date?, timeZone: String?): GraphDateTimeTimeZone? {
            // Mutates and returns the receiver. A null date leaves the receiver untouched and
            // returns null.
            if (date == null) {
                return null
            }
            val formatter: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH)
            // Formats with the zone from TimeZoneCache and stores the zone name, which
            // parseGraphDate later passes to TimeZones.resolveTimeZone.
            formatter.setTimeZone(TimeZoneCache.getTimeZone(timeZone))
            this.dateTime = formatter.format(date)
            this.timeZone = timeZone
            return this
        }

        @JvmStatic
        fun GraphPatternedRecurrence.toParsedRecurrence(): ParsedRecurrence {
            val recurrence: ParsedRecurrence = ParsedRecurrence()
            val pattern = this.getPattern()
            val type: String? = pattern?.getType()
            when (type) {
                "weekly" -> {
                    recurrence.freq = RecurrenceFreqType.WEEKLY
                    recurrence.interval = pattern?.getInterval() ?: 1
                    recurrence.countlimit = this.getRange()?.getNumberOfOccurrences() ?: 0
                    // Clears the weekday flags first, so only the days Graph lists stay active.
                    recurrence.clearRecDays()
                    val days = pattern?.getDaysOfWeek()
                    if (days != null) {
                        val i: Iterator<*> = days.iterator()
                        while (i.hasNext()) {
                            // Weekday numbers follow java.util.Calendar, where SUNDAY is 1 and
                            // SATURDAY is 7. Unknown names are ignored, and an element that is not
                            // a String throws ClassCastException.
                            when (i.next() as String) {
                                "monday" -> recurrence.setActiveOnWeekday(2, true)
                                "tuesday" -> recurrence.setActiveOnWeekday(3, true)
                                "wednesday" -> recurrence.setActiveOnWeekday(4, true)
                                "thursday" -> recurrence.setActiveOnWeekday(5, true)
                                "friday" -> recurrence.setActiveOnWeekday(6, true)
                                "saturday" -> recurrence.setActiveOnWeekday(7, true)
                                "sunday" -> recurrence.setActiveOnWeekday(1, true)
                            }
                        }
                    }
                }
                "daily" -> {
                    recurrence.freq = RecurrenceFreqType.DAILY
                    recurrence.interval = pattern?.getInterval() ?: 1
                }
                "absoluteMonthly" -> {
                    recurrence.freq = RecurrenceFreqType.MONTHLY
                    recurrence.interval = pattern?.getInterval() ?: 1
                }
                "absoluteYearly" -> {
                    recurrence.freq = RecurrenceFreqType.YEARLY
                    recurrence.interval = pattern?.getInterval() ?: 1
                }
            }
            return recurrence
        }

        @JvmStatic
        fun StringList.encodeAndJoin(): String {
            // Each element is URL-encoded before joining, so a ';' inside an element becomes %3B
            // and cannot be mistaken for the separator. An empty list gives an empty string.
            return this.joinToString(";") { URLEncoder.encode(it, "utf-8") }
        }

        @JvmStatic
        fun List<String>.encodeAndJoin(): String {
            return this.joinToString(";") { text -> URLEncoder.encode(text, "utf-8") }
        }

        @JvmStatic
        fun assignDefaultColor(calendar: com.prilelia.desktop.model.db.Calendar, index: Int) {
            // The six-colour palette is cycled by index, so index 7 picks entry 1, argb(200, 0,
            // 0). A negative index gives a negative remainder and throws
            // ArrayIndexOutOfBoundsException.
            val palette: IntArray = intArrayOf(argb(0, 0, 200), argb(200, 0, 0), argb(0, 200, 0), argb(255, 168, 84), argb(163, 19, 255), argb(144, 188, 51))
            val color: Int = palette[index % 6]
            calendar.setOrigColorR(red(color))
            calendar.setOrigColorG(green(color))
            // Blue is the low byte and is masked directly.
            calendar.setOrigColorB(color and 0xFF)
            // Marks the colour as not custom and copies the original channels into the active
            // ones, so both sets start out equal.
            calendar.setCustomColor(false)
            calendar.setColorR(calendar.getOrigColorR())
            calendar.setColorG(calendar.getOrigColorG())
            calendar.setColorB(calendar.getOrigColorB())
        }

        @JvmStatic
        fun convertTimeZone(date: Date?, sourceTimeZone: TimeZone?, targetTimeZone: TimeZone?): Date? {
            val sourceDate: String
            // Shifts wall-clock time rather than converting an instant. The date is rendered as
            // text in the source zone, then that text is parsed as if it were in the target zone.
            // Example: 10:00 UTC moved to a UTC+2 zone becomes 10:00 there, which is 08:00 UTC. A
            // null argument or equal zones return the input unchanged.
            if (date == null || sourceTimeZone == null || targetTimeZone == null || sourceTimeZone == targetTimeZone) {
                return date
            }
            val formatter: SimpleDateFormat = SimpleDateFormat("yyyyMMddHHmmssSSS")
            formatter.setTimeZone(sourceTimeZone)
            sourceDate = formatter.format(date)
            formatter.setTimeZone(targetTimeZone)
            try {
                return formatter.parse(sourceDate)
            } catch (e: ParseException) {
                e.printStackTrace()
                return date
            }
        }

        // Relative luminance of an RGB color (sRGB channels linearized, then weighted)
        @JvmStatic
        fun relativeLuminance(color: Int): Float {
            // 0.03928 is the sRGB linear-segment threshold. Below it a channel is divided by
            // 12.92, and above it the channel is gamma-expanded with exponent 2.4. White yields
            // 1.0 and black yields 0.0.
            var red1: Float = ColorUtils.red(color) / 255.0f
            var red2: Float = if (red1 <= 0.03928) (red1 / 12.92).toFloat() else Math.pow(((red1 + 0.055) / 1.055), 2.4).toFloat()
            var green: Float = ColorUtils.green(color) / 255.0f
            var green1: Float = if (green <= 0.03928) (green / 12.92).toFloat() else Math.pow(((green + 0.055) / 1.055), 2.4).toFloat()
            var blue: Float = (color and 0xFF) / 255.0f
            return (0.2126f * red2) + (green1 * 0.7152f) + (0.0722f * (if (blue <= 0.03928) (blue / 12.92).toFloat() else Math.pow(((blue + 0.055) / 1.055), 2.4).toFloat()))
        }

        @JvmStatic
        fun snapshotRegion(region: Region, x: Int): Image {
            // Uses 300 as the temporary max width, the same width the viewport below assumes.
            return snapshotRegion(region, x, 300.0)
        }

        @JvmStatic
        fun snapshotRegion(region: Region, x: Int, maxWidth: Double): Image {
            // The max width is changed only for the snapshot and restored afterwards. Errors from
            // either setter are printed and ignored, so the snapshot is still taken.
            val originalMaxWidth: Double = region.getMaxWidth()
            try {
                region.setMaxWidth(maxWidth)
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
            val params: SnapshotParameters = SnapshotParameters()
            params.setFill(Color.TRANSPARENT)
            // A non-zero x crops off the left x pixels. The viewport starts x past the region's
            // layout origin and spans 300 - x, so x = 50 gives a 250-wide image.
            if (x != 0) {
                params.setViewport(Rectangle2D((region.getLayoutX() + x), region.getLayoutY(), (300 - x).toDouble(), region.getHeight()))
            }
            // Passing null makes JavaFX allocate a new image sized to the viewport or the region
            // bounds.
            val image: Image = region.snapshot(params, null)
            try {
                region.setMaxWidth(originalMaxWidth)
            } catch (e2: RuntimeException) {
                e2.printStackTrace()
            }
            return image
        }

        @JvmStatic
        fun TextField.addTextChangeListener(changesListener: (String) -> Unit): TextField {
            // On every text change, the listener receives the trimmed new text. The call goes
            // through invokeChangeListener, which casts the observable, then on to trimAndInvoke.
            this.textProperty().addListener { obs: ObservableValue<*>, old: String?, new: String? ->
                invokeChangeListener<String?>({ ov: ObservableValue<*>, o: String?, n: String? -> trimAndInvoke(changesListener, ov, o, n) }, obs, old, new)
            }
            // Returns the receiver so that calls can be chained while building the field.
            return this
        }

        @JvmStatic
        fun TextField.withPrompt(prompt: String): TextField {
            this.setPromptText(prompt)
            return this
        }

        @JvmStatic
        fun CheckBox.addRedTextWhenChecked(): CheckBox {
            // Turns the label red while the box is selected and clears the inline style when it is
            // deselected. Any other inline style on the box is replaced as well.
            this.selectedProperty().addListener { obs: ObservableValue<*>, old: Boolean?, new: Boolean? ->
                invokeCheckListener<Boolean?>({ ov: ObservableValue<*>, o: Boolean?, n: Boolean? -> updateCheckStyle(this, ov, o, n) }, obs, old, new)
            }
            return this
        }

        private fun trimAndInvoke(changesListener: (String) -> Unit, property: ObservableValue<*>, oldValue: String?, newValue: String?) {
            // Only the new value is used, and the property and old value are ignored.
            changesListener(StringUtils.trim(newValue))
        }

        private fun updateCheckStyle(checkBox: CheckBox, observableValue: ObservableValue<*>, oldValue: Boolean?, newValue: Boolean?) {
            checkBox.setStyle(if (newValue == true) "-fx-text-fill: red;" else "")
        }

        /**
         * Both invoke helpers only cast the property to ObservableValue and forward the arguments
         * unchanged.
         */
        private fun <T> invokeChangeListener(listener: (ObservableValue<*>, T, T) -> Unit, property: Any, oldValue: T, newValue: T) {
            listener(property as ObservableValue<*>, oldValue, newValue)
        }

        private fun <T> invokeCheckListener(listener: (ObservableValue<*>, T, T) -> Unit, property: Any, oldValue: T, newValue: T) {
            listener(property as ObservableValue<*>, oldValue, newValue)
        }

        @JvmStatic
        fun extractUrls(text: String?): List<String> {
            val urls: MutableList<String> = ArrayList<String>()
            if (text == null || text.isEmpty()) {
                return urls
            }
            // Matches http(s) links, www-prefixed hosts and bare domain-plus-path forms, allowing
            // one level of nested parentheses and excluding trailing punctuation. The pattern is
            // compiled on each call.
            val matcher: Matcher = Pattern.compile("(?i)\\b((?:https?://|www\\d{0,3}[.]|[a-z0-9.\\-]+[.][a-z]{2,4}/)(?:[^\\s()<>]+|\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\))+(?:\\(([^\\s()<>]+|(\\([^\\s()<>]+\\)))*\\)|[^\\s`!()\\[\\]{};:'\".,<>?]))").matcher(text)
            while (matcher.find()) {
                var url: String = matcher.group()
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://$url"
                }
                urls.add(url)
            }
            return urls
        }

        @JvmStatic
        fun isGoogleDocsUrl(url: String?): Boolean {
            if (url == null) return false
            // Uses a plain substring test for either host name.
            return url.contains("drive.google.com") || url.contains("docs.google.com")
        }

        @JvmStatic
        fun extractDriveFileId(url: String?): String? {
            if (url == null) return null
            // Returns the path segment after "/d/", so ".../file/d/abc123/view" gives "abc123".
            // Without that segment the result is null.
            val matcher: Matcher = Pattern.compile("/d/([a-zA-Z0-9-_]+)").matcher(url)
            return if (matcher.find()) matcher.group(1) else null
        }

        @JvmStatic
        fun extractAttachmentName(description: String?, link: String?): String? {
            // With a null description or link, the name falls back to the link's last path
            // segment, and a null link stays null.
            if (description == null || link == null) return lastPathSegment(link)
            try {
                val quotedLink: String = Pattern.quote(link)
                // Looks for the fixed marker character, then a name containing no '(', then the
                // exact link in parentheses. The link is quoted, so its regex metacharacters match
                // literally. The captured name is trimmed.
                val pattern: Pattern = Pattern.compile("\uD83D\uDCCE([^(]+)\\(" + quotedLink + "\\)")
                val matcher: Matcher = pattern.matcher(description)
                if (matcher.find()) return matcher.group(1).trim { it <= ' ' }
            } catch (e: Exception) { }
            return lastPathSegment(link)
        }

        private fun lastPathSegment(link: String?): String? {
            if (link == null || link.isEmpty()) return link
            return try {
                val cleanLink: String = link.split("\\?".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                val segments: Array<String> = cleanLink.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                if (segments.size > 0 && !segments[segments.size - 1].isEmpty()) {
                    segments[segments.size - 1]
                } else {
                    link
                }
            } catch (e: Exception) {
                link
            }
        }

        @JvmStatic
        fun printAndLog(message: String) {
            // Writes the message to standard output and to the global logger at INFO.
            println(message)
            Logger.getGlobal().info(message)
        }

        @JvmStatic
        fun createModernIcon(svgPath: String, size: Double): Group {
            val path: SVGPath = SVGPath()
            path.setContent(svgPath)
            path.getStyleClass().add("modern-icon-shape")
            // Scales as if the path was drawn on a 24-unit grid, so size 48 doubles it. Wrapping
            // it in a Group makes the returned node's bounds include the scale.
            path.setScaleX(size / 24.0)
            path.setScaleY(size / 24.0)
            return Group(path)
        }

        @JvmStatic
        fun loadSettings() {
            // Each assignment copies a stored property into a companion flag, using the given
            // fallback value when the key is missing.
            generalColorIntegration = PropertyUtils.getBooleanProperty("gencolint", true)
            PropertyUtils.getIntegerProperty("designstyle", 0)
            PropertyUtils.getIntegerProperty("actionbartheme", 0)
            PropertyUtils.getBooleanProperty("android24hallday", false)
            PropertyUtils.getBooleanProperty("debugoption", false)
            PropertyUtils.getBooleanProperty("outlookavailabilitystatusa4", false)
            PropertyUtils.getBooleanProperty("proprietarycolors", false)
            PropertyUtils.getBooleanProperty("hour24", false)
            PropertyUtils.getIntegerProperty("agendaampmap", 0)
            isoWeek = PropertyUtils.getBooleanProperty("isoweek", false)
            allDayGmt = PropertyUtils.getBooleanProperty("alldaygmt", false)
            PropertyUtils.getBooleanProperty("monthbackgroundgradient", true)
            weekOffset = PropertyUtils.getIntegerProperty("generalweekoffset", 0)
            generalTimeZone = PropertyUtils.getPropertyOrDefault("generaltimezone", "")
            eventsCompleteable = PropertyUtils.getBooleanProperty("eventscompleteable", false)
            eventsFloating = PropertyUtils.getBooleanProperty("eventsfloating", true)
            eventsAllCompleteable = PropertyUtils.getBooleanProperty("eventsallcompleteable", false)
            eventsAllCompleteableAll = PropertyUtils.getBooleanProperty("eventsallcompleteableall", true)
            eventsAllCompleteableAllCalendars = PropertyUtils.getIntegerSetProperty("eventsallcompleteableallcal", "")
            generalSpecialColors = PropertyUtils.getBooleanProperty("genspecolun", false)
            StringUtils.isBlank(PropertyUtils.getProperty("weathercity"))
            // systemDefault comes from the locale check, not from a stored key.
            systemDefault = PropertyUtils.isNonUsLocale()
            redLineUsesLocalTime = PropertyUtils.getBooleanProperty("redlineuseslocaltime", true)
            overnightBar = PropertyUtils.getBooleanProperty("overnightbar", false)
            fullDayAllDay = PropertyUtils.getBooleanProperty("fulldayallday", false)
            PropertyUtils.getBooleanProperty("landscapedaybggradient", true)
            PropertyUtils.getBooleanProperty("tasksdisplaycheckboxes", true)
            newGoogleCalendars = PropertyUtils.getBooleanProperty("newgcalcols", true)
        }

        // Inserts tasks into the agenda list ordered by their reminder times
        @JvmStatic
        fun addRemindersToAgenda(source: List<CalendarItem>, data: CalendarData, date: Date, c: Calendar): List<CalendarItem> {
            // When the property is off, the same list instance is returned unchanged.
            if (!PropertyUtils.getBooleanProperty("tasksdisplayagendabyrem", false)) {
                return source
            }
            // Each of the day's tasks is removed from its original position and reinserted once
            // per reminder, just before the first item whose effective time is after that
            // reminder.
            val tasks: List<GTasksTask> = data.getTaskManager().getTasksForDay(date, false, PropertyUtils.getBooleanProperty("taskshidecompletedcalendar", false), false) as List<GTasksTask>
            val tz: TimeZone = data.getTimeZone()
            val newList: MutableList<CalendarItem> = ArrayList(source)
            for (task in tasks) {
                newList.remove(task)
                val reminders: List<Date>? = task.getReminders(tz, data, false, c) as List<Date>?
                if (reminders != null) {
                    for (reminderDate in reminders) {
                        var inserted: Boolean = false
                        val iterator: Iterator<CalendarItem> = newList.iterator()
                        while (true) {
                            if (iterator.hasNext()) {
                                val item: CalendarItem = iterator.next()
                                var itemDate: Date? = item.getDate(tz)
                                // A task that has reminders is compared by its first reminder
                                // instead of its own date, matching how tasks are placed here.
                                if ((item is GTasksTask) && item.isHasReminders()) {
                                    itemDate = item.getReminders(tz, data, false, c)!![0] as Date
                                }
                                if (itemDate != null && itemDate.after(reminderDate)) {
                                    // indexOf finds the first equal element, so inserting at that
                                    // index puts the task directly ahead of the later item.
                                    newList.add(newList.indexOf(item), task)
                                    inserted = true
                                    break
                                }
                            } else {
                                break
                            }
                        }
                        // If no item is later, the task goes to the end. Example: a 09:00 reminder
                        // with items at 08:00 and 10:00 lands between them.
                        if (!inserted) {
                            newList.add(task)
                        }
                    }
                }
            }
            return newList
        }

        @JvmStatic
        fun installEventTooltip(node: Node, event: SimpleEvent, data: CalendarData) {
            // All-day and timed events read different font properties. Both default to "13:0", and
            // the day-hour setting defaults to 12.
            installTooltip(node, event, data, "dayeventhovertooltip", false, if (event.isAllday()) PropertyUtils.getFontProperty("dayalldayfont", "13:0") else PropertyUtils.getFontProperty("dayeventfont", "13:0"), PropertyUtils.getIntegerProperty("dayhours", 12))
        }

        @JvmStatic
        fun installTooltip(node: Node, event: SimpleEvent, data: CalendarData, property: String, isTask: Boolean, font: Font, dayHours: Int) {
            // The named boolean property gates the tooltip, and when it is off nothing is
            // installed.
            if (!PropertyUtils.getBooleanProperty(property, false)) {
                return
            }
            Tooltip.install(node, buildEventTooltip(event, data, font, dayHours))
        }

        private fun buildEventTooltip(event: SimpleEvent, data: CalendarData, font: Font, dayHours: Int): Tooltip {
            val titleFont: Font = Font.font(font.getFamily(), FontWeight.BOLD, font.getSize())
            // Int.MAX_VALUE as the line limit means the title is only wrapped at 360 px, never
            // ellipsized for length.
            val titleText: String = wrapText(event.getDisplayTitle(data), Int.MAX_VALUE, titleFont)
            val timeText: String?
            val details: MutableList<String> = ArrayList<String>()
            if (event.isAllday()) {
                // All-day events get a date label only when data.isMultiDay reports a span.
                // Single-day all-day events get no time line.
                timeText = if (data.isMultiDay(event.getStartTime(), event.getEndTime())) EventFormatter.formatEventDateLabel(event, data, null, null, true, true) else null
            } else {
                timeText = EventFormatter.formatTitleWithTime(event, data, null, null, "", false, false, dayHours)
            }
            // Blank time text is skipped, so no empty line appears under the title.
            if (timeText != null && !timeText.trim { it <= ' ' }.isEmpty()) {
                details.add(timeText)
            }
            if (event.isHasLocation()) {
                details.add(wrapText(event.getLocation(), Int.MAX_VALUE, font))
            }
            if (event.isHasComment()) {
                // The comment is stripped of HTML, then wrapLines caps it at 20 lines.
                val comment: String = HtmlTextRenderer.instance.stripHtml(event.getDisplayComment())
                if (!comment.trim { it <= ' ' }.isEmpty()) {
                    details.add(wrapLines(comment, font))
                }
            }
            // Text direction is judged from the title alone but applied to the whole flow and
            // container.
            val isRtl: Boolean = StringFormatter.isRightToLeft(titleText)
            val titleNode: Text = createText(titleText, titleFont)
            // The body starts with a newline, so the details sit below the bold title in one
            // TextFlow.
            val bodyNode: Text = createText(if (details.isEmpty()) "" else "\n" + details.joinToString("\n"), font)
            val flow: TextFlow = TextFlow(titleNode, bodyNode)
            // This 360 px width matches the limit wrapText measures against, so the pre-wrapped
            // lines fit without reflowing.
            flow.setMinWidth(360.0)
            flow.setPrefWidth(360.0)
            flow.setMaxWidth(360.0)
            flow.setTextAlignment(if (isRtl) TextAlignment.RIGHT else TextAlignment.LEFT)
            flow.setNodeOrientation(if (isRtl) NodeOrientation.RIGHT_TO_LEFT else NodeOrientation.LEFT_TO_RIGHT)
            val container: StackPane = StackPane(flow)
            container.setMinWidth(360.0)
            container.setAlignment(if (isRtl) Pos.TOP_RIGHT else Pos.TOP_LEFT)
            val tooltip: Tooltip = Tooltip()
            tooltip.setGraphic(container)
            // GRAPHIC_ONLY shows just the graphic, and the tooltip's own text is never set.
            tooltip.setContentDisplay(ContentDisplay.GRAPHIC_ONLY)
            return tooltip
        }

        private fun createText(value: String, font: Font): Text {
            val text: Text = Text(value)
            text.setFont(font)
            text.setFill(Color.WHITE)
            return text
        }

        // Wraps words into lines no wider than 360 px; the last allowed line gets an ellipsis
        private fun wrapText(value: String, maxLines: Int, font: Font): String {
            // Whitespace runs collapse to single spaces, so line breaks in the input are lost,
            // which is why wrapLines splits lines before calling this. Blank input yields an empty
            // string.
            val words: Array<String> = value.replace("\\s+".toRegex(), " ").trim { it <= ' ' }.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val lines: MutableList<String> = ArrayList<String>()
            var current: String = ""
            for (word: String in words) {
                var remaining: String = word
                while (!remaining.isEmpty()) {
                    // Words are appended while the line still fits. A word wider than a whole line
                    // is cut by characters.
                    val candidate: String = (if (current.isEmpty()) remaining else "$current $remaining")
                    if (measureTextWidth(candidate, font) <= 360.0) {
                        current = candidate
                        break
                    }
                    if (current.isEmpty()) {
                        val fitLength: Int = findFittingLength(remaining, font)
                        // Having maxLines - 1 lines already means this is the last allowed line,
                        // so it is ellipsized and everything after it is dropped.
                        if (lines.size == maxLines - 1) {
                            lines.add(ellipsize(remaining.substring(0, fitLength), font))
                            return lines.joinToString("\n")
                        }
                        lines.add(remaining.substring(0, fitLength))
                        remaining = remaining.substring(fitLength)
                    } else {
                        if (lines.size == maxLines - 1) {
                            lines.add(ellipsize(current, font))
                            return lines.joinToString("\n")
                        }
                        lines.add(current)
                        // After the full line is flushed, the loop retries the same word on a
                        // fresh line.
                        current = ""
                    }
                }
            }
            if (!current.isEmpty()) {
                lines.add(current)
            }
            return lines.joinToString("\n")
        }

        // Wraps multi-line text to at most 20 lines
        private fun wrapLines(text: String, font: Font): String {
            // CRLF and lone CR are normalized to LF before splitting. Blank parts become empty
            // lines that still count toward the 20-line limit.
            val parts: Array<String> = text.replace("\r\n", "\n").replace('\r', '\n').split("\n".toRegex()).toTypedArray()
            val lines: MutableList<String> = ArrayList<String>()
            for (i in parts.indices) {
                if (lines.size == 20) {
                    lines[lines.size - 1] = ellipsize(lines[lines.size - 1], font)
                    return lines.joinToString("\n")
                }
                val part: String = parts[i]
                if (part.trim { it <= ' ' }.isEmpty()) {
                    lines.add("")
                } else {
                    // Each part may use only the lines still free, so wrapText ellipsizes it
                    // itself when it reaches the cap.
                    val wrapped: Array<String> = wrapText(part, 20 - lines.size, font).split("\n".toRegex()).toTypedArray()
                    lines.addAll(wrapped.toList())
                    // Reaching 20 lines with parts still left marks the cut with an ellipsis on
                    // the last line.
                    if (lines.size == 20 && i < parts.size - 1) {
                        lines[lines.size - 1] = ellipsize(lines[lines.size - 1], font)
                        return lines.joinToString("\n")
                    }
                }
            }
            return lines.joinToString("\n")
        }

        private fun findFittingLength(text: String, font: Font): Int {
            var endIndex: Int = text.length
            // Shrinks the prefix one character at a time until it fits. It stops at 1, so at least
            // one character is always consumed and wrapText keeps making progress.
            while (endIndex > 1 && measureTextWidth(text.substring(0, endIndex), font) > 360.0) {
                endIndex--
            }
            return endIndex
        }

        private fun ellipsize(text: String, font: Font): String {
            var truncated: String = text
            // Removes characters from the end until the text plus the ellipsis fits. An empty
            // result yields just the ellipsis.
            while (!truncated.isEmpty() && measureTextWidth("$truncated…", font) > 360.0) {
                truncated = truncated.substring(0, truncated.length - 1)
            }
            return "$truncated…"
        }

        private fun measureTextWidth(value: String, font: Font): Double {
            // Measures with a detached Text node whose layout bounds reflect the given font.
            val text: Text = Text(value)
            text.setFont(font)
            return text.getLayoutBounds().getWidth()
        }

        // Splits the available space proportionally to the pane sizes while keeping each pane at or above its minimum size
        @JvmStatic
        fun computeSplitSizes(paneSizes: List<Float>, minSizes: List<Float>, totalSize: Double): List<Double> {
            // Returns fractions of totalSize, not pixels. A non-finite or non-positive total
            // returns plain normalized weights instead.
            if (paneSizes.isEmpty()) {
                return emptyList()
            }
            if (paneSizes.size != minSizes.size) {
                throw IllegalArgumentException("Pane sizes and minimum sizes must have the same length")
            }
            val count: Int = paneSizes.size
            val sizes: DoubleArray = DoubleArray(count)
            var sizeTotal: Double = 0.0
            var index: Int = 0
            while (index < count) {
                val value: Float = paneSizes[index] as Float
                // Invalid or non-positive weights become a tiny positive weight, so they still get
                // a share and the total stays above zero.
                sizes[index] = if (value.isFinite() && value > 0.0f) value.toDouble() else 1.0E-9
                sizeTotal += sizes[index]
                index++
            }
            if (!totalSize.isFinite() || totalSize <= 0.0) {
                return normalizeWeights(sizes, sizeTotal)
            }
            val minimumFractions: DoubleArray = DoubleArray(count)
            var minimumTotal: Double = 0.0
            index = 0
            while (index < count) {
                val value2: Float = minSizes[index] as Float
                // Minimums are converted to fractions of the total, and invalid minimums count as
                // 0.
                minimumFractions[index] = if (value2.isFinite() && value2 > 0.0f) value2.toDouble() / totalSize else 0.0
                minimumTotal += minimumFractions[index]
                index++
            }
            // If the minimums alone fill the space, they are scaled proportionally so the result
            // sums to 1.
            if (minimumTotal >= 1.0) {
                return normalizeWeights(minimumFractions, minimumTotal)
            }
            val result: DoubleArray = DoubleArray(count)
            val fixed: BooleanArray = BooleanArray(count)
            var remainingFraction: Double = 1.0
            var remainingWeight: Double = sizeTotal
            var changed: Boolean = true
            // Each pass pins any pane whose proportional share is below its minimum and removes
            // its fraction and weight from what remains, which can push other panes below theirs,
            // so passes repeat until none change. Example: weights 1 and 9, minimums 300 and 0,
            // total 1000: pane 0 gets 0.1 < 0.3, so it is pinned at 0.3.
            while (changed && remainingWeight > 0.0) {
                changed = false
                index = 0
                while (index < count) {
                    if (!fixed[index]) {
                        val proportional: Double = remainingFraction * sizes[index] / remainingWeight
                        if (proportional < minimumFractions[index]) {
                            result[index] = minimumFractions[index]
                            fixed[index] = true
                            remainingFraction -= minimumFractions[index]
                            remainingWeight -= sizes[index]
                            changed = true
                        }
                    }
                    index++
                }
            }
            // Unpinned panes split the remaining fraction by weight. In the example above, pane 1
            // gets 0.7 * 9 / 9 = 0.7.
            index = 0
            while (index < count) {
                if (!fixed[index]) {
                    result[index] = remainingFraction * sizes[index] / remainingWeight
                }
                index++
            }
            return toDoubleList(result)
        }

        private fun normalizeWeights(weights: DoubleArray, total: Double): List<Double> {
            // A usable total divides each weight. Otherwise every entry gets 1 / size, an equal
            // split.
            val denominator: Double = if (total.isFinite() && total > 0.0) total else weights.size.toDouble()
            val result: MutableList<Double> = ArrayList<Double>(weights.size)
            for (weight: Double in weights) {
                result.add((if (total.isFinite() && total > 0.0) weight else 1.0) / denominator)
            }
            return result
        }

        private fun toDoubleList(values: DoubleArray): List<Double> {
            val result: MutableList<Double> = ArrayList<Double>(values.size)
            for (v: Double in values) {
                result.add(v)
            }
            return result
        }
    }
}
