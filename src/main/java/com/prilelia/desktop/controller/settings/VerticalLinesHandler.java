/*
 * Supplies the two sub-rows under the day view's vertical lines option, width and color. They are
 * added when the form builder asks for them.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.FormBuilder;
import com.prilelia.desktop.view.custom.SubItemBuilder;

import java.util.ResourceBundle;

/**
 * The rows under "vertical lines" of the day view: the line width and its color (0 is the
 * theme's gray).
 */
final class VerticalLinesHandler implements SubItemBuilder {
    private final SettingsListViewDayView view;
    private final ResourceBundle bundle;

    VerticalLinesHandler(SettingsListViewDayView view, ResourceBundle bundle) {
        this.view = view;
        this.bundle = bundle;
    }

    @Override
    public void prepareSubItem(FormBuilder formBuilder) {
        // The width is chosen from DialogUtils.range(1, 5) and stored under daysepwidth.
        formBuilder.addNodeAt(Utils.createIntChoiceRow(bundle.getString("width"), DialogUtils.range(1, 5), "daysepwidth", 1), null, 0);
        // The color is stored under daysepcolor.
        formBuilder.addNodeAt(Utils.createColorRow(bundle.getString("color"), "daysepcolor", 0), null, 0);
    }
}
