/*
 * Keeps a minute count and an all-day flag as properties. A change to either one rewrites the
 * text, and typed text is parsed back into minutes and then shown again in normal form.
 */
package com.prilelia.desktop.view.custom;

import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.control.TextField;

/**
 * Text field for a duration in minutes, shown as hours:minutes, or as whole days while allday is
 * set. Typed text is applied on enter or when the field loses focus.
 */
public class DurationTextField extends TextField {

    /**
     * May stay null, in which case the day suffix is left off.
     */
    public ResourceBundle resourceBundle;

    private final IntegerProperty durationInMinutes = new SimpleIntegerProperty(0);

    private final BooleanProperty allday = new SimpleBooleanProperty(false);

    public DurationTextField() {
        durationInMinutes.addListener((observable, oldValue, newValue) -> showDuration());
        allday.addListener((observable, oldValue, newValue) -> showDuration());
        setOnAction(event -> applyText());
        focusedProperty().addListener((observable, oldValue, focused) -> {
            if (!focused) {
                applyText();
            }
        });
        showDuration();
    }

    public IntegerProperty durationInMinutesProperty() {
        return durationInMinutes;
    }

    public BooleanProperty alldayProperty() {
        return allday;
    }

    public int getDurationInMinutes() {
        return durationInMinutes.get();
    }

    public void setDurationInMinutes(int minutes) {
        durationInMinutes.set(minutes);
    }

    private void showDuration() {
        int minutes = durationInMinutes.get();
        if (allday.get()) {
            String days = resourceBundle != null && resourceBundle.containsKey("days") ? " " + resourceBundle.getString("days") : "";
            // Whole days by integer division: 2880 minutes show "2", and 1500 minutes show "1".
            setText(minutes / (60 * 24) + days);
        } else {
            // Example: 125 minutes show "2:05".
            setText(String.format("%d:%02d", minutes / 60, minutes % 60));
        }
    }

    /**
     * "h:mm" gives hours and minutes; a plain number counts days while allday is set and minutes
     * otherwise. Text that cannot be read shows the current duration again.
     */
    private void applyText() {
        String text = getText() == null ? "" : getText().trim();
        try {
            int minutes;
            if (text.contains(":")) {
                String[] parts = text.split(":", 2);
                // "1:30" gives 90; an empty part, as in "1:", fails to parse and is dropped.
                minutes = Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
            } else {
                // Everything from the first non-digit on is cut. "3 days" reads as 3, which is
                // 4320 minutes while allday is set; a leading sign leaves nothing to parse.
                int value = Integer.parseInt(text.replaceAll("[^0-9].*$", ""));
                minutes = allday.get() ? value * 60 * 24 : value;
            }
            // Negative results, such as -30 from "-1:30", are stored as 0.
            durationInMinutes.set(Math.max(0, minutes));
        } catch (NumberFormatException e) {
            // Unreadable input is dropped.
        }
        // Rewrites the text even after a failed parse, so the field always shows the stored
        // duration.
        showDuration();
    }
}
