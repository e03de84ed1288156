/*
 * Receives macOS calendar-change callbacks and acts only when the controller's calendar data
 * reports that it needs a refresh, then rebuilds the event list before refreshing the data;
 * otherwise the callback does nothing.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.persistency.macos.MacCalendarDataObserver;
import com.prilelia.desktop.persistency.macos.MacosChangeListener;

/**
 * Listens for the calendar data.
 *
 */
final class MacCalendarDataListener implements MacCalendarDataObserver, MacosChangeListener {

    /**
     * The controller.
     */
    private Controller controller;

    /**
     * @param controller the controller
     */
    MacCalendarDataListener(Controller controller) {
        this.controller = controller;
    }

    @Override
    public final void calendarDataChanged() {
        if (this.controller.calendarData.needsRefresh()) {
            this.controller.calendarData.eventListUtils.recreateList();
            this.controller.calendarData.refresh();
        }
    }

}
