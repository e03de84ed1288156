/*
 * Adds the content first and, only for a non-writable item, a label from the readonly bundle key,
 * styled readonly-hint, below it. The key must exist in the bundle or getString throws.
 */
package com.prilelia.desktop.view;

import java.util.ResourceBundle;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * Shows a node; items that cannot be changed get a hint below.
 */
public class WritableHintWrapper extends VBox {

    public WritableHintWrapper(Node content, boolean writable, ResourceBundle bundle) {
        getChildren().add(content);
        if (!writable) {
            Label hint = new Label(bundle.getString("readonly"));
            hint.getStyleClass().add("readonly-hint");
            getChildren().add(hint);
        }
    }
}
