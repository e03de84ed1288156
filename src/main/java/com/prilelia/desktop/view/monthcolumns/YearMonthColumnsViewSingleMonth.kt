/*
 * Shows one month as a vertical column of equal-height rows: a header, then 31 slots, each holding
 * a day row for a real date or an empty placeholder. The column is rebuilt from scratch when
 * calendar data, the start date, a data reload or the yearviewshowcalendars setting changes. Day
 * items are fetched on CalendarData.executor and handed back to each day row on the FX thread
 * through Platform.runLater. showsDate lets the paging container ask whether a date falls within
 * this column's range.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.CalendarItem
import com.prilelia.desktop.model.CalendarItem2
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.view.CalendarLayoutBase
import com.prilelia.desktop.view.EqualSizesLayout
import com.prilelia.desktop.view.VerticalLabel
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Calendar
import java.util.Date
import javafx.application.Platform
import javafx.beans.property.ObjectProperty
import javafx.geometry.Orientation
import javafx.geometry.VerticalDirection
import javafx.scene.layout.AnchorPane
import javafx.scene.text.Font
import javafx.scene.text.TextAlignment

class YearMonthColumnsViewSingleMonth(val programSettings: ViewContext): AnchorPane(), CalendarLayoutBase {
    private var calendarData: CalendarData? = null
    private var calendarActionsManager: CalendarActionsManager? = null
    private var startDate: ObjectProperty<Date>? = null

    private val layout = EqualSizesLayout(Orientation.VERTICAL)
    /**
     * Registered for yearviewshowcalendars in init, so changing which calendars the year view
     * shows rebuilds this column.
     */
    private val refreshListener = Redrawable { reloadMonth(this) }

    init {
        PropertyUtils.registerRedrawListener(refreshListener, "yearviewshowcalendars")
    }

    companion object {
        private fun reloadMonth(month: YearMonthColumnsViewSingleMonth) {
            month.reloadData()
        }

        private fun setDayEvents(list: List<YearMonthColumnsViewSingleDay>, i: Int, list1: MutableList<CalendarItem>) {
            list[i - 1].setEvents(list1)
        }

        /**
         * Runs on the executor. For each day i that has a row, it queries the day's items with
         * getTasks, keeps those whose calendar is in validCalendarIds, and posts them to row i - 1
         * on the FX thread. The month is set again before each day, so an earlier roll-over past
         * the month's end does not shift later days.
         */
        private fun loadDayEvents(currentlyShownMonth: YearMonthColumnsViewSingleMonth, cal: Calendar, calendarData: CalendarData, startDate: Date, m: Int, items: MutableList<YearMonthColumnsViewSingleDay>, validCalendarIds: MutableSet<Int>) {
            cal.time =
                    currentlyShownMonth.programSettings.settings.addMonths(1, cal.time)

            val calendar = calendarData.toCalendar(startDate)
            for (i in 1..31) {
                calendar.set(Calendar.MONTH, m)
                calendar.set(Calendar.DATE, i)
                // items holds only real days, so in a 30-day month day 31 fails this check and is
                // never queried.
                if (items.size > i - 1) {
                    val events = CalendarData.filterByCalendarIds(currentlyShownMonth.programSettings.settings.getTasks(calendar.time, false, false, false), validCalendarIds)
                    Platform.runLater {
                        setDayEvents(items, i, events)
                    }
                }
            }
        }

        private fun loadDayEventsAsync(currentlyShownMonth: YearMonthColumnsViewSingleMonth, cal: Calendar, calendarData: CalendarData, startDate: Date, m: Int, items: MutableList<YearMonthColumnsViewSingleDay>, validCalendarIds: MutableSet<Int>) {
            CalendarData.executor.submit { loadDayEvents(currentlyShownMonth, cal, calendarData, startDate, m, items, validCalendarIds) }
        }
    }

    override fun setCalendarData(calendarData: CalendarData?) {
        this.calendarData = calendarData
        buildView()
    }

    override fun setStartDate(startDate: ObjectProperty<Date>?) {
        this.startDate = startDate
        buildView()
    }

    override fun setSelectedDayProperty(startDate: ObjectProperty<Date>?) {
    }

    override fun setCalendarActionsManager(calendarActionsManager: CalendarActionsManager?) {
        this.calendarActionsManager = calendarActionsManager
    }

    override fun reloadData(vararg updates: CalendarItem2?) {
        buildView()
    }

    /**
     * Rebuilds the whole column. Until both calendarData and startDate are set, it leaves only the
     * empty layout behind.
     */
    fun buildView() {
        children.clear()
        layout.children.clear()
        Utils.addAnchoredChild(this, layout)

        val calendarData = calendarData ?: return
        val startDate = startDate ?: return

        val startDateValue = startDate.get()
        val cal = calendarData.toCalendar(startDateValue)
        layout.children.add(YearMonthColumnsViewSingleMonthHeader(cal.time, programSettings))

        val m = cal.get(Calendar.MONTH)
        val items = mutableListOf<YearMonthColumnsViewSingleDay>()
        for (i in 1..31) {
            // A lenient Calendar rolls an out-of-range day into the next month, so the month is
            // set again on each pass. In February 2023, day 29 becomes 1 March, fails the month
            // check and gets a placeholder, which keeps every column at 31 equal rows.
            cal.set(Calendar.MONTH, m)
            cal.set(Calendar.DATE, i)
            if (cal.get(Calendar.MONTH) == m) {
                val item = YearMonthColumnsViewSingleDay(i, cal.time, programSettings)
                items.add(item)
                layout.children.add(item)
            } else {
                layout.children.add(YearMonthColumnsViewSingleDayEmpty())
            }
        }

        val validCalendarIds: MutableSet<Int> = PropertyUtils.getYearViewCalendarIds(calendarData)
        // With no calendars selected, a centred vertical message is laid over the column, anchored
        // 50 pixels from the top and bottom, and no items are loaded.
        if (validCalendarIds.isEmpty()) { // No Calendars are shown.
            val noCalendarsShownLabel = VerticalLabel(VerticalDirection.DOWN)
            noCalendarsShownLabel.text = programSettings.bundle.getString("nocalendarsyearview")
            noCalendarsShownLabel.textAlignment = TextAlignment.CENTER
            noCalendarsShownLabel.font = Font.font(18.0)
            children.add(noCalendarsShownLabel)
            AnchorPane.setLeftAnchor(noCalendarsShownLabel, 0.0)
            AnchorPane.setRightAnchor(noCalendarsShownLabel, 0.0)
            AnchorPane.setTopAnchor(noCalendarsShownLabel, 50.0)
            AnchorPane.setBottomAnchor(noCalendarsShownLabel, 50.0)
            return
        }

        // Fill each item with event data.
        Platform.runLater {
            // The day rows are already in place, so loading is deferred to the FX queue and then
            // submitted as a background job whose results arrive per day.
            loadDayEventsAsync(this, cal, calendarData, startDateValue, m, items, validCalendarIds)
        }
    }

    /**
     * Returns true when newValue lies between the shown start date and calendarData.addMonths(1,
     * start), both ends included. A date before the start or after that bound, or any null value,
     * gives false.
     */
    fun showsDate(newValue: Date?): Boolean {
        val currentlyShownMonth = startDate?.get() ?: return false
        val calendarData = calendarData ?: return false
        if (newValue == null) {
            return false
        }

        if (newValue.before(currentlyShownMonth) || newValue.after(calendarData.addMonths(1, currentlyShownMonth))) {
            return false
        }

        return true
    }

}
