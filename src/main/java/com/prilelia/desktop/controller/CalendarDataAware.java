/*
 * Lets an object receive the CalendarData it works with.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.CalendarData;

public interface CalendarDataAware {
    void setCalendarData(CalendarData calendarData);
}
