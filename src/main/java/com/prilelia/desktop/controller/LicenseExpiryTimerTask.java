/*
 * Timer task that, on each run after a fixed cutoff time, queues a VersionExpiredAlert on the
 * JavaFX application thread and schedules a DelayedRefreshTask 600000 ms, ten minutes, later.
 */
package com.prilelia.desktop.controller;

import java.util.Date;
import java.util.TimerTask;

import javafx.application.Platform;

import com.prilelia.desktop.foundation.TimerManager;

final class LicenseExpiryTimerTask extends TimerTask {

    final Controller controller;

    LicenseExpiryTimerTask(Controller controller) {
        super();
        this.controller = controller;
    }

    @Override
    public final void run() {
        Date now = new Date();
        // January 1, 2027, 12:00 UTC
        if (now.getTime() > 1798804800000l) {
            Platform.runLater(new VersionExpiredAlert(this));
            TimerManager.scheduleDelayed(new DelayedRefreshTask(this), 600000l);
        }
    }

}
