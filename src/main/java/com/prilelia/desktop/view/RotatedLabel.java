/*
 * Label subclass that stores the VerticalLabel it is created for and redeclares the six min, pref
 * and max size methods as public and final, each returning the Label's own result unchanged.
 */
package com.prilelia.desktop.view;

import javafx.scene.control.Label;

final class RotatedLabel extends Label {

    private VerticalLabel owner;

    RotatedLabel(VerticalLabel owner) {
        super();
        this.owner = owner;
    }

    /**
     * Each override only delegates to super; declaring it public lets code outside the Label
     * hierarchy ask for these sizes, and final stops subclasses from changing them.
     */
    @Override
    public final double computePrefWidth(double height) {
        return super.computePrefWidth(height);
    }

    @Override
    public final double computePrefHeight(double width) {
        return super.computePrefHeight(width);
    }

    @Override
    public final double computeMaxWidth(double height) {
        return super.computeMaxWidth(height);
    }

    @Override
    public final double computeMaxHeight(double width) {
        return super.computeMaxHeight(width);
    }

    @Override
    public final double computeMinWidth(double height) {
        return super.computeMinWidth(height);
    }

    @Override
    public final double computeMinHeight(double width) {
        return super.computeMinHeight(width);
    }

}
