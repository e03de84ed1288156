/*
 * A plain mutable holder of an hour and a minute; neither field is range-checked.
 */
package com.prilelia.desktop.persistency;

/**
 * A time of day stored as "hour:minute".
 */
public class TimeOfDay {
    public int hour;
    public int minute;

    public TimeOfDay(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }
}
