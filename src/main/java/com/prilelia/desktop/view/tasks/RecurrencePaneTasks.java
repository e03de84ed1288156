/*
 * Extends the shared recurrence editor with one check box that chooses whether a task repeats from
 * its completion; createParseRecurrence() adds that choice to the recurrence the base pane builds.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.edit.RecurrenceEditHost;
import com.prilelia.desktop.view.edit.RecurrencePane;

import java.util.ResourceBundle;

import javafx.scene.control.CheckBox;

/**
 * The recurrence editor of a task: a task repeats from its due date, or from the day it is
 * completed.
 */
public class RecurrencePaneTasks extends RecurrencePane {

    private final CheckBox checkBoxFromCompletion;

    public RecurrencePaneTasks(String title, ResourceBundle bundle, CalendarData calendarData, boolean recurring,
                               boolean fromDueDate, RecurrenceEditHost host) {
        super(title, bundle, calendarData, recurring, host);
        checkBoxFromCompletion = new CheckBox(bundle.getString("recurfromcompletion"));
        // Starts checked only for a recurring task whose recurrence does not count from the due
        // date.
        checkBoxFromCompletion.setSelected(recurring && !fromDueDate);
        // Visibility and layout space follow the recurring box, so the option takes no room for a
        // task that does not repeat; its checked state is kept while it is hidden.
        checkBoxFromCompletion.visibleProperty().bind(checkBoxRecurring.selectedProperty());
        checkBoxFromCompletion.managedProperty().bind(checkBoxRecurring.selectedProperty());
        getChildren().add(checkBoxFromCompletion);
    }

    @Override
    public ParsedRecurrence createParseRecurrence() {
        ParsedRecurrence recurrence = super.createParseRecurrence();
        recurrence._byCompletionDate = checkBoxFromCompletion.isSelected();
        return recurrence;
    }
}
