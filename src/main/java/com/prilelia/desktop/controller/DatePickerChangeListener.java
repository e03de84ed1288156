/*
 * Forwards each non-null LocalDate from an observed date value to the datePickedListener held by
 * the given DatePickerController, so a change in a picker control reaches whoever the controller
 * reports picks to.
 */
package com.prilelia.desktop.controller;

import java.time.LocalDate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class DatePickerChangeListener implements ChangeListener<LocalDate> {
    private DatePickerController controller;

    DatePickerChangeListener(DatePickerController controller) {
        this.controller = controller;
    }

    @Override
    public final void changed(ObservableValue<? extends LocalDate> observable, LocalDate oldValue, LocalDate newValue) {
        // Send that change back.
        LocalDate date = (LocalDate) newValue;
        // A null new value, as when the selection is cleared, is dropped, so this listener never
        // passes null on.
        if (date != null) {
            controller.datePickedListener.datePicked(date);
        }
    }

}
