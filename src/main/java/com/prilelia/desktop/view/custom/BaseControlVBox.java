/*
 * Loads its FXML during construction, so getXMLFilename is called before subclass fields exist and
 * has to work without them.
 */
package com.prilelia.desktop.view.custom;

import java.util.ResourceBundle;

import javafx.scene.layout.VBox;

/**
 * VBox that loads the FXML named by getXMLFilename into itself (fx:root of type VBox), with itself
 * as the controller.
 */
public abstract class BaseControlVBox extends VBox {

    public BaseControlVBox(ResourceBundle bundle) {
        BasePane.load(this, getXMLFilename(), bundle);
    }

    public abstract String getXMLFilename();
}
