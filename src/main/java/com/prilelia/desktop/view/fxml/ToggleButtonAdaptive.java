/*
 * Toggle button that shows either its full or its short label, following the mode HBoxAdaptive
 * hands to setNarrow. Setting either label re-applies the mode last set.
 */
package com.prilelia.desktop.view.fxml;

import javafx.scene.control.ToggleButton;

/**
 * Toggle button with a full and a short label; HBoxAdaptive picks one.
 */
public class ToggleButtonAdaptive extends ToggleButton implements Adaptive {

    private String label;

    private String shortLabel;

    private boolean narrow;

    public ToggleButtonAdaptive() {
        this("", "");
    }

    public ToggleButtonAdaptive(String label, String shortLabel) {
        super(label);
        this.label = label;
        this.shortLabel = shortLabel;
    }

    public void setLabel(String label) {
        this.label = label;
        setNarrow(narrow);
    }

    public void setShortLabel(String shortLabel) {
        this.shortLabel = shortLabel;
        setNarrow(narrow);
    }

    @Override
    public void setNarrow(boolean narrow) {
        this.narrow = narrow;
        // The full label is used whenever narrow is false or the short label is null or empty. For
        // example, narrow with shortLabel "On" shows "On".
        setText(narrow && shortLabel != null && !shortLabel.isEmpty() ? shortLabel : label);
    }
}
