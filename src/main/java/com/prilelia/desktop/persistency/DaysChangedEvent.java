/*
 * Carries the changed days as a CalendarItem2: affectsDate tests a date against them, and
 * needsFullReload reports that none were given.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.controller.EventDay;
import com.prilelia.desktop.model.CalendarItem2;

import java.util.Date;

/**
 * Handed to a view's reloadData: the days whose events changed.
 */
public final class DaysChangedEvent implements CalendarItem2 {
    public final EventDay[] days;

    public DaysChangedEvent(EventDay... days) {
        // The varargs array is kept as is, not copied.
        this.days = days;
    }

    /**
     * True when one of the changed days is the date's day.
     */
    public boolean affectsDate(Date date, CalendarData calendarData, boolean unused) {
        // Empty days give false here, so needsFullReload must be checked as well.
        for (EventDay day : days) {
            if (calendarData.isSameDay(day.date, date)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Without days everything may have changed.
     */
    public boolean needsFullReload() {
        return days.length == 0;
    }
}
