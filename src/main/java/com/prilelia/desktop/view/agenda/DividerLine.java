/*
 * Draws a one pixel horizontal line in the given paint across the container's width.
 */
package com.prilelia.desktop.view.agenda;

import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Region;
import javafx.scene.paint.Paint;

/**
 * A one pixel high line across the width.
 */
public class DividerLine extends Region {

    public DividerLine(Paint color) {
        getStyleClass().add("divider-line");
        setMinHeight(1);
        setPrefHeight(1);
        setMaxHeight(1);
        // An unbounded maximum width lets the parent stretch it all the way across.
        setMaxWidth(Double.MAX_VALUE);
        setBackground(new Background(new BackgroundFill(color, null, null)));
    }
}
