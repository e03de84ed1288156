/*
 * Adapter that lets the day view register with a change notifier; every change reloads all of the
 * view's data.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.ChangeCallback;

/**
 * Reloads the day view when the event cache reports a change.
 */
final class DayViewChangeCallback implements ChangeCallback {

    private final DayView view;

    DayViewChangeCallback(DayView view) {
        this.view = view;
    }

    @Override
    public void changed() {
        view.reloadData();
    }
}
