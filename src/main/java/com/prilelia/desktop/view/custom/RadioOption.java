/*
 * Pairs a choice's label with the builder that fills the sub items shown while that choice is
 * selected.
 */
package com.prilelia.desktop.view.custom;

/**
 * One choice of a radio group or combo box with the sub items shown while it is selected.
 */
public class RadioOption {

    public final String label;

    public final SubItemBuilder subItemBuilder;

    public RadioOption(String label, SubItemBuilder subItemBuilder) {
        this.label = label;
        this.subItemBuilder = subItemBuilder;
    }
}
