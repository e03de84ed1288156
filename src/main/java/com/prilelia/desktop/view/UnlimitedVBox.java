/*
 * Returns 0 as minimum height, so a parent may size it below its content, which then overflows.
 */
package com.prilelia.desktop.view;

import javafx.scene.layout.VBox;

/**
 * VBox that asks for no minimum height, so it can be smaller than its content.
 */
public class UnlimitedVBox extends VBox {

    public UnlimitedVBox(double spacing) {
        super(spacing);
    }

    @Override
    protected double computeMinHeight(double width) {
        return 0;
    }
}
