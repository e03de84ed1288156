/*
 * Ties an FXML-loaded module to its ViewContext and its settings object, and registers itself with
 * those settings when there are any.
 */
package com.prilelia.desktop.view.custom;

import com.prilelia.desktop.model.db.BaseSettings;
import com.prilelia.desktop.view.modularlayout.ModuleContent;
import com.prilelia.desktop.view.modularlayout.ViewContext;

/**
 * Base of the modules placed in the modular layout.
 */
public abstract class ModuleBasePane extends BasePane implements ModuleContent {

    public ViewContext programSettings;

    protected BaseSettings baseSettings;

    public ModuleBasePane(ViewContext programSettings, BaseSettings baseSettings) {
        // The FXML is loaded in the super constructor before programSettings is assigned, so
        // loading cannot read it.
        super(programSettings.bundle);
        this.programSettings = programSettings;
        this.baseSettings = baseSettings;
        if (baseSettings != null) {
            baseSettings.register(this);
        }
    }

    @Override
    public BaseSettings getBaseSettings() {
        return baseSettings;
    }
}
