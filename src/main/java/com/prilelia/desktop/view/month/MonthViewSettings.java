/*
 * Adapts the stored month settings to DayDisplaySettings for the month view's cells. The today and
 * date colors are the actions manager's shared properties; the other values come from
 * PropertyUtils with defaults. Description popups, all-day-below-timed and hidden headers are
 * always off, descriptions never show, and locations use LocationLabelStyle(false).
 */
package com.prilelia.desktop.view.month;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.CellStyle;
import com.prilelia.desktop.view.LocationLabelStyle;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;

/**
 * The month view's settings for its day cells; each getter reads the setting when called.
 */
public class MonthViewSettings implements DayDisplaySettings {

    private final ViewContext context;

    public MonthViewSettings(ViewContext context) {
        this.context = context;
    }

    @Override
    public SimpleObjectProperty<Color> getTodayFontColor() {
        return context.actionsManager.monthTodayColorProperty();
    }

    @Override
    public SimpleObjectProperty<Color> getDateFontColor() {
        return context.actionsManager.monthDateColorProperty();
    }

    @Override
    public int getTextColor() {
        // -1 is returned when no text color is stored.
        return PropertyUtils.getIntColorProperty("monthcoltext", -1);
    }

    @Override
    public int getHours() {
        // Defaults to 0 when "monthhours" is not stored.
        return PropertyUtils.getIntegerProperty(null, "monthhours", 0);
    }

    @Override
    public Font getFont2() {
        return PropertyUtils.getFontProperty("monthfont", "13:0");
    }

    @Override
    public boolean isAllDayBackgroundEnabled() {
        return PropertyUtils.getBooleanProperty("monthbackgroundalldayeventsswitch", true);
    }

    @Override
    public boolean isTimedBackgroundEnabled() {
        return PropertyUtils.getBooleanProperty("monthbackgroundtimedeventsswitch", false);
    }

    @Override
    public boolean isDivisionLinesEnabled() {
        return PropertyUtils.getBooleanProperty("monthseparatorline", false);
    }

    @Override
    public boolean isWrapLines(boolean allDay) {
        // Wrapping needs both the global switch, off by default, and the per-kind switch, on by
        // default. So turning only "monthwraplines" on makes both all-day and timed events wrap.
        return PropertyUtils.getBooleanProperty("monthwraplines", false)
                && PropertyUtils.getBooleanProperty(allDay ? "monthwrapallday" : "monthwraptimed", true);
    }

    @Override
    public boolean isPopDescription() {
        return false;
    }

    @Override
    public boolean isCalendarColumnText(Boolean allDay) {
        // Uses the same rule as MonthViewSubView, so cells and rows agree on text colors.
        return MonthViewSubView.isUseCalendarColorsForText(allDay);
    }

    @Override
    public boolean isAllDayBelowTimed() {
        return false;
    }

    @Override
    public CellStyle getDescriptionStyle() {
        // Descriptions are never shown in month cells, whatever the other settings say.
        return CellStyle.getShowNone();
    }

    @Override
    public LocationLabelStyle getLocationFormat() {
        return new LocationLabelStyle(false);
    }

    @Override
    public Paint getAllDayDividerPaint() {
        return DialogUtils.toColor(PropertyUtils.getIntColorProperty("monthheaderdivcol", -12303292));
    }

    @Override
    public boolean isHeaderHidden() {
        return false;
    }
}
