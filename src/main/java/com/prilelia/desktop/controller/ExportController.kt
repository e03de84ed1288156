/*
 * Exports the events of a date range to a semicolon-separated CSV file. setProgramSettings
 * pre-fills both date pickers and binds the calendar selection to the stored "printcalendars"
 * value. onExport stores the picked dates as "printstart" and "printend", asks for a target file,
 * reads the dates back and hands them to createCSV, which writes one line per event for each day
 * and closes the writer. setProgramSettings must run before onExport, since getProgramSettings
 * throws while no settings are set.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.SimpleEvent
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.FileChooserHelper
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.io.IOException
import java.io.PrintWriter
import java.net.URL
import java.text.DateFormat
import java.text.ParseException
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.DatePicker
import javafx.stage.FileChooser
import org.controlsfx.control.CheckComboBox

class ExportController : ProgramSettingsAware2, Initializable {

    private var programSettings: ViewContext? = null

    @FXML
    lateinit var dateStartDateDay: DatePicker

    @FXML
    lateinit var dateEndDateDay: DatePicker

    @FXML
    lateinit var checkComboBoxCalendars: CheckComboBox<Calendar>

    override fun initialize(location: URL?, resources: ResourceBundle?) {
    }


    /**
     * The !! throws a NullPointerException until setProgramSettings has been called.
     */
    fun getProgramSettings(): ViewContext = programSettings!!


    override fun setProgramSettings(programSettings: ViewContext) {
        this.programSettings = programSettings

        if (programSettings.actionsManager.startDateProperty().value != null) {
            // Both pickers get the same day, the start date converted to a local date in the
            // settings' time zone, so the export defaults to that single day.
            dateStartDateDay.value = LocalDate.from((programSettings.actionsManager.startDateProperty().value as Date).toInstant().atZone(programSettings.settings.timeZone.toZoneId()))
            dateEndDateDay.value = LocalDate.from((programSettings.actionsManager.startDateProperty().value as Date).toInstant().atZone(programSettings.settings.timeZone.toZoneId()))
        }

        val data = programSettings.settings
        // The check box state is tied to the "printcalendars" key, the same set createCSV reads to
        // leave calendars out.
        Utils.bindCalendarCheckBox(data.getVisibleCalendars(false), "printcalendars", true, checkComboBoxCalendars)
    }

    fun onCancel(actionEvent: ActionEvent?) {
        checkComboBoxCalendars.scene.window.hide()
    }

    fun onExport(e: ActionEvent) {
        val fileChooser = FileChooserHelper()
        fileChooser.initialDirKey = "detailsaveicsdir"
        fileChooser.title = getProgramSettings().bundle.getString("save")
        fileChooser.fileChooser.extensionFilters.add(FileChooser.ExtensionFilter(getProgramSettings().bundle.getString("csvfile") + " (*.csv)", "*.csv"))
        // The editor text is parsed, so a typed but uncommitted date is still used. Each date that
        // is set is saved before the save dialog opens, so it persists even when the user cancels.
        dateStartDateDay.converter.fromString(dateStartDateDay.editor.text)?.let { PropertyUtils.setDateProperty("printstart", Date.from(it.atStartOfDay(getProgramSettings().settings.timeZone.toZoneId()).toInstant())) }
        dateEndDateDay.converter.fromString(dateEndDateDay.editor.text)?.let { PropertyUtils.setDateProperty("printend", Date.from(it.atStartOfDay(getProgramSettings().settings.timeZone.toZoneId()).toInstant())) }
        // A null result means the dialog was cancelled; nothing is written and the window stays
        // open.
        val file = fileChooser.showSaveDialog(checkComboBoxCalendars.scene.window)
        if (file != null) {
            try {
                val writer = PrintWriter(file, "utf-8")
                // The dates are read back from the stored properties, not the pickers; a missing
                // start falls back to today and a missing end to the start day, giving a one-day
                // range.
                val dayStart = getProgramSettings().settings.getDayStart(PropertyUtils.getDateProperty("printstart", getProgramSettings().settings.getToday()))
                val rangeEnd = getProgramSettings().settings.getDayStart(PropertyUtils.getDateProperty("printend", getProgramSettings().settings.getDayStart(PropertyUtils.getDateProperty("printstart", getProgramSettings().settings.getToday()))))
                createCSV(writer, dayStart, rangeEnd)
                writer.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
                DialogUtils.showException("Export CSV", ex)
            } catch (ex: ParseException) {
                ex.printStackTrace()
                DialogUtils.showException("Export CSV", ex)
            }

            // The window is hidden whenever a file was chosen, also after a failed write has shown
            // its error dialog.
            checkComboBoxCalendars.scene.window.hide()
        }
    }

    fun createCSV(printWriter: PrintWriter, dayStart: Date, rangeEnd: Date) {
        // The set holds the calendars the user unchecked; their events are left out.
        val excludedCalendars = PropertyUtils.getIntegerSetProperty("printcalendars", "")

        // Title line of the file
        printWriter.print("Start date")
        printWriter.print(";")
        printWriter.print("Start time")
        printWriter.print(";")
        printWriter.print("End date")
        printWriter.print(";")
        printWriter.print("End time")
        printWriter.print(";")
        printWriter.print("Duration (min)")
        printWriter.print(";")
        printWriter.print("Title")
        printWriter.print(";")
        printWriter.print("Calendar")
        printWriter.print(";")
        printWriter.print("Location")
        printWriter.print(";")
        printWriter.print("Description")
        printWriter.print(";")
        // Every field, the last one included, is followed by a separator, so each line ends with
        // ';' before the line break.
        printWriter.println()

        val data = getProgramSettings().settings
        val dateFormat: DateFormat = DateFormats.getDateFormat(data.timeZone)
        val timeFormat: DateFormat = data.timeFormat
        var counter = 0
        var date = dayStart
        // The first day is always written, even if it lies after the range end
        do {
            // Events of calendars in the excluded set are dropped; each remaining one must be a
            // SimpleEvent or the cast throws.
            for (o in CalendarData.filterByCalendars(data.getEvents(date), excludedCalendars)) {
                val e = o as SimpleEvent

                // Start date
                printWriter.print(dateFormat.format(e.startTime))
                printWriter.print(";")
                printWriter.print(timeFormat.format(e.startTime))
                printWriter.print(";")

                // End date
                var endTime = e.endTime
                // For an all-day event one millisecond is taken off the end, so an end at midnight
                // of the next day prints as the last moment of the event's own day; an end not
                // after the start is kept.
                if (e.isAllday && endTime.after(e.startTime)) {
                    endTime = Date(endTime.time - 1)
                }
                printWriter.print(dateFormat.format(endTime))
                printWriter.print(";")
                printWriter.print(timeFormat.format(endTime))
                printWriter.print(";")

                // Duration
                val diff = (e.endTime.time - e.startTime.time) / (60 * 1000)
                // The duration uses the unadjusted end and whole minutes, truncated: 90 seconds
                // print as 1, an event of exactly 24 hours as 1440.
                printWriter.print(diff)
                printWriter.print(";")

                // Title, calendar, location and description
                printWriter.print(e.getDisplayTitle(data))
                printWriter.print(";")
                printWriter.print(data.getCalendar(e).displayTitle)
                printWriter.print(";")
                // A missing location becomes an empty field.
                printWriter.print(if (e.location == null) "" else e.location)
                printWriter.print(";")

                // Get the base description for the event instance.
                val description = (if (e.comment == null) "" else e.comment).replace("\r\n", "\\").replace("\n", "\\").replace(';', ',')
                // The description was built by replacing CRLF before lone LF, so a Windows line
                // break turns into one backslash, not two, and semicolons became commas so the
                // text cannot split the field.
                printWriter.print(description)
                printWriter.print(";")
                printWriter.println()
            }

            // Each next day is dayStart plus counter days. Example: start Monday and end Wednesday
            // write Monday, Tuesday and Wednesday; the next value, Thursday, is after the end and
            // stops the loop, so the end day is included.
            counter++
            date = data.addDays(counter, dayStart)
        } while (!date.after(rangeEnd))

        // The writer passed in is closed here, so the caller cannot write to it afterwards.
        printWriter.close()
    }

}
