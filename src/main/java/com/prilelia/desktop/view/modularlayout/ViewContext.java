/*
 * Bundles the resources shared by all modules: the ResourceBundle, the calendar data and the
 * actions manager. The many getters are aliases over these three fields, so for example
 * getDataManager and getCalendarsManager return the same object. The no-argument constructor
 * leaves every field null for callers to assign through the public fields.
 */
package com.prilelia.desktop.view.modularlayout;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.persistency.CalendarData;

import java.util.ResourceBundle;

public final class ViewContext {
    public ResourceBundle bundle;
    public CalendarData settings;
    public CalendarActionsManager actionsManager;
    /** The calendar data again, under the name the settings pages use. */
    public CalendarData settingsController;

    public ViewContext() {
    }

    public ViewContext(ResourceBundle bundleContent, CalendarData calendarData, CalendarActionsManager actionsManager) {
        bundle = bundleContent;
        settings = calendarData;
        settingsController = calendarData;
        this.actionsManager = actionsManager;
    }

    public final ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * Each call builds a new instance and nothing is cached; the same holds for createHelper and
     * getContext.
     */
    public final ConvertTranslations createTranslations() {
        return new ConvertTranslations();
    }

    public final ColorUtils createHelper() {
        return new ColorUtils();
    }

    public final CalendarActionsManager getActionsManager() {
        return actionsManager;
    }

    public CalendarData getCalendarData() {
        return settings;
    }

    public CalendarData getDataManager() {
        return settings;
    }

    public CalendarData getCalendarsManager() {
        return settings;
    }

    public ResourceBundle getResourceBundle() {
        return bundle;
    }

    public ResourceBundle getResources() {
        return bundle;
    }

    public ResourceBundle getTranslations() {
        return bundle;
    }

    /**
     * Returns a fresh ConvertTranslations, not this context.
     */
    public ConvertTranslations getContext() {
        return createTranslations();
    }

    public CalendarActionsManager getCalendarActionsManager() {
        return actionsManager;
    }

    public CalendarActionsManager getSyncManager() {
        return actionsManager;
    }

    public CalendarActionsManager getViewController() {
        return actionsManager;
    }

    public CalendarActionsManager getMailController() {
        return actionsManager;
    }

    public CalendarActionsManager getView() {
        return actionsManager;
    }
}
