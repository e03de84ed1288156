package com.prilelia.desktop.view;

import com.prilelia.desktop.persistency.CalendarDataListener;

import javafx.application.Platform;

final class SingleMonthDataListener implements CalendarDataListener {

    private SingleMonthView view;

    SingleMonthDataListener(SingleMonthView view) {
        this.view = view;
    }

    /**
     * The reload is posted to the FX application thread.
     */
    @Override
    public final void calendarDataChanged() {
        // Kalendarzustand hat sich geändert
        Platform.runLater(() -> view.reloadData());
    }

    /**
     * Filter changes are also posted to the FX application thread.
     */
    @Override
        public final void calendarDataFilterChanged() {
            // Kalenderfilter hat sich geändert
            Platform.runLater(() -> view.reloadData());
        }
}
