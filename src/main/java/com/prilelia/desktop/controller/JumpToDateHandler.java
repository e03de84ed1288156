/*
 * Opens a date picker, owned by the window holding the jump button, and hands it the shared date
 * property.
 */
package com.prilelia.desktop.controller;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

import com.prilelia.desktop.foundation.ValueProperty;
import com.prilelia.desktop.persistency.CalendarData;

final class JumpToDateHandler implements EventHandler<ActionEvent> {
    private final CalendarData calendarData;
    private final ResourceBundle bundle;
    private final ValueProperty<Date> dateProvider;
    private final Button jumpButton;
    /**
     * Null until the first click; after that, the same dialog is shown again on each click.
     */
    private DatePickerDialog dialog;

    JumpToDateHandler(CalendarData calendarData, ResourceBundle bundle, final ValueProperty<Date> dateProvider, Button jumpButton) {
        this.calendarData = calendarData;
        this.bundle = bundle;
        this.dateProvider = dateProvider;
        this.jumpButton = jumpButton;
    }

    @Override
    public void handle(ActionEvent event) {
        if (dialog == null) {
            dialog = new DatePickerDialog(calendarData, bundle, dateProvider);
        }
        // The owner window is looked up at click time, when the button is already in a scene.
        dialog.show(jumpButton.getScene().getWindow());
    }
}
