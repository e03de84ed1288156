/*
 * Fixes one FXML for all rows-in-scroll-pane views; that FXML must define vBoxEntries and
 * vboxScrollpane.
 */
package com.prilelia.desktop.view.custom;

import java.util.ResourceBundle;

import javafx.scene.control.ScrollPane;

/**
 * Rows pane inside a scroll pane (vboxScrollpane).
 */
public abstract class BasePaneRowsVBox extends BasePaneRows {

    /**
     * Injected by the FXML load; subclasses use it to scroll.
     */
    public ScrollPane vboxScrollpane;

    public BasePaneRowsVBox(ResourceBundle bundle) {
        super(bundle);
    }

    @Override
    public String getXMLFilename() {
        return "/com/prilelia/desktop/controller/vboxwithscrollpane.fxml";
    }
}
