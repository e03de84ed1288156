/*
 * Lays out twelve month columns side by side. Each column is fed the settings as its calendar data
 * and its own first-of-month start date.
 */
package com.prilelia.desktop.view.monthcolumns

import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.view.EqualSizesLayout
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Calendar
import java.util.Date
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.geometry.Orientation

/**
 * Twelve month columns, January to December of the start date's year.
 */
class YearMonthColumnsViewSingleYear(startDate: ObjectProperty<Date>, programSettings: ViewContext): EqualSizesLayout(Orientation.HORIZONTAL) {
    init {
        val cal = programSettings.settings.toCalendar(startDate.get())
        DateUtils.requireCalendar(cal)
        for (i in 0..11) {
            // The day goes to 1 before the month changes, so a start of 31 January does not roll
            // over into March when the month is set to February.
            cal.set(Calendar.DATE, 1)
            cal.set(Calendar.MONTH, i)

            children.add(YearMonthColumnsViewSingleMonth(programSettings).apply {
                setCalendarData(programSettings.settings)
                setStartDate(SimpleObjectProperty(cal.time))
            })
        }
    }
}
