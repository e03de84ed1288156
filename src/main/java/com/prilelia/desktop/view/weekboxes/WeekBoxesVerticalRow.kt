/*
 * Provides one week row for the vertical week list, reporting which dates it covers and how far
 * down a given day sits on screen, so that other views can align with it.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.desktop.view.CalendarDataReceiver
import com.prilelia.desktop.view.YOffsetProvider
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import javafx.beans.property.ObjectProperty

class WeekBoxesVerticalRow(programSettings: ViewContext, startDate: ObjectProperty<Date>)
    : WeekViewBoxes(programSettings,startDate,true, false), CalendarDataReceiver, YOffsetProvider {

    /**
     * This is a half-open range from startDate up to but not including startDate plus 7 days, so a
     * Monday start covers Monday to Sunday and a null date gives false.
     */
    override fun showsDate(date: Date?): Boolean {
        return if (date != null) date >= startDate.value && date < programSettings.settings.addDays(7, startDate.value) else false
    }

    override fun getStartDate(): Date {
        return startDate.get()
    }

    /**
     * Reloads after the property is swapped so the boxes show the new week right away.
     */
    override fun setStartDate(startDate: ObjectProperty<Date>?) {
        super.setStartDate(startDate)
        reloadData()
    }

    override fun getXMLFilename(): String {
        return "/com/prilelia/desktop/controller/stackpaneweekview.fxml"
    }

    /**
     * Gives the difference between the screen y of the matching day's origin and the screen y of
     * the first day's origin, so a day at 340 with the first day at 100 gives 240. Matching uses
     * Date equality on the day's start, and no match or an out-of-range date gives 0. A day that
     * is not on screen counts as 0.0.
     */
    override fun getYOffsetOfDate(date: Date): Int {
        return if (showsDate(date)) {
            singleDayViews.firstOrNull { it.monthViewsSubViewSingleDay.startDate == date }?.
                    let {
                        (it.monthViewsSubViewSingleDay.localToScreen(0.0, 0.0)?.y ?: 0.0) -
                               (singleDayViews[0].monthViewsSubViewSingleDay.localToScreen(0.0, 0.0)?.y ?: 0.0)
                    }?.toInt() ?: 0
        }
        else {
            0
        }
    }
}
