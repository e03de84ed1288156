/*
 * Immutable set of location-line settings; the one-argument constructor leaves font and color
 * null, so the event's own styling applies.
 */
package com.prilelia.desktop.view;

import javafx.scene.text.Font;

/**
 * Whether an event view shows the location on a line of its own, and its font and color (null or
 * 0 use the event's).
 */
public class LocationLabelStyle {

    public final boolean showLocation;

    public final Font font;

    /**
     * Boxed so that null can stand for no color of its own.
     */
    public final Integer color;

    public LocationLabelStyle(boolean showLocation) {
        this(showLocation, null, null);
    }

    public LocationLabelStyle(boolean showLocation, Font font, Integer color) {
        this.showLocation = showLocation;
        this.font = font;
        this.color = color;
    }
}
