/*
 * Shows a window for picking one date, loaded from datepicker.fxml with the given resource bundle.
 * When the user picks a date, the window hides, the date is written as a java.util.Date into the
 * ObjectProperty passed to the constructor, and the listeners in refreshNotifier are notified. The
 * Stage is kept between calls, so a second show while the window is still open only brings it to
 * the front instead of building a new one.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.foundation.ChangeListenerManager;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.SceneStyler;
import com.prilelia.desktop.persistency.CalendarData;

import java.io.IOException;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Dialog for picking a date.
 */
public final class DatePickerDialog {
    private CalendarData dataStore;
    private ResourceBundle bundle;
    private ObjectProperty<Date> dateProperty;
    /**
     * Listeners registered here run after each pick, once dateProperty already holds the new
     * value.
     */
    public ChangeListenerManager refreshNotifier = new ChangeListenerManager();

    private Stage stage;

    public DatePickerDialog(CalendarData calendarData, ResourceBundle bundle, ObjectProperty<Date> datePickerProperty) {
        this.dataStore = calendarData;
        this.bundle = bundle;
        this.dateProperty = datePickerProperty;
    }

    /**
     * Show the dialog.
     */
    public final void show(Window window) {
        // Reuses the open window so that repeated calls never stack several pickers.
        if (stage != null && stage.isShowing()) {
            stage.toFront();
            return;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("datepicker.fxml"), bundle);
            final Region rootNode = (Region) loader.load();
            DatePickerController datePickerController = (DatePickerController) loader.getController();
            datePickerController.setCalendarData(dataStore);
            stage = new Stage();
            stage.setTitle(bundle.getString("datepicker"));
            Scene s = new Scene(rootNode, rootNode.getPrefWidth(), rootNode.getPrefHeight());
            DialogUtils.styleScene(s);
            stage.setScene(s);
            datePickerController.setDatePickedListener(localDate -> {
                stage.hide();
                // The picked day becomes its midnight in the calendar data's time zone, not the
                // system zone; in a zone at UTC+2, for example, the stored instant is 22:00 UTC on
                // the day before.
                dateProperty.setValue(Date.from(localDate.atStartOfDay(dataStore.getTimeZone().toZoneId()).toInstant()));
                refreshNotifier.notifyListeners();
            });
            // The stage is attached to the calling window before it is shown.
            DialogUtils.attachToWindow(window, stage);
            stage.show();
            // With the modern theme the window is resized to its scene on a later FX pulse, after
            // the first layout has run.
            if (SceneStyler.isModernTheme()) {
                Platform.runLater(stage::sizeToScene);
            }
        } catch (IOException e) {
            // If the FXML fails to load, the trace is printed and no window appears; stage keeps
            // whatever it held before.
            e.printStackTrace();
        }
    }

}
