/*
 * Lays its managed children end to end from 0, in child order, each getSizeOf long and as broad as
 * the pane. Rotating an item therefore just changes the children list, and the next layout places
 * it. Its preferred and minimum lengths are the sum of item sizes, so a scroll pane holding it
 * scrolls instead of squeezing the items. Subclasses change item lengths through getSizeOf and
 * react to rotations through itemHasBeenMovedToPosition.
 */
package com.prilelia.desktop.view;

import java.util.List;

import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Row (HORIZONTAL) or column (VERTICAL) of equally sized items for endless paging: shiftRight moves
 * the first item to the end and shiftLeft the last item to the front; the moved item is then told
 * its new position so that it can show the right dates.
 */
public class ReorderLayout extends Pane {

    protected final Orientation orientation;

    protected final int additionalItemsPerSide;

    /**
     * Length along the orientation that every item gets here; subclasses may lengthen items
     * through getSizeOf.
     */
    private double itemSize;

    public ReorderLayout(int itemSize, Orientation orientation, int additionalItemsPerSide) {
        this.itemSize = itemSize;
        this.orientation = orientation;
        this.additionalItemsPerSide = additionalItemsPerSide;
    }

    public double getItemSize() {
        return itemSize;
    }

    public void setItemSize(double itemSize) {
        // Relayout only on a real change, so repeated equal sizes from viewport events cost
        // nothing.
        if (itemSize != this.itemSize) {
            this.itemSize = itemSize;
            requestLayout();
        }
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * Moves the first item to the end. The node argument is not used by this layout.
     */
    public void shiftRight(Node node) {
        // With one item or none a rotation changes nothing, and the hook is not called.
        if (getChildren().size() > 1) {
            Node first = getChildren().remove(0);
            getChildren().add(first);
            // The moved item now has the last index, one less than the child count.
            itemHasBeenMovedToPosition(first, getChildren().size() - 1);
        }
    }

    /**
     * Moves the last item to the front. The node argument is not used by this layout.
     */
    public void shiftLeft(Node node) {
        if (getChildren().size() > 1) {
            Node last = getChildren().remove(getChildren().size() - 1);
            // Inserted at index 0, so every other item moves one place toward the end.
            getChildren().add(0, last);
            itemHasBeenMovedToPosition(last, 0);
        }
    }

    /**
     * Called after an item was moved to the given position.
     */
    public void itemHasBeenMovedToPosition(Node item, int position) {
    }

    /**
     * The length of the item along the orientation.
     */
    protected double getSizeOf(Node item, double breadth) {
        return itemSize;
    }

    @Override
    protected void layoutChildren() {
        boolean horizontal = orientation == Orientation.HORIZONTAL;
        // Breadth is the full cross size, so each child fills the other axis.
        double breadth = horizontal ? getHeight() : getWidth();
        double position = 0;
        // Only managed children take space; unmanaged ones keep whatever position they have.
        for (Node child : getManagedChildren()) {
            double size = getSizeOf(child, breadth);
            if (horizontal) {
                // Items sized 200, 200 and 200 start at 0, 200 and 400.
                layoutInArea(child, position, 0, size, breadth, 0, HPos.LEFT, VPos.TOP);
            } else {
                layoutInArea(child, 0, position, breadth, size, 0, HPos.LEFT, VPos.TOP);
            }
            position += size;
        }
    }

    private double length(double breadth) {
        double length = 0;
        for (Node child : getManagedChildren()) {
            length += getSizeOf(child, breadth);
        }
        return length;
    }

    @Override
    protected double computePrefWidth(double height) {
        // Along the orientation the sum of item lengths, across it the largest child minimum.
        return orientation == Orientation.HORIZONTAL ? length(height) : maxBreadth(true);
    }

    @Override
    protected double computePrefHeight(double width) {
        return orientation == Orientation.VERTICAL ? length(width) : maxBreadth(false);
    }

    @Override
    protected double computeMinWidth(double height) {
        // Min equals pref, so a parent cannot shrink the row below its items' total length.
        return computePrefWidth(height);
    }

    @Override
    protected double computeMinHeight(double width) {
        return computePrefHeight(width);
    }

    private double maxBreadth(boolean width) {
        double max = 0;
        List<Node> children = getManagedChildren();
        for (Node child : children) {
            // -1 asks for each child's minimum without a fixed size on the other axis.
            max = Math.max(max, width ? child.minWidth(-1) : child.minHeight(-1));
        }
        return max;
    }
}
