/*
 * A receiver can refresh just the given days rather than everything it shows.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.controller.EventDay;

/**
 * A {@link CalendarDataListener} that is told which days changed. CalendarData calls
 * {@link #changedDays} instead of calendarDataChanged when it knows the days.
 */
public interface CalendarDataListener2 extends CalendarDataListener {
    void changedDays(EventDay... days);
}
