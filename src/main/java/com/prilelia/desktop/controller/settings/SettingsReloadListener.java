/*
 * Refreshes the program settings held by the view context when told of a change; only viewContext
 * is read on a change.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.ChangeCallback;
import com.prilelia.desktop.view.modularlayout.ViewContext;

/**
 * Only changed() does any work, and it relies on viewContext being non-null.
 */
final class SettingsReloadListener implements ChangeCallback {

    private ViewContext viewContext;
    private SettingsSystem system;

    SettingsReloadListener(SettingsSystem system, ViewContext viewContext) {
        this.system = system;
        this.viewContext = viewContext;
    }

    @Override
    public final void changed() {
        // Read the calendar data again.

        viewContext.settings.refresh();
    }
}
