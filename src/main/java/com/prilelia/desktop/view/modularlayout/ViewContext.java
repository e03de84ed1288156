package com.prilelia.desktop.view.modularlayout;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.notshared.ProgramSettings;

import java.util.ResourceBundle;

/**
 * Context handed to views and leaves. With the no-argument constructor every field stays null
 * until it is set.
 */
public final class ViewContext implements ProgramSettings {
    public ResourceBundle bundle;
    public CalendarData settings;
    public CalendarActionsManager actionsManager;

    public ViewContext() {
    }

    public ViewContext(ResourceBundle bundleContent, CalendarData calendarData, CalendarActionsManager actionsManager) {
        bundle = bundleContent;
        settings = calendarData;
        this.actionsManager = actionsManager;
    }

    @Override
    public final ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * Each call returns a new instance.
     */
    @Override
    public final ConvertTranslations createTranslations() {
        return new ConvertTranslations();
    }

    @Override
    public final ColorUtils createHelper() {
        // Each call returns a new instance.
        return new ColorUtils();
    }

    @Override
    public final CalendarActionsManager getActionsManager() {
        return actionsManager;
    }
}
