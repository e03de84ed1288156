/*
 * Builds a day cell's tooltip text each time the tooltip is about to show, not when it is made.
 * The text is the date in the calendar data's date format, followed by one line per item that
 * getEvents returns for that date. Later changes to the day's items are therefore shown without
 * rebuilding the tooltip.
 */
package com.prilelia.desktop.view.year;

import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.persistency.CalendarData;

import java.util.Date;
import java.util.List;

import javafx.scene.control.Tooltip;

/**
 * Tooltip of a day of the year view listing the titles of the day's items, read when it shows.
 */
final class DayTooltip extends Tooltip {

    DayTooltip(YearViewsSubViewSingleMonth cell, Date date) {
        setOnShowing(event -> {
            // The cell's calendarData field is read on every showing, so the lambda always uses
            // the cell's current value rather than one captured at construction.
            CalendarData calendarData = cell.calendarData;
            StringBuilder text = new StringBuilder(calendarData.getDateFormat().format(date));
            List<? extends CalendarItem> items = calendarData.getEvents(date);
            for (CalendarItem item : items) {
                text.append('\n').append(item.getDisplayTitle(calendarData));
            }
            setText(text.toString());
        });
    }
}
