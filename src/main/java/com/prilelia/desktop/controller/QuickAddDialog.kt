/*
 * Drives a JavaFX quick-add dialog that turns one line of text into a calendar event draft, in one
 * of two modes. In plain mode, onOK sends the text and time zone to a remote parser and passes the
 * returned title, location and start to the actions manager. In shortcodes mode, every text change
 * re-runs QuickAddCommandParser locally, stores the outcome in parseResult and rebuilds a preview
 * grid, and onEdit and onSave build a full draft from that stored result. The mode is kept in a
 * boolean property, and setProgramSettings must run before initialize's deferred preview or any
 * handler reads the settings.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.http.HttpHelper
import com.prilelia.common.json.ParsedQuickAddEvent
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.QuickAddCommandParser
import com.prilelia.desktop.model.QuickAddResult
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.network.contacts.CalendarEventDraft
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.time.temporal.ChronoUnit
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.ResourceBundle
import java.util.logging.Level
import java.util.logging.Logger
import javafx.application.Platform
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.TextArea
import javafx.scene.control.TextField
import javafx.scene.control.ToggleButton
import javafx.scene.control.ToggleGroup
import javafx.scene.layout.GridPane
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper

/**
 * Acts as an FXML controller through Initializable and takes its ViewContext later through
 * setProgramSettings.
 */
class QuickAddDialog : ProgramSettingsAware2, Initializable {

    /**
     * Holds the injected ViewContext; the programSettings getter at the bottom reads it back
     * through this holder.
     */
    private val programSettingsHolder = ProgramSettingsHolder()

    @FXML
    lateinit var tfText: TextField

    @FXML
    lateinit var labelQuickAddHint: Label

    @FXML
    lateinit var labelPrompt: Label

    @FXML
    lateinit var buttonOk: Button

    @FXML
    lateinit var buttonEdit: Button

    @FXML
    lateinit var buttonSave: Button

    @FXML
    lateinit var modeGroup: ToggleGroup

    @FXML
    lateinit var toggleShortcodes: ToggleButton

    @FXML
    lateinit var boxShortcodes: VBox

    @FXML
    lateinit var linkSyntaxHelp: Hyperlink

    @FXML
    lateinit var gridPreview: GridPane

    @FXML
    lateinit var labelPreviewState: Label

    private lateinit var resources: ResourceBundle
    private var shortcodesMode = false
    /**
     * Starts as INCOMPLETE, so saveEvent does nothing until updatePreview has parsed real text;
     * updatePreview is the only place that replaces it.
     */
    private var parseResult = QuickAddResult(QuickAddCommandParser.Status.INCOMPLETE, "missing_time")

    override fun initialize(url: URL?, rb: ResourceBundle?) {
        // Fails at once if the FXML loader supplied no bundle, since every label, prompt and
        // message below is looked up here.
        resources = rb!!
        shortcodesMode = PropertyUtils.getBooleanProperty("quickaddshortcodesmode", false)
        toggleShortcodes.isSelected = shortcodesMode
        // No refresh yet because the scene may not be attached; the deferred block below does the
        // first preview and resize.
        applyMode(refresh = false)
        modeGroup.selectedToggleProperty().addListener { _, oldToggle, newToggle ->
            if (newToggle == null) {
                oldToggle?.isSelected = true
                return@addListener
            }
            // Any selected toggle other than toggleShortcodes means plain mode.
            shortcodesMode = newToggle == toggleShortcodes
            PropertyUtils.setBooleanProperty("quickaddshortcodesmode", shortcodesMode)
            applyMode(refresh = true)
            tfText.requestFocus()
        }
        tfText.textProperty().addListener { _, _, _ ->
            if (shortcodesMode) {
                updatePreview()
            }
        }
        // Deferred so the scene and window exist; resizeWindowToContent returns early while either
        // is missing.
        Platform.runLater {
            if (shortcodesMode) {
                updatePreview()
                resizeWindowToContent()
            }
            tfText.requestFocus()
        }
    }

    /**
     * Setting isManaged with isVisible makes hidden nodes take no layout space, and swapping the
     * default button makes Enter trigger OK in plain mode and Save in shortcodes mode.
     */
    private fun applyMode(refresh: Boolean) {
        boxShortcodes.isVisible = shortcodesMode
        boxShortcodes.isManaged = shortcodesMode
        labelQuickAddHint.isVisible = !shortcodesMode
        labelQuickAddHint.isManaged = !shortcodesMode
        buttonOk.isVisible = !shortcodesMode
        buttonOk.isManaged = !shortcodesMode
        buttonOk.isDefaultButton = !shortcodesMode
        buttonSave.isDefaultButton = shortcodesMode
        labelPrompt.text = resources.getString(if (shortcodesMode) "quickaddsc_prompt" else "quickaddprompt")
        if (refresh) {
            if (shortcodesMode) {
                updatePreview()
            }
            // Resizing waits a pulse so the layout reflects the new visibility before preferred
            // sizes are measured.
            Platform.runLater { resizeWindowToContent() }
        }
    }

