/*
 * A toggle button that carries an item of type T, fixed at construction and read back through
 * getItem.
 */
package com.prilelia.desktop.view;

import javafx.scene.control.ToggleButton;

public class ToggleButtonWithItem<T> extends ToggleButton {

    private final T item;

    public ToggleButtonWithItem(String text, T item) {
        super(text);
        this.item = item;
    }

    public T getItem() {
        return item;
    }
}
