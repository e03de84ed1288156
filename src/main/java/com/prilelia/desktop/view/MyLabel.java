/*
 * Label whose text is cut off, instead of widening its parent, when less space is given than the
 * text needs.
 */
package com.prilelia.desktop.view;

import javafx.scene.control.Label;

/**
 * Label whose minimum width is zero, so it can be clipped to any width.
 */
public class MyLabel extends Label {

    public MyLabel(String text) {
        super(text);
        setMinWidth(0);
    }
}
