/*
 * Gives subclasses two public names, form and formBuilder, for one object: the paneRows
 * FormBuilder of BasePaneRowsVBox, read once super(bundle) has returned.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.view.custom.BasePaneRowsVBox;
import com.prilelia.desktop.view.custom.FormBuilder;

import java.util.ResourceBundle;

/**
 * A settings page in a scroll pane; form and formBuilder are both the page's rows.
 */
public abstract class BasePaneSettingsVBox extends BasePaneRowsVBox {

    public final FormBuilder form;
    public final FormBuilder formBuilder;

    public BasePaneSettingsVBox(ResourceBundle bundle) {
        super(bundle);
        form = paneRows;
        formBuilder = paneRows;
    }
}
