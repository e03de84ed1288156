/*
 * Drives the print dialog. initialize fills the hour boxes and restores the saved choices, and
 * setProgramSettings seeds a seven-day range and the calendar list. onPrint stores the choices,
 * opens the system print dialog and prints the pages one by one. The page builders call back into
 * getEvents, getCalendars, getProgramSettings and endDateProperty, so setProgramSettings must have
 * run first, or the !! accesses throw.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.RegionProvider
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.CalendarItem
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.time.LocalDate
import java.util.Date
import java.util.ResourceBundle
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.collections.FXCollections
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.print.PageLayout
import javafx.print.PrinterJob
import javafx.scene.control.ComboBox
import javafx.scene.control.DatePicker
import javafx.scene.control.RadioButton
import javafx.scene.layout.Region
import javafx.scene.transform.Scale
import org.controlsfx.control.CheckComboBox

/**
 * The print dialog (print.fxml): prints the chosen date range as week pages with an hour grid
 * (PrintDayPages) or as month pages (PrintMonthPages), for the checked calendars.
 */
class PrintController : ProgramSettingsAware2, Initializable {

    @FXML
    lateinit var datePickerStart: DatePicker

    @FXML
    lateinit var datePickerEnd: DatePicker

    @FXML
    lateinit var radioWeekPages: RadioButton

    @FXML
    lateinit var radioMonthPages: RadioButton

    @FXML
    lateinit var comboHourStart: ComboBox<Int>

    @FXML
    lateinit var comboHourEnd: ComboBox<Int>

    @FXML
    lateinit var checkComboBoxCalendars: CheckComboBox<Calendar>

    /** The first day after the printed range. */
    @JvmField
    val endDateProperty: ObjectProperty<Date> = SimpleObjectProperty()

    @JvmField
    var calendarData: CalendarData? = null

    @JvmField
    var context: ViewContext? = null

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // Hours 0 through 24 inclusive, 25 entries, in one list shared by both boxes.
        val hours = FXCollections.observableArrayList((0..24).toList())
        comboHourStart.items = hours
        comboHourEnd.items = hours
        comboHourStart.value = PropertyUtils.getIntegerProperty("printhourstart", 8)
        comboHourEnd.value = PropertyUtils.getIntegerProperty("printhourend", 20)
        radioMonthPages.isSelected = PropertyUtils.getBooleanProperty("printmonthpages", false)
        // Keeps the two radios exclusive, set from the saved flag, with week pages as the default.
        radioWeekPages.isSelected = !radioMonthPages.isSelected
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        context = programSettings
        calendarData = programSettings.settings
        val data = programSettings.settings
        val start = programSettings.actionsManager.startDateProperty().get() ?: data.getToday()
        // The start date becomes a calendar day in the calendar's time zone, and the end is six
        // days later, so a start day d yields d..d+6.
        val day = start.toInstant().atZone(data.getTimeZone().toZoneId()).toLocalDate()
        datePickerStart.value = day
        datePickerEnd.value = day.plusDays(6)
        Utils.bindCalendarCheckBox(data.getVisibleCalendars(false), "printcalendars", true, checkComboBoxCalendars)
    }

    fun getProgramSettings(): ViewContext = context!!

    /** The actions manager the printed day views are given. */
    fun getCalendars(): CalendarActionsManager = context!!.actionsManager

    /** The items of the day: its events and, where shown, its tasks. */
    fun getEvents(date: Date, showOverdue: Boolean, noMarkComplete: Boolean, withoutDueDate: Boolean): List<CalendarItem> =
        calendarData!!.getTasks(date, showOverdue, noMarkComplete, withoutDueDate)

    /**
     * Midnight of the given day in the calendar's time zone.
     */
    private fun toDate(day: LocalDate): Date = Date.from(day.atStartOfDay(calendarData!!.getTimeZone().toZoneId()).toInstant())

    fun onCancel(event: ActionEvent?) {
        datePickerStart.scene.window.hide()
    }

    fun onPrint(event: ActionEvent?) {
        val first = datePickerStart.value ?: return
        // A missing end, or one before the start, collapses the range to the start day.
        val last = datePickerEnd.value?.takeIf { !it.isBefore(first) } ?: first
        // The choices are saved before a printer is sought, so they persist even when printing is
        // canceled or no printer exists.
        PropertyUtils.setIntProperty("printhourstart", comboHourStart.value ?: 8)
        PropertyUtils.setIntProperty("printhourend", comboHourEnd.value ?: 20)
        PropertyUtils.setBooleanValue("printmonthpages", radioMonthPages.isSelected)
        val job = PrinterJob.createPrinterJob()
        if (job == null) {
            DialogUtils.showMessage(context!!.bundle.getString("noprintererror"))
            return
        }
        if (!job.showPrintDialog(datePickerStart.scene.window)) {
            job.cancelJob()
            return
        }
        val pageLayout = job.jobSettings.pageLayout
        // An exclusive end: for d..d+6 the property holds midnight of d+7.
        endDateProperty.set(toDate(last.plusDays(1)))
        val pages = createPages(first, pageLayout)
        // Takes regions from the provider until it returns null or printPage reports failure;
        // endJob runs in either case.
        while (true) {
            val region = pages.region ?: break
            fitToPage(region, pageLayout)
            if (!job.printPage(pageLayout, region)) {
                break
            }
        }
        job.endJob()
        datePickerStart.scene.window.hide()
    }

    /** Week pages start on the first day of the week, month pages on the first day. */
    fun createPages(first: LocalDate, pageLayout: PageLayout): RegionProvider {
        val data = calendarData!!
        if (radioMonthPages.isSelected) {
            val calendar = data.toCalendar(toDate(first))
            // Month pages start at the chosen day; the flag is true when that day is not the first
            // day of the week.
            return PrintMonthPages(this, calendar, calendar.get(java.util.Calendar.DAY_OF_WEEK) != data.getFirstDayOfWeek())
        }
        val calendar = data.toCalendar(data.getWeekStart(toDate(first), data.getFirstDayOfWeek()))
        val hourStart = comboHourStart.value ?: 8
        // The end hour is at least one past the start, so a start of 20 with an end of 8 gives 21;
        // PrintDayPages takes the end before the start.
        val hourEnd = maxOf(comboHourEnd.value ?: 20, hourStart + 1)
        return PrintDayPages(this, calendar, pageLayout, hourEnd, hourStart)
    }

    private fun fitToPage(region: Region, pageLayout: PageLayout) {
        // CSS and layout are applied first, so that prefWidth and prefHeight reflect the styled
        // sizes.
        region.applyCss()
        region.layout()
        val width = region.prefWidth(-1.0)
        val height = region.prefHeight(width)
        // Only shrinks, never enlarges: a width of 1000 on a printable width of 500, with the
        // height fitting, gives 0.5, applied to both axes to keep proportions.
        val scale = minOf(1.0, pageLayout.printableWidth / width, pageLayout.printableHeight / height)
        if (scale < 1.0) {
            // setAll replaces any earlier transforms; at scale 1 the transforms are left as they
            // are.
            region.transforms.setAll(Scale(scale, scale))
        }
    }
}
