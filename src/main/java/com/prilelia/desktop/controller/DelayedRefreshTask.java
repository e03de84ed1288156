/*
 * Timer task that, when it fires, exits the application. The exit is queued onto the JavaFX
 * application thread because timer threads are not that thread.
 */
package com.prilelia.desktop.controller;

import java.util.TimerTask;

import javafx.application.Platform;

final class DelayedRefreshTask extends TimerTask {
    private LicenseExpiryTimerTask controller;

    DelayedRefreshTask(LicenseExpiryTimerTask licenseExpiryTimerTask) {
        this.controller = licenseExpiryTimerTask;
    }

    @Override
    public final void run() {
        Platform.runLater(() -> MailUtils.exitApplication());

    }
}
