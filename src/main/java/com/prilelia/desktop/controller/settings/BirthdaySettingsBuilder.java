/*
 * Implements SubItemBuilder by adding two checkboxes to the FormBuilder it is handed, one for the
 * age and one for the year of birth. Each comes from Utils.createCheckBox with a label from the
 * bundle, a key string and false, and both are added at position 0 with null as the second
 * argument.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.view.custom.FormBuilder;
import com.prilelia.desktop.view.custom.SubItemBuilder;

import java.util.ResourceBundle;

/**
 * The rows under "birthdays from contacts": show the age and the year of birth.
 */
final class BirthdaySettingsBuilder implements SubItemBuilder {
    private final SettingsListViewDisplayAndUseGeneral settings;
    private final ResourceBundle bundle;

    BirthdaySettingsBuilder(SettingsListViewDisplayAndUseGeneral settings, ResourceBundle bundle) {
        this.settings = settings;
        this.bundle = bundle;
    }

    @Override
    public void prepareSubItem(FormBuilder formBuilder) {
        formBuilder.addNodeAt(Utils.createCheckBox(bundle.getString("displayage"), "displaycontactsbirthdaysage", false), null, 0);
        formBuilder.addNodeAt(Utils.createCheckBox(bundle.getString("displaybirthyear"), "displaycontactsbirthdaysbirthyear", false), null, 0);
    }
}
