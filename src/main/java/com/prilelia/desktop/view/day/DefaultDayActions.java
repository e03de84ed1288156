/*
 * Day actions for a view that shows one day on its own: never multi-day, and its range is always
 * one day.
 */
package com.prilelia.desktop.view.day;

/**
 * A day view on its own: it loads its single day.
 */
final class DefaultDayActions implements DayActions {

    private final DayView view;

    DefaultDayActions(DayView view) {
        this.view = view;
    }

    @Override
    public boolean isMultiDay() {
        return false;
    }

    @Override
    public int getRangeDays() {
        return 1;
    }
}
