/*
 * Timer task that moves the day view's current-time line to the y position of the time source's
 * current time. It cancels itself once the layout is no longer displayed.
 */
package com.prilelia.desktop.view.day;

import com.prilelia.desktop.foundation.TimerManager;
import com.prilelia.desktop.foundation.Utils;

import java.util.Calendar;
import java.util.TimerTask;

import javafx.application.Platform;

final class CurrentTimeIndicatorUpdater extends TimerTask {

    private DayViewLayout layout;
    private Calendar calendar;

    CurrentTimeIndicatorUpdater(DayViewLayout layout, Calendar calendar) {
        this.layout = layout;
        this.calendar = calendar;
    }

    @Override
    public final void run() {
        // Update the position of the current time bar.
        int y = layout.getYForTime(calendar, layout.timeSource.currentTime());
        // y is computed on the timer thread; only the node change is posted to the JavaFX
        // application thread.
        Platform.runLater(() -> layout.currentTimeLine.setLayoutY(y));
        System.out.println("Time on y: " + y);
        // Stop updating once the layout is no longer shown.
        if (!Utils.isDisplayed(layout)) {
            cancel();
            // Purging drops the cancelled task from the timers' queues.
            TimerManager.purgeAll();
        }
    }
}
