/*
 * Wraps a rotated label and swaps its sizes: the region's preferred width is the label's preferred
 * height, and the reverse. In layout the label is sized with the region's height and width swapped
 * and then centred, so after the turn it covers the region exactly.
 */
package com.prilelia.desktop.view;

import javafx.geometry.VerticalDirection;
import javafx.scene.layout.Region;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;

/**
 * A label turned by a quarter turn, reading downwards (DOWN) or upwards (UP).
 */
public class VerticalLabel extends Region {

    private final RotatedLabel label = new RotatedLabel(this);

    public VerticalLabel(VerticalDirection direction) {
        // DOWN gives 90 degrees, any other direction -90.
        label.setRotate(direction == VerticalDirection.DOWN ? 90 : -90);
        label.setWrapText(true);
        getChildren().add(label);
    }

    public String getText() {
        return label.getText();
    }

    public void setText(String text) {
        label.setText(text);
    }

    public Font getFont() {
        return label.getFont();
    }

    public void setFont(Font font) {
        label.setFont(font);
    }

    public TextAlignment getTextAlignment() {
        return label.getTextAlignment();
    }

    public void setTextAlignment(TextAlignment textAlignment) {
        label.setTextAlignment(textAlignment);
    }

    @Override
    protected double computePrefWidth(double height) {
        return label.prefHeight(-1);
    }

    @Override
    protected double computePrefHeight(double width) {
        return label.prefWidth(-1);
    }

    /**
     * The label gets the turned size and is centred, so the turn about its centre fills this region.
     */
    @Override
    protected void layoutChildren() {
        double labelWidth = getHeight();
        double labelHeight = getWidth();
        label.resize(labelWidth, labelHeight);
        // Example: a region 20 wide and 100 tall sizes the label 100 by 20 and places it at (-40,
        // 40); both centres are then at (10, 50).
        label.relocate((getWidth() - labelWidth) / 2, (getHeight() - labelHeight) / 2);
    }
}
