package com.prilelia.desktop.view.day;

import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;

import javafx.beans.property.DoubleProperty;
import javafx.scene.layout.Region;

/**
 * Common data structure for a visible day view.
 */
public final class DayViewHours {

    private final Redrawable redrawListener;
    /**
     * The first hour of day to show.
     */
    public int startHour;
    /**
     * The last hour of day to show.
     */
    public int endHour;
    private Region region;
    private DoubleProperty hourHeight;

    public DayViewHours(Region region, DoubleProperty hourHeightProperty) {
        this.region = region;
        this.hourHeight = hourHeightProperty;
        // Must follow assigning region and hourHeight, which updateHours reads.
        updateHours();
        // Add ourselves to prefs change events.
        redrawListener = () -> {
            updateHours();
            region.requestLayout();
        };
        PropertyUtils.registerRedrawListener(redrawListener, "dayviewstart", "dayviewend");
    }

    private void updateHours() {
        // Read hours from properties.
        this.startHour = PropertyUtils.getTimeOfDayProperty("dayviewstart", "00:00").hour;
        endHour = PropertyUtils.getTimeOfDayProperty("dayviewend", "00:00").hour;
        // If the end hour is set to 00:00, assume 24:00.
        if (endHour == 0) {
            endHour = 24;
        }
        // Fall back to the full day if the range is invalid or shorter than four hours.
        if (endHour <= startHour || endHour - startHour < 4) {
            startHour = 0;
            endHour = 24;
        }
        // Update preferred height.
        region.setPrefHeight(hourHeight.get() * (endHour - startHour));
    }
}
