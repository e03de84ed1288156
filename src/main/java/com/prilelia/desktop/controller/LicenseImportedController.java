/*
 * FXML controller whose injected label shows the licence holder's name; getName and setName read
 * and write that label, and onClose hides the window the label is in.
 */
package com.prilelia.desktop.controller;

import javafx.event.ActionEvent;
import javafx.scene.control.Label;

/**
 * Controller of licenseimported.fxml: tells whom the imported licence belongs to.
 */
public class LicenseImportedController {

    public Label labelLicenseName;

    public String getName() {
        return labelLicenseName.getText();
    }

    public void setName(String name) {
        labelLicenseName.setText(name);
    }

    public void onClose(ActionEvent event) {
        labelLicenseName.getScene().getWindow().hide();
    }
}
