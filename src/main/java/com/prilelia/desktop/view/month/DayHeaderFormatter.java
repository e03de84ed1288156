/*
 * Keeps the wording of a day header apart from the cells that show it; DefaultHeaderFormatter is
 * the month view's version.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.persistency.CalendarData;

import java.util.Calendar;
import java.util.Date;

/**
 * The text and extras of a day cell's header.
 */
public interface DayHeaderFormatter {

    /**
     * DefaultHeaderFormatter reads the day of the month from calendar but formats startDate, so
     * both should refer to the same day.
     */
    String formatHeader(Calendar calendar, Date startDate, CalendarData calendarData);

    boolean isWeekNumberShown();

    boolean isDayYearShown();
}
