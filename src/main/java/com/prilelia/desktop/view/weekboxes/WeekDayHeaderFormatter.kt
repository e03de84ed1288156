/*
 * Builds the header text for each day cell of a week view from the cell's row and column. It also
 * reads the stored week-number and day-of-year switches, passing false as the default for both.
 */
package com.prilelia.desktop.view.weekboxes

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.month.DayHeaderFormatter

import java.util.Calendar
import java.util.Date

/**
 * DayHeaderFormatter for week views.
 */
class WeekDayHeaderFormatter(
        private var rowIndex: Int,
        private var columnIndex: Int
) : DayHeaderFormatter {

    override fun formatHeader(cal: Calendar, startDate: Date, calendarData: CalendarData): String {
        // Only the cell at row 0, column 0 adds the month and year in parentheses, so the grid
        // shows the month once. Every other cell shows just the day number and weekday name. The
        // text is formatted from startDate; cal is not used.
        return if(rowIndex == 0 && columnIndex == 0) {
            calendarData.getDateFormat("dd EEEE (MMMM yyyy)", ConvertTranslations()).format(startDate)
        } else {
            calendarData.getDateFormat("dd EEEE", ConvertTranslations()).format(startDate)
        }
    }

    override fun isWeekNumberShown(): Boolean {
        return PropertyUtils.getBooleanProperty("weekweeknr", false)
    }

    override fun isDayYearShown(): Boolean {
        return PropertyUtils.getBooleanProperty("weekdayyear", false)
    }

}
