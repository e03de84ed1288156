/*
 * Refreshes the controller's views, then schedules a new task at addDays(1, getToday()) and stores
 * it in controller.reminderTimerTask, so the refresh repeats once per calendar day.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.TimerManager;

import java.util.TimerTask;

final class RefreshTimerTask extends TimerTask {
    private Controller controller;

    RefreshTimerTask(Controller controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        this.controller.refreshViews();

        // Schedule the next run.
        this.controller.reminderTimerTask = new RefreshTimerTask(controller);
        TimerManager.scheduleAt(this.controller.reminderTimerTask, this.controller.calendarData.addDays(1, this.controller.calendarData.getToday()));

    }

}
