package com.prilelia.desktop.view;

import java.time.format.DateTimeFormatter;

import javafx.beans.property.SimpleObjectProperty;

/**
 * A Property to generate a different formatter.
 */
final class DateTimePatternProperty extends SimpleObjectProperty<String> {

    /**
     * The date/time picker.
     */
    private DateTimePicker picker;

    /**
     * Constructor.
     * @param picker the picker component
     */
    DateTimePatternProperty(final DateTimePicker picker) {
        super();
        this.picker = picker;
    }

    /**
     * Create a new formatter whenever the pattern is updated.
     * @param newValue new pattern
     */
    @Override
    public final void set(final String newValue) {
        final String p = newValue;
        super.set(p); // change even if date format is invalid
        // ofPattern throws IllegalArgumentException for an invalid pattern, so the stored pattern
        // can differ from the picker's formatter, which keeps its previous value.
        picker.formatter = DateTimeFormatter.ofPattern(p);
    }
}
