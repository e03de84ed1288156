package com.prilelia.desktop.model;

import com.prilelia.desktop.persistency.CalendarData;

import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.Nullable;

/**
 * The interface of an item in the calendar.
 */
public interface CalendarItem {
    String getDisplayTitle(CalendarData c);
    boolean isAlldayOrTask();
    /**
     * May return null, so callers must check before using the date.
     */
    @Nullable Date getDate(TimeZone tz);
    long getDuration();
}
