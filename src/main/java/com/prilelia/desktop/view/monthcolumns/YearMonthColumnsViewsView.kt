/*
 * Pages horizontally through month columns, with numberOfMonthColumns visible plus
 * additionalViewsPerSide extras on each side. Start dates are snapped to the first of the month,
 * and each column's month is derived from the shared start date and the column's position. When a
 * column is dragged past an edge, shiftLeft or shiftRight moves the shared start date by one month
 * before the base layout moves the node. A date change scrolls only when no fully visible column
 * already shows the new date.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.view.PagingViewsView
import com.prilelia.desktop.view.ReorderLayout
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Calendar
import java.util.Date
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ObservableValue
import javafx.geometry.Orientation
import javafx.scene.Node
import javafx.scene.layout.Region

class YearMonthColumnsViewsView(startDate: ObjectProperty<Date>, val programSettings: ViewContext, val numberOfMonthColumns: Int): PagingViewsView(programSettings.settings, numberOfMonthColumns, 3, programSettings.bundle) {

    /**
     * While the view has no size yet, no column is checked, so the view always scrolls to the new
     * date.
     */
    override fun changed(observable: ObservableValue<out Date>?, oldValue: Date?, newValue: Date?) {
        val isHorizontal = orientation == Orientation.HORIZONTAL
        val widthOfAllViews = if (isHorizontal) width else height

        // Only scroll to the new date if no fully visible view
        // already shows it.
        var resetDate = true
        if (widthOfAllViews > 0.0) {
            firstToShow@for (view in getFullyVisibleViews()) {
                val view1 = view as YearMonthColumnsViewSingleMonth?
                if (view1 != null && view1.showsDate(newValue)) {
                    resetDate = false
                    break@firstToShow
                }
            }
        }

        if (resetDate) {
            forceScrollToDate(newValue)
        }
    }

    override fun createHBox(viewcount: Int): ReorderLayout {
        val layout = object: ReorderLayout(200, Orientation.HORIZONTAL, 3) {
            // A moved column gets the month that matches its new position, computed from the
            // shared start date.
            override fun itemHasBeenMovedToPosition(item: Node, pos: Int) {
                val row = item as YearMonthColumnsViewSingleMonth
                row.setStartDate(SimpleObjectProperty(getStartDateForRow(this@YearMonthColumnsViewsView.startDate.get(), pos)))
            }

            override fun shiftRight(node: Node) {
                val cal = this@YearMonthColumnsViewsView.calendarData.toCalendar((this@YearMonthColumnsViewsView.startDate.get()))
                DateUtils.requireCalendar(cal)
                cal.set(Calendar.DATE, 1)
                cal.add(Calendar.MONTH, 1)
                this@YearMonthColumnsViewsView.startDate.value = cal.time

                super.shiftRight(node)
            }

            override fun shiftLeft(node: Node) {
                val cal = this@YearMonthColumnsViewsView.calendarData.toCalendar((this@YearMonthColumnsViewsView.startDate.get()))
                DateUtils.requireCalendar(cal)
                cal.set(Calendar.DATE, 1)
                cal.add(Calendar.MONTH, -1)
                this@YearMonthColumnsViewsView.startDate.value = cal.time

                super.shiftLeft(node)
            }
        }
        return layout
    }

    /**
     * Returns the date snapped to the first of its month, or the date unchanged while calendarData
     * is null.
     */
    override fun alignStartDate(date: Date?): Date? {
        var d = date
        val cd = calendarData
        if (cd != null) {
            val cal = cd.toCalendar(d)
            DateUtils.requireCalendar(cal)
            cal.set(Calendar.DATE, 1)
            d = cal.time
        }
        return d
    }

    override fun setSelectedDayProperty(startDate: ObjectProperty<Date>?) {}

    override fun getOrientation(): Orientation {
        return Orientation.HORIZONTAL
    }

    override fun moveByDays(): Int {
        return 365
    }

    /**
     * With additionalViewsPerSide 3 and 4 columns, row 0 gets 0 - 3 - 2 + 1 = -4 months from the
     * start month, and row 4 gets the start month itself.
     */
    override fun getStartDateForRow(startDate: Date, row: Int): Date {
        val cal = calendarData.toCalendar(startDate)
        DateUtils.requireCalendar(cal)
        cal.set(Calendar.DATE, 1)
        // Monat der Zeile, relativ zur Mitte der sichtbaren Spalten.
        cal.add(Calendar.MONTH, row - additionalViewsPerSide - numberOfMonthColumns / 2 + 1)
        return cal.time
    }

    @Suppress("UNCHECKED_CAST")
    override fun createViewsArray(count: Int): Array<Region?> {
        // JVM arrays are covariant, so the cast succeeds, but the array then accepts only
        // YearMonthColumnsViewSingleMonth elements.
        val months = Array<YearMonthColumnsViewSingleMonth?>(count) { _ -> null }
        return months as Array<Region?>
    }

    override fun createView(index: Int): Region {
        return YearMonthColumnsViewSingleMonth(programSettings)
    }

    init {
        // Creates the visible columns plus the extras on each side, and lets the user drag the
        // strip.
        initViews(numberOfMonthColumns, additionalViewsPerSide)
        setPannable(true)
    }


}
