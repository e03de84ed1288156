/*
 * Wraps a ModuleBasePane as a modular-layout module, adding the main-calendar-view style class.
 * Its node name is the localized calendarview text of the context's bundle, and its minimum size
 * is 200 pixels. It supplies neither an XML filename nor a settings string, returning null for
 * both.
 */
package com.prilelia.desktop.view;

import com.prilelia.desktop.model.db.BaseSettings;
import com.prilelia.desktop.view.custom.ModuleBasePane;
import com.prilelia.desktop.view.modularlayout.ModularLayoutModule;
import com.prilelia.desktop.view.modularlayout.ViewContext;

/**
 * The module of the main window in which the calendar views are shown.
 */
public class MainCalendarView extends ModuleBasePane implements ModularLayoutModule {

    public MainCalendarView(ViewContext context, BaseSettings baseSettings) {
        super(context, baseSettings);
        getStyleClass().add("main-calendar-view");
    }

    @Override
    public String getXMLFilename() {
        return null;
    }

    @Override
    public String getSettingsString() {
        return null;
    }

    @Override
    public String getNodeName(ViewContext context) {
        return context.bundle.getString("calendarview");
    }

    @Override
    public int getModuleMinSizeInPixels() {
        return 200;
    }
}
