/*
 * An HBox with 5 pixels of spacing, centered vertically, holding the content and a "+" label
 * styled addbutton that runs onAdd when clicked. The content grows to take the free width. Any
 * position other than LEFT, null included, puts the label on the right.
 */
package com.prilelia.desktop.view;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A row with content and a "+" button on the left or right.
 */
public class AddableRow extends HBox {

    public enum Position {
        LEFT, RIGHT
    }

    public AddableRow(Node content, EventHandler<MouseEvent> onAdd, Position position) {
        super(5);
        setAlignment(Pos.CENTER_LEFT);
        Label add = new Label("+");
        add.getStyleClass().add("addbutton");
        add.setOnMouseClicked(onAdd);
        HBox.setHgrow(content, Priority.ALWAYS);
        if (position == Position.LEFT) {
            getChildren().addAll(add, content);
        } else {
            getChildren().addAll(content, add);
        }
    }
}
