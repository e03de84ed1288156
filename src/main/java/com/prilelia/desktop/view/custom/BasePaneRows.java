/*
 * Adds a row builder to an FXML-loaded pane.
 */
package com.prilelia.desktop.view.custom;

import java.util.ResourceBundle;

import javafx.scene.layout.VBox;

/**
 * Pane whose FXML holds a VBox vBoxEntries; paneRows adds rows to it.
 */
public abstract class BasePaneRows extends BasePane {

    public VBox vBoxEntries;

    public FormBuilder paneRows;

    public BasePaneRows(ResourceBundle bundle) {
        super(bundle);
        // vBoxEntries is injected by the FXML load in the super constructor, so the FXML must
        // define it.
        paneRows = new FormBuilder(vBoxEntries);
    }
}
