/*
 * Adds a choice row for the number of rows in the vertical month view to a settings form, placed
 * at index 0.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.FormBuilder;
import com.prilelia.desktop.view.custom.SubItemBuilder;

import java.util.ResourceBundle;

import javafx.scene.Node;

final class MonthRowsSubItemPreparer implements SubItemBuilder {
    private final SettingsListViewMonthView view;
    private final ResourceBundle bundle;

    @Override
    public final void prepareSubItem(FormBuilder formBuilder) {
        ResourceBundle resourceBundle = this.bundle;
        // The choices come from DialogUtils.range(2, 15), stored under the monthverticalnumrows
        // key with 5 passed as the initial value; the label is looked up in the bundle under rows.
        Node rowsChoice = Utils.createIntChoiceRow(resourceBundle.getString("rows"), DialogUtils.range(2, 15), "monthverticalnumrows", 5);
        formBuilder.addNodeAt(rowsChoice, (Integer) null, 0);
    }

    MonthRowsSubItemPreparer(SettingsListViewMonthView view, ResourceBundle bundle) {
        this.view = view;
        this.bundle = bundle;
    }
}
