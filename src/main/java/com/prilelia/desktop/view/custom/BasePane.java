/*
 * Shared FXML loading for the custom panes and controls: each base class calls load from its
 * constructor, with itself as both root and controller.
 */
package com.prilelia.desktop.view.custom;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;

/**
 * Pane that loads the FXML named by getXMLFilename into itself (fx:root of type AnchorPane), with
 * itself as the controller. The FXML fields are filled in before the subclass constructor runs.
 */
public abstract class BasePane extends AnchorPane {

    protected ResourceBundle resourceBundle;

    public BasePane(ResourceBundle bundle) {
        // Set before loading, so it is already in place while the FXML loads and calls back into
        // this object.
        resourceBundle = bundle;
        loadFXML(bundle);
    }

    public abstract String getXMLFilename();

    protected void loadFXML(ResourceBundle bundle) {
        load(this, getXMLFilename(), bundle);
    }

    /**
     * Loads the FXML file into the given root, which is also its controller. A null file name
     * loads nothing.
     */
    static void load(Object root, String fileName, ResourceBundle bundle) {
        if (fileName == null) {
            return;
        }
        // Resolved through the root's class: a leading slash names a classpath path, and anything
        // else is relative to that class's package.
        URL url = root.getClass().getResource(fileName);
        if (url == null) {
            throw new IllegalStateException("FXML not found: " + fileName);
        }
        FXMLLoader loader = new FXMLLoader(url, bundle);
        loader.setRoot(root);
        loader.setController(root);
        try {
            // Checked I/O failures become unchecked, so constructors need not declare them.
            loader.load();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load " + fileName, e);
        }
    }
}
