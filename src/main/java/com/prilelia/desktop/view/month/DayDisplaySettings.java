/*
 * Groups what a day cell reads to draw its events: colors, fonts, backgrounds, wrapping, and how
 * descriptions and locations appear. MonthViewSettings implements it for the month view.
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.LocationLabelStyle;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

/**
 * How the day cells of a month or week view show their events.
 */
public interface DayDisplaySettings {

    SimpleObjectProperty<Color> getTodayFontColor();

    SimpleObjectProperty<Color> getDateFontColor();

    /**
     * A packed int color; MonthViewSettings returns -1 when none is stored.
     */
    int getTextColor();

    /**
     * How times are shown, as the "monthhours" style setting.
     */
    int getHours();

    Font getFont2();

    boolean isAllDayBackgroundEnabled();

    boolean isTimedBackgroundEnabled();

    boolean isDivisionLinesEnabled();

    /**
     * Wrapping can differ between all-day and timed events.
     */
    boolean isWrapLines(boolean allDay);

    boolean isPopDescription();

    /**
     * A boxed parameter, so callers may pass null.
     */
    boolean isCalendarColumnText(Boolean allDay);

    boolean isAllDayBelowTimed();

    CellStyle getDescriptionStyle();

    LocationLabelStyle getLocationFormat();

    Paint getAllDayDividerPaint();

    boolean isHeaderHidden();
}
