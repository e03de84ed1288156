/*
 * Callers ask isMultiDay first and then read how many days to load.
 */
package com.prilelia.desktop.view.day;

/**
 * How a day view loads its events: a single day, or a range of days loaded at once.
 */
public interface DayActions {

    boolean isMultiDay();

    int getRangeDays();
}
