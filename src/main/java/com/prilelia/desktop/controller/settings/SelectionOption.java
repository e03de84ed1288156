/*
 * Pairs a display label with an int value; toString returns the label, so any control that
 * displays items through toString shows it.
 */
package com.prilelia.desktop.controller.settings;

final class SelectionOption {
    int value;

    private String label;

    @Override
    public final String toString() {
        return label;
    }

    public SelectionOption(String label, int value) {
        this.label = label;
        this.value = value;
    }
}
