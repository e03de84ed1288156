/*
 * Adds a checkbox for showing overdue tasks on their original due date to a settings form. It is
 * labelled from the task view's resource bundle, bound to the tasksoverdueoriginal key with true
 * passed as its initial value, and placed at index 0.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.FormBuilder;
import com.prilelia.desktop.view.custom.SubItemBuilder;

import javafx.scene.control.CheckBox;

final class OverdueTasksSubItemPreparer implements SubItemBuilder {
    private final SettingsListViewTaskView view;

    @Override
    public final void prepareSubItem(FormBuilder formBuilder) {
        CheckBox checkBox = Utils.createCheckBox(view.resourceBundle.getString("overduetasksonoriginalduedate"), "tasksoverdueoriginal", true);
        formBuilder.addNodeAt(checkBox, (Integer) null, 0);
    }

    OverdueTasksSubItemPreparer(SettingsListViewTaskView view) {
        this.view = view;
    }
}
