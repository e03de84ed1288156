/*
 * Listeners react separately to changed data and to a changed filter.
 */
package com.prilelia.desktop.persistency;

/**
 * Told by {@link CalendarData} when its events or calendars change, or when the calendar filter
 * changes.
 */
public interface CalendarDataListener {
    void calendarDataChanged();

    void calendarDataFilterChanged();
}
