/*
 * Base for FXML-built StackPane controls. The FXML is loaded in the constructor, so getXMLFilename
 * runs before subclass fields are initialized and must not depend on them.
 */
package com.prilelia.desktop.view.custom;

import java.util.ResourceBundle;

import javafx.scene.layout.StackPane;

/**
 * Control that loads the FXML named by getXMLFilename into itself (fx:root of type StackPane), with
 * itself as the controller.
 */
public abstract class BaseControl extends StackPane {

    public BaseControl() {
        this(null);
    }

    public BaseControl(ResourceBundle bundle) {
        BasePane.load(this, getXMLFilename(), bundle);
    }

    public abstract String getXMLFilename();
}
