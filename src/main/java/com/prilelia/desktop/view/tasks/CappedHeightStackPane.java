/*
 * Stacks its nodes like a StackPane but reports min, preferred and max heights no greater than a
 * cap set at construction.
 */
package com.prilelia.desktop.view.tasks;

import javafx.scene.Node;
import javafx.scene.layout.StackPane;

final class CappedHeightStackPane extends StackPane {
    private TaskListEntry entry;
    private double maxHeight;

    CappedHeightStackPane(TaskListEntry taskListEntry, Node[] nodeArray, double d) {
        super(nodeArray);
        this.entry = taskListEntry;
        this.maxHeight = d;
    }

    @Override
    protected final double computePrefHeight(double d) {
        return Math.min(super.computePrefHeight(d), this.maxHeight);
    }

    @Override
    protected final double computeMinHeight(double d) {
        return Math.min(super.computeMinHeight(d), this.maxHeight);
    }

    /**
     * Max is always the cap, so parents may grow it up to, never past, it.
     */
    protected final double computeMaxHeight(double d) {
        return this.maxHeight;
    }
}
