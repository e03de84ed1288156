package com.prilelia.desktop.view.monthcolumns

import com.prilelia.desktop.foundation.DateUtils
import com.prilelia.desktop.view.EqualSizesLayout
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Calendar
import java.util.Date
import javafx.beans.property.ObjectProperty
import javafx.geometry.Orientation

/**
 * Twelve month columns; each child starts empty because buildView returns early until calendar
 * data and a start date are set.
 */
class YearMonthColumnsViewSingleYear(startDate: ObjectProperty<Date>, programSettings: ViewContext): EqualSizesLayout(Orientation.HORIZONTAL) {
    init {
        val cal = programSettings.settings.toCalendar(startDate.get())
        DateUtils.requireCalendar(cal)
        for (i in 0..11) {
            cal.set(Calendar.DATE, 1)
            cal.set(Calendar.MONTH, i)

            children.add(YearMonthColumnsViewSingleMonth(programSettings))
        }
    }
}
