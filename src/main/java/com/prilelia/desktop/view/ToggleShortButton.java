/*
 * A toggle button that keeps a short caption and reports a fixed preferred width of 20 pixels,
 * equal to its minimum width, whatever its text.
 */
package com.prilelia.desktop.view;

import javafx.scene.control.ToggleButton;

public class ToggleShortButton extends ToggleButton {
    private String shortLabel;

    public ToggleShortButton(String caption, String shortCaption) {
        super(caption);
        this.shortLabel = shortCaption;

        setMinWidth(20);
    }

    @Override
    protected double computePrefWidth(double height) {
        return 20;
    }
}
