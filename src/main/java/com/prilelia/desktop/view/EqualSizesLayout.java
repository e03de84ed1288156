/*
 * A Pane that splits its area into equal cells, one per managed child, and stretches each child to
 * fill its cell. layoutChildren places the children in the area left after the insets. The min and
 * pref size computations share computeSize, which makes every cell as large as the largest child.
 */
package com.prilelia.desktop.view;

import java.util.List;

import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Lays out its managed children in a row (HORIZONTAL) or column (VERTICAL), each child getting the
 * same share of the length and the full breadth.
 */
public class EqualSizesLayout extends Pane {

    private final Orientation orientation;

    public EqualSizesLayout(Orientation orientation) {
        this.orientation = orientation;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    @Override
    protected void layoutChildren() {
        List<Node> children = getManagedChildren();
        if (children.isEmpty()) {
            return;
        }
        double left = snappedLeftInset();
        double top = snappedTopInset();
        double width = getWidth() - left - snappedRightInset();
        double height = getHeight() - top - snappedBottomInset();
        int n = children.size();
        for (int i = 0; i < n; i++) {
            Node child = children.get(i);
            if (orientation == Orientation.HORIZONTAL) {
                // Cell borders are rounded, so the cells tile the width without gaps.
                double x0 = Math.round(left + width * i / n);
                // For example, 100 pixels over 3 children give edges 0, 33, 67 and 100 and widths
                // 33, 34 and 33, so each cell ends where the next one starts.
                double x1 = Math.round(left + width * (i + 1) / n);
                layoutInArea(child, x0, top, x1 - x0, height, 0, HPos.LEFT, VPos.TOP);
            } else {
                // The vertical split rounds the same way and fills the height.
                double y0 = Math.round(top + height * i / n);
                double y1 = Math.round(top + height * (i + 1) / n);
                layoutInArea(child, left, y0, width, y1 - y0, 0, HPos.LEFT, VPos.TOP);
            }
        }
    }

    @Override
    protected double computePrefWidth(double height) {
        return computeSize(true, false);
    }

    @Override
    protected double computePrefHeight(double width) {
        return computeSize(false, false);
    }

    @Override
    protected double computeMinWidth(double height) {
        return computeSize(true, true);
    }

    @Override
    protected double computeMinHeight(double width) {
        return computeSize(false, true);
    }

    /**
     * Along the orientation: the largest child size times the child count; across it: the largest
     * child size.
     */
    private double computeSize(boolean widthWanted, boolean min) {
        double max = 0;
        List<Node> children = getManagedChildren();
        for (Node child : children) {
            // Passing -1 asks each child for its size without a constraint.
            double size = widthWanted
                    ? (min ? child.minWidth(-1) : child.prefWidth(-1))
                    : (min ? child.minHeight(-1) : child.prefHeight(-1));
            max = Math.max(max, size);
        }
        // along is true when the wanted dimension runs in the layout direction: width for
        // HORIZONTAL, height for VERTICAL.
        boolean along = (orientation == Orientation.HORIZONTAL) == widthWanted;
        double insets = widthWanted ? snappedLeftInset() + snappedRightInset() : snappedTopInset() + snappedBottomInset();
        // A HORIZONTAL layout whose children prefer widths 40, 60 and 50 prefers 3 × 60 = 180 plus
        // insets, so every cell can hold the widest child. With no children, only the insets
        // remain.
        return (along ? max * children.size() : max) + insets;
    }
}
