/*
 * Formats month cell headers through CalendarData's date formats. It reads the week-number and
 * day-of-year switches from stored settings, where both default to off.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Month cell header: the day of the month, with the month's name on the first.
 */
public class DefaultHeaderFormatter implements DayHeaderFormatter {

    @Override
    public String formatHeader(Calendar calendar, Date startDate, CalendarData calendarData) {
        // Example: the 1st of a month gets the pattern "d MMM", the 2nd just "d".
        String pattern = calendar.get(Calendar.DAY_OF_MONTH) == 1 ? "d MMM" : "d";
        return calendarData.getDateFormat(pattern, new ConvertTranslations()).format(startDate);
    }

    @Override
    public boolean isWeekNumberShown() {
        return PropertyUtils.getBooleanProperty("monthweeknr", false);
    }

    @Override
    public boolean isDayYearShown() {
        return PropertyUtils.getBooleanProperty("monthdayyear", false);
    }
}
