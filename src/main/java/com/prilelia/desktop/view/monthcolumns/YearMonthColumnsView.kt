/*
 * Wraps a paging strip of month columns in an FXML-loaded anchor pane and forwards data reloads
 * and start-date changes to that strip. Previous/next navigation works on months, not days: the
 * date jumps by as many months as there are columns.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.model.CalendarItem2
import com.prilelia.desktop.view.CalendarView
import com.prilelia.desktop.view.DefaultCalendarView
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Calendar
import java.util.Date
import javafx.beans.property.ObjectProperty
import javafx.fxml.FXML
import javafx.scene.layout.AnchorPane

class YearMonthColumnsView(startDate: ObjectProperty<Date>, val programSettings: ViewContext, val numberOfMonthColumns: Int): DefaultCalendarView(programSettings.bundle, programSettings.settings) {

    private val viewsView: YearMonthColumnsViewsView

    init {
        viewsView = YearMonthColumnsViewsView(startDate, programSettings, numberOfMonthColumns)
        viewsView.setCalendarData(programSettings.settings)
        Utils.addAnchoredChild(anchorPane, viewsView)
    }

    @FXML
    lateinit var anchorPane: AnchorPane

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/anchorpane.fxml"
    }

    override fun reloadData(vararg updates: CalendarItem2?) {
        viewsView.reloadData(*updates)
    }

    override fun setStartDate(startDate: ObjectProperty<Date>?) {
        viewsView.setStartDate(startDate)
    }

    /**
     * Snaps the date to the first of its month, then moves it by numberOfMonthColumns months. With
     * 4 columns, 17 March with NEXT gives 1 March and then 1 July, while any other direction gives
     * 1 November of the previous year. Nothing happens when the date or calendarData is null.
     */
    override fun prevNextDay(date: ObjectProperty<Date>?, direction: CalendarView.Direction?) {
        if (date?.get() != null && calendarData != null) {
            val cal = calendarData.toCalendar(date.get())
            DateUtils.requireCalendar(cal)
            cal.set(Calendar.DATE, 1)
            cal.add(Calendar.MONTH, if (direction == CalendarView.Direction.NEXT) numberOfMonthColumns else -numberOfMonthColumns)
            date.value = cal.time
        }
    }
}
