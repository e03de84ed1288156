/*
 * Shows a blocking error alert saying the version has expired, with Close and download-update
 * buttons. Its texts come from the resource bundle of the controller reached through the
 * LicenseExpiryTimerTask. Choosing download starts an update check through PeriodicSync and then
 * shows a blocking wait notice. On both paths the application then exits. Because it builds and
 * shows Alerts, it must run on the JavaFX application thread.
 */
package com.prilelia.desktop.controller;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

final class VersionExpiredAlert implements Runnable {
    private LicenseExpiryTimerTask controller;

    VersionExpiredAlert(LicenseExpiryTimerTask controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        Alert alert;
        (alert = new Alert(Alert.AlertType.ERROR)).initOwner(Controller.primaryStage);
        alert.setTitle(controller.controller.resourceBundle.getString("error"));
        alert.setHeaderText(controller.controller.resourceBundle.getString("versionexpired"));
        alert.setContentText(controller.controller.resourceBundle.getString("pleasedownloadupdate"));
        ButtonType buttonType1 = new ButtonType(controller.controller.resourceBundle.getString("downloadupdate"));

        alert.getButtonTypes().setAll(ButtonType.CLOSE, buttonType1);
        Optional<ButtonType> result;
        // showAndWait blocks until the alert closes. The result is empty when the dialog is
        // dismissed without a button, and the identity check matches only the custom download
        // button.
        if ((result = alert.showAndWait()).isPresent() && result.get() == buttonType1) {
            // The update check is parented to the window of the calendar view's scene.
            PeriodicSync.getInstance(controller.controller.getProgramSettings(), controller.controller.calendarviewpane.getScene().getWindow())
                    .checkForUpdates(true, controller.controller.calendarviewpane.getScene().getWindow());
            alert = new Alert(Alert.AlertType.INFORMATION);
            alert.initOwner(Controller.primaryStage);
            alert.setTitle("");
            alert.setHeaderText(controller.controller.resourceBundle.getString("pleasewaitdownload"));
            // This second blocking wait delays the exit until the user closes the download notice.
            alert.showAndWait();
        }

        // Reached after either choice, so the application always exits once this alert is handled.
        MailUtils.exitApplication();

    }
}
