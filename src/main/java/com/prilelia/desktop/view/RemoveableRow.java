/*
 * Holds content next to a small close button whose handler calls remove and then the optional
 * RowRemovalListener. A removed row stays among its parent's children, only invisible and
 * unmanaged, so owners tell live rows apart through isDeleted. addContent is protected and called
 * from the constructor, so a subclass override runs before that subclass's own fields are set.
 */
package com.prilelia.desktop.view;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A row with content and a small close button on the left or right. Closing the row marks it as
 * deleted and hides it; a listener is told about the removed content.
 */
public class RemoveableRow<T extends Node> extends HBox {

    public enum Position {
        LEFT, RIGHT
    }

    private final T content;

    /**
     * Set only by remove and never cleared; the row object stays in its parent.
     */
    private boolean deleted;

    public RemoveableRow(T content) {
        this(content, Position.RIGHT);
    }

    public RemoveableRow(T content, Position position) {
        // Spacing 5 and no listener; the first constructor adds the RIGHT position.
        this(5, content, position, null);
    }

    public RemoveableRow(int spacing, T content, Position position, RowRemovalListener<T> rowRemovedListener) {
        super(spacing);
        this.content = content;
        // Keeps the button vertically centred against taller content.
        setAlignment(Pos.CENTER_LEFT);
        addContent(content, position, rowRemovedListener);
    }

    /**
     * Adds the content and the close button.
     */
    protected void addContent(T content, Position position, RowRemovalListener<T> rowRemovedListener) {
        CloseButtonViewSmall closeButton = new CloseButtonViewSmall();
        closeButton.setPadding(new Insets(8, 5, 9, 5));
        // The handler gets this row and the same content the field holds.
        closeButton.setOnMouseClicked(new RemoveableGroupRemoveHandler<>(this, rowRemovedListener, content));
        // The content takes all spare width, keeping the button at the row's edge.
        HBox.setHgrow(content, Priority.ALWAYS);
        if (position == Position.LEFT) {
            getChildren().addAll(closeButton, content);
        } else {
            getChildren().addAll(content, closeButton);
        }
    }

    /**
     * Marks the row as deleted and hides it.
     */
    public void remove() {
        deleted = true;
        // Unmanaged as well as invisible, so the parent layout gives the row no space.
        setVisible(false);
        setManaged(false);
    }

    public T getContent() {
        return content;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
