package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.CalendarDataListener;

/**
 * Redraws the calendar when the calendar data changes.
 *
 */
final class RedrawCalendarDataListener implements CalendarDataListener {

    /**
     * The controller.
     */
    private Controller controller;

    /**
     * @param controller the controller
     */
    RedrawCalendarDataListener(Controller controller) {
        this.controller = controller;
    }

    /**
     * Filter changes do nothing here; only calendarDataChanged causes a redraw.
     */
    @Override
    public final void calendarDataFilterChanged() {
    }

    @Override
    public final void calendarDataChanged() {
        // Redraws on every change notification, without checking what changed.
        this.controller.calendarRefresher.redraw();
    }

}
