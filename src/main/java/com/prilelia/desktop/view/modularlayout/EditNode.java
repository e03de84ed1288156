/*
 * Stands in for a module's content while the layout is edited. It centers the module's name, the
 * color picker and a remove button, with a translucent rectangle above them that marks a drop
 * area. The owner sets removeListener, reads colorPicker and calls highlightArea during a drag.
 */
package com.prilelia.desktop.view.modularlayout;

import com.prilelia.desktop.view.modularlayout.ModularLayoutView.Position;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

/**
 * A module in edit mode: its name, a color picker for its background, a remove button, and a
 * highlight showing where a dragged module would be dropped.
 */
final class EditNode extends StackPane {

    final ColorPicker colorPicker = new ColorPicker();

    Runnable removeListener;

    private final Rectangle highlight = new Rectangle();

    EditNode(Node content, ViewContext context) {
        getStyleClass().add("modular-layout-edit-node");
        // content must be a ModuleContent, or this cast throws a ClassCastException.
        Label name = new Label(((ModuleContent) content).getNodeName(context));
        name.getStyleClass().add("modular-layout-edit-name");
        Button remove = new Button("X");
        // The button does nothing until the owner sets removeListener.
        remove.setOnAction(event -> {
            if (removeListener != null) {
                removeListener.run();
            }
        });
        HBox buttons = new HBox(5, colorPicker, remove);
        buttons.setAlignment(Pos.CENTER);
        VBox box = new VBox(5, name, buttons);
        box.setAlignment(Pos.CENTER);
        // While unmanaged, the rectangle is not resized or placed by the StackPane, so its own x,
        // y, width and height position it; mouse transparency lets clicks and drags reach the
        // controls beneath.
        highlight.setManaged(false);
        highlight.setFill(Color.color(0.2, 0.4, 1.0, 0.3));
        highlight.setVisible(false);
        highlight.setMouseTransparent(true);
        getChildren().addAll(box, highlight);
    }

    /**
     * Marks the part of the node a drop at the position would take; null removes the mark.
     */
    void highlightArea(Position position) {
        if (position == null) {
            highlight.setVisible(false);
            return;
        }
        // Uses the node's current size, e.g. a 200 by 100 node is marked from x 0 to 100 for LEFT
        // and from y 50 to 100 for BOTTOM.
        double w = getWidth();
        double h = getHeight();
        switch (position) {
            case LEFT:
                setHighlight(0, 0, w / 2, h);
                break;
            case RIGHT:
                setHighlight(w / 2, 0, w / 2, h);
                break;
            case TOP:
                setHighlight(0, 0, w, h / 2);
                break;
            case BOTTOM:
                setHighlight(0, h / 2, w, h / 2);
                break;
            // Any other position marks the whole node.
            default:
                setHighlight(0, 0, w, h);
                break;
        }
    }

    private void setHighlight(double x, double y, double w, double h) {
        highlight.setX(x);
        highlight.setY(y);
        highlight.setWidth(w);
        highlight.setHeight(h);
        highlight.setVisible(true);
    }
}
