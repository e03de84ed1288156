/*
 * A StackPane whose centered, wrapping label shows the hint text; setText and getText go to that
 * label. The constructor gives the pane the droptarget style class and the drag-over highlight of
 * makeDropTarget. makeDropTargetOverlay hands the region and handler on to DropTargetOverlay
 * together with the context's resource bundle.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.view.modularlayout.ViewContext;

import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.DragEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * An area with a hint text onto which files can be dropped or which can be clicked.
 */
public class DropTargetView extends StackPane {

    private final Label label = new Label();

    public DropTargetView(String text) {
        getStyleClass().add("droptarget");
        label.getStyleClass().add("dropfileslabel");
        label.setWrapText(true);
        StackPane.setAlignment(label, Pos.CENTER);
        getChildren().add(label);
        setText(text);
        makeDropTarget(this);
    }

    public void setText(String text) {
        label.setText(text);
    }

    public String getText() {
        return label.getText();
    }

    /**
     * Marks the node with the style class "drag-over" while something is dragged over it.
     */
    public static void makeDropTarget(Node node) {
        node.addEventHandler(DragEvent.DRAG_ENTERED, event -> {
            // The check keeps the class from being added twice, so the single remove on exit
            // clears the highlight.
            if (!node.getStyleClass().contains("drag-over")) {
                node.getStyleClass().add("drag-over");
            }
        });
        node.addEventHandler(DragEvent.DRAG_EXITED, event -> node.getStyleClass().remove("drag-over"));
    }

    /**
     * Shows a drop hint over the region while files are dragged over it and hands drops to the
     * handler.
     */
    public static DropTargetOverlay makeDropTargetOverlay(Region region, EventHandler<DragEvent> dropHandler, ViewContext context) {
        return new DropTargetOverlay(region, dropHandler, context.bundle);
    }
}