    private fun resizeWindowToContent() {
        val scene = tfText.scene ?: return
        val window = scene.window ?: return
        val root = scene.root as? Region ?: return
        // The delta is the window decoration outside the scene; e.g. window 500 and scene 470 give
        // 30, so a root preferring 380 at the current width yields a 410 window.
        val heightDelta = window.height - scene.height
        window.height = root.prefHeight(scene.width) + heightDelta
        val widthDelta = window.width - scene.width
        val prefWidth = root.prefWidth(-1.0)
        // Width only ever grows, so switching back to the narrower mode keeps the wider window.
        if (prefWidth > scene.width) {
            window.width = prefWidth + widthDelta
        }
    }

    fun onOK(actionEvent: ActionEvent) {
        val text = tfText.text
        // Blank text is ignored and the dialog stays open.
        if (!StringUtils.isBlank(text)) {
            val tz = programSettings.settings.getTimeZoneId()

            val params = HashMap<String, String>()
            params.put("tz", tz)
            params.put("m", text)
            val s = HttpHelper.postForm("https://www.calendar-app.example/android/parser/forward.php", params)

            val om = ObjectMapper()
            val jn = om.readTree(s)
            // Must be disabled before readValue so extra fields in the reply are skipped instead
            // of failing the mapping.
            om.deserializationConfig.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES)
            val pe = om.readValue(jn, ParsedQuickAddEvent::class.java)

            val draft = CalendarEventDraft().setTitle(pe.title).setLocation(pe.location)

            // startTime is in seconds and 0 means no start was found; e.g. 1700000000 becomes
            // 1700000000000 milliseconds for Date.
            if (pe.startTime != 0L) {
                draft.setStart(Date(pe.startTime * 1000))
            }
            programSettings.actionsManager.createEvent(null, draft)
            DialogUtils.closeDialog(tfText)
        }
    }

    fun onCancel(actionEvent: ActionEvent) {
        DialogUtils.closeDialog(tfText)
    }

    /**
     * Edit and Save differ only in the saveImmediately flag placed on the draft.
     */
    fun onEdit(actionEvent: ActionEvent) {
        saveEvent(false)
    }

    fun onSave(actionEvent: ActionEvent) {
        saveEvent(true)
    }

    fun onShowSyntaxHelp(actionEvent: ActionEvent) {
        // The four help texts are joined with blank lines between them into one scrollable,
        // wrapped, read-only text area.
        val text = listOf(
            "quickaddsc_help",
            "quickaddsc_relativehelp",
            "quickaddsc_datehelp",
            "quickaddsc_recurrencehelp"
        ).joinToString("\n\n") { resources.getString(it) }
        val textArea = TextArea(text)
        textArea.isEditable = false
        textArea.isWrapText = true
        textArea.setPrefSize(560.0, 440.0)
        val alert = Alert(Alert.AlertType.INFORMATION)
        alert.initOwner(tfText.scene.window)
        alert.title = resources.getString("quickaddsc_helptitle")
        alert.headerText = null
        alert.dialogPane.content = textArea
        // show() returns at once, so the help stays open beside the dialog, which owns it.
        alert.show()
    }

    private fun saveEvent(saveImmediately: Boolean) {
        val result = parseResult
        // Requires the same conditions updatePreview uses to enable Edit and Save: a VALID result
        // with start, end and a calendar found.
        if (result.status != QuickAddCommandParser.Status.VALID) {
            return
        }
        val start = result.start ?: return
        val end = result.end ?: return
        val calendar = findCalendar(result) ?: return
        val draft = CalendarEventDraft()
            .setTitle(result.title)
            .setLocation(result.location)
            .setDescription(result.description)
            .setStart(start)
            .setEnd(end)
            .setAllDay(result.allDay)
            .setEndFixed(true)
            .setTimed(!result.allDay)
            .setCalendarPk(result.calendarPk)
            .setGuests(result.guests)
            .setReminders(result.remindersSpecified, result.reminders)
            .setRecurrence(result.recurrenceRule)
            .setSaveImmediately(saveImmediately)
        // On failure the error is logged and shown, and the dialog stays open with the text
        // intact.
        try {
            programSettings.actionsManager.createEvent(null, draft)
            DialogUtils.closeDialog(tfText)
        } catch (exception: Exception) {
            Logger.getGlobal().log(Level.SEVERE, "Could not create event from quick add shortcodes", exception)
            Alert(Alert.AlertType.ERROR, exception.message ?: exception.toString()).show()
        }
    }

    private fun updatePreview() {
        val settings = programSettings.settings
        // Falls back to 60 minutes when no default duration is stored; the parser uses it when the
        // text gives no end.
        val defaultDuration = PropertyUtils.getIntegerProperty("editdefaultduration", 60)
        val text = tfText.text
        parseResult = QuickAddCommandParser.parse(
            text,
            settings.getNow(),
            settings.getTimeZone(),
            defaultDuration,
            formatLocale,
            buildCalendarNameMap()
        )
        val result = parseResult
        val calendar = if (result.status == QuickAddCommandParser.Status.VALID) {
            findCalendar(result)
        } else {
            null
        }
        // Saving is allowed only when the text parses as VALID and a calendar resolves, either the
        // named one or the default.
        val canSave = result.status == QuickAddCommandParser.Status.VALID && calendar != null
        buttonEdit.isDisable = !canSave
        buttonSave.isDisable = !canSave
        // Cleared on every call so rows from earlier keystrokes do not pile up.
        gridPreview.children.clear()
        gridPreview.isVisible = canSave
        labelPreviewState.isVisible = !canSave
        if (canSave) {
            showPreview(result, calendar!!)
            return
        }
        // A VALID result that reaches here lacked a calendar; INCOMPLETE and any other status
        // share the incomplete message.
        labelPreviewState.text = when {
            result.status == QuickAddCommandParser.Status.VALID ->
                resources.getString("quickaddsc_nocalendar")
            result.status == QuickAddCommandParser.Status.INVALID ->
                resources.getString("quickaddsc_invalid")
            else ->
                resources.getString("quickaddsc_incomplete")
        }
    }

    private fun showPreview(result: QuickAddResult, calendar: Calendar) {
        val start = result.start ?: return
        val end = result.end ?: return
        val locale = formatLocale
        val timeZone = programSettings.settings.getTimeZone()
        // Prefixes the abbreviated weekday to the locale's medium date; all-day events pass no
        // time style, so only the date is shown.
        val pattern = "EEE, " + DateTimeFormatterBuilder.getLocalizedDateTimePattern(
            FormatStyle.MEDIUM,
            if (result.allDay) null else FormatStyle.SHORT,
            IsoChronology.INSTANCE,
            locale
        )
        val formatter = DateTimeFormatter.ofPattern(pattern, locale).withZone(timeZone.toZoneId())
        // For all-day events the displayed end is one day before the stored end.
        val previewEnd = if (result.allDay) {
            // E.g. an all-day event whose stored end is a Wednesday previews as ending Tuesday.
            end.toInstant().minus(1L, ChronoUnit.DAYS)
        } else {
            end.toInstant()
        }
        // Row order here is the display order; empty optional fields show a dash.
        val rows = listOf(
            "quickaddsc_calendar" to calendar.displayTitle,
            "quickaddsc_start" to formatter.format(start.toInstant()),
            "quickaddsc_end" to formatter.format(previewEnd),
            "quickaddsc_allday" to resources.getString(if (result.allDay) "quickaddsc_yes" else "quickaddsc_no"),
            "quickaddsc_recurrence" to formatRecurrence(result.recurrenceCommand, "—"),
            "quickaddsc_title" to result.title,
            "quickaddsc_location" to result.location.ifEmpty { "—" },
            "quickaddsc_description" to result.description.ifEmpty { "—" },
            "quickaddsc_guests" to result.guests.joinToString(", ").ifEmpty { "—" },
            "quickaddsc_reminders" to when {
                // Unspecified reminders fall back to the default text, while explicitly empty
                // reminders show as none.
                !result.remindersSpecified -> resources.getString("quickaddsc_default")
                result.reminders.isEmpty() -> resources.getString("quickaddsc_none")
                else -> result.reminders.joinToString(", ") { formatDuration(it) }
            }
        )
        // The list index is the grid row; labels go in column 0 and wrapped values, capped at 340
        // pixels wide, in column 1.
        rows.forEachIndexed { row, (labelKey, value) ->
            val label = Label(resources.getString(labelKey))
            label.style = "-fx-font-weight: bold;"
            val valueLabel = Label(value)
            valueLabel.isWrapText = true
            valueLabel.maxWidth = 340.0
            gridPreview.add(label, 0, row)
            gridPreview.add(valueLabel, 1, row)
        }
    }

    /**
     * Text without a leading asterisk is returned unchanged, and null yields the placeholder. The
     * unit form takes precedence over the others: "*3d" gives daily with 3 events, "*5" matches
     * only the count form and defaults to weekly with 5 events, and "*x" matches only the until
     * form and gives weekly until x.
     */
    private fun formatRecurrence(command: String?, empty: String): String {
        if (command == null) {
            return empty
        }
        val recurrenceRegex = Regex("^\\*(\\d+)?([dDwWmMyY])(.+)?$")
        val recurrenceCountRegex = Regex("^\\*(\\d+)$")
        val recurrenceUntilRegex = Regex("^\\*(.+)$")
        val recurrenceMatch = recurrenceRegex.matchEntire(command)
        val countMatch = recurrenceCountRegex.matchEntire(command)
        val untilMatch = recurrenceUntilRegex.matchEntire(command)
        if (recurrenceMatch == null && countMatch == null && untilMatch == null) {
            return command
        }
        val unit = recurrenceMatch?.groupValues?.get(2) ?: "w"
        val count = when {
            recurrenceMatch != null -> recurrenceMatch.groupValues[1]
            countMatch != null -> countMatch.groupValues[1]
            else -> ""
        }
        val until = when {
            recurrenceMatch != null -> recurrenceMatch.groupValues[3]
            countMatch != null -> ""
            else -> untilMatch?.groupValues?.get(1) ?: ""
        }
        // Lowercasing lets uppercase unit letters map to the same frequency.
        val frequency = when (unit.lowercase(Locale.US)) {
            "d" -> resources.getString("quickaddsc_daily")
            "w" -> resources.getString("quickaddsc_weekly")
            "m" -> resources.getString("quickaddsc_monthly")
            "y" -> resources.getString("quickaddsc_yearly")
            else -> return command
        }
        // Builds e.g. "daily until x (3 events)": frequency, then an optional until part, then an
        // optional count in parentheses.
        return StringBuilder().apply {
            append(frequency.lowercase(formatLocale))
            if (until.isNotEmpty()) {
                append(" ")
                append(resources.getString("quickaddsc_until").lowercase(formatLocale))
                append(" ")
                append(until)
            }
            if (count.isNotEmpty()) {
                append(" (")
                append(count)
                append(" ")
                append(resources.getString("quickaddsc_events"))
                append(")")
            }
        }.toString()
    }

    /**
     * A calendarPk that names no known calendar falls back to the default calendar, and a null
     * default disables saving.
     */
    private fun findCalendar(result: QuickAddResult): Calendar? {
        val settings = programSettings.settings
        result.calendarPk?.let { pk ->
            settings.getCalendar(pk)?.let { return it }
        }
        return settings.getDefaultCalendar()
    }

    /**
     * Maps the trimmed, lowercased name, display name and bar name of each visible calendar to its
     * pk for the parser; one calendar repeating a name is kept.
     */
    private fun buildCalendarNameMap(): Map<String, Int> {
        val names = HashMap<String, Int>()
        val ambiguous = HashSet<String>()
        programSettings.settings.getVisibleCalendars(true).forEach { calendar ->
            listOf(calendar.name, calendar.displayName, calendar.calbarName)
                .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
                .forEach { name ->
                    val key = name.lowercase(Locale.ROOT)
                    // Names shared by different calendars are dropped as ambiguous.
                    if (key in ambiguous || names[key]?.let { it != calendar.pk } == true) {
                        names.remove(key)
                        ambiguous += key
                    } else {
                        names[key] = calendar.pk
                    }
                }
        }
        return names
    }

    /**
     * Picks the largest unit that divides exactly: 10080 gives 1w, 1440 gives 1d, 120 gives 2h and
     * 90 gives 90min.
     */
    private fun formatDuration(minutes: Int): String =
        when {
            minutes == 0 -> resources.getString("quickaddsc_atstart")
            minutes % (60 * 24 * 7) == 0 -> "${minutes / (60 * 24 * 7)}w"
            minutes % (60 * 24) == 0 -> "${minutes / (60 * 24)}d"
            minutes % 60 == 0 -> "${minutes / 60}h"
            else -> "${minutes}min"
        }

    /**
     * Read on each access, so dates, names and text casing follow the current format locale.
     */
    private val formatLocale: Locale
        get() = Locale.getDefault(Locale.Category.FORMAT)

    override fun setProgramSettings(programSettings: ViewContext) {
        programSettingsHolder.programSettings = programSettings;
    }

    val programSettings: ViewContext
        get() = programSettingsHolder.programSettings

}
