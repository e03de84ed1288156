/*
 * Builds the context menu for a list of calendars, acting on CalendarData through showCalendar and
 * hideCalendar. Each batch passes true as the second argument only on its last call, the same way
 * showCalendars notifies listeners once after the batch.
 */
package com.prilelia.desktop.view.calendars;

import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;

/**
 * Context menu for calendars: show only them, hide them, show all calendars, or download them
 * again.
 */
public class CalendarContextMenu {

    private final ViewContext context;

    private final Window window;

    public CalendarContextMenu(ViewContext context, Window window) {
        this.context = context;
        this.window = window;
    }

    public ContextMenu createMenu(List<Calendar> calendars) {
        CalendarData calendarData = context.settings;

        MenuItem showOnly = new MenuItem(context.bundle.getString("showonlythiscalendar"));
        showOnly.setOnAction(event -> {
            // Copied first so hiding during the loop does not change the list being walked.
            // Calendars outside the selection are hidden without notification, and showCalendars
            // then notifies once.
            for (Calendar calendar : new ArrayList<>(calendarData.getVisibleCalendars(false))) {
                if (!calendars.contains(calendar)) {
                    calendarData.hideCalendar(calendar, false);
                }
            }
            showCalendars(calendarData, calendars);
        });

        MenuItem hide = new MenuItem(context.bundle.getString("hidecalendar"));
        hide.setOnAction(event -> {
            for (int i = 0; i < calendars.size(); i++) {
                // True only for the last calendar; an empty list does nothing.
                calendarData.hideCalendar(calendars.get(i), i == calendars.size() - 1);
            }
        });

        MenuItem showAll = new MenuItem(context.bundle.getString("showallcalendars"));
        showAll.setOnAction(event -> showCalendars(calendarData, calendarData.getCalendars()));

        MenuItem refresh = new MenuItem(context.bundle.getString("refresh"));
        refresh.setOnAction(event -> {
            for (Calendar calendar : calendars) {
                // Each selected calendar is downloaded separately.
                context.actionsManager.downloadCalendar(calendar);
            }
        });

        return new ContextMenu(showOnly, hide, showAll, refresh);
    }

    /**
     * Shows the calendars; listeners are told once, after the last one.
     */
    private static void showCalendars(CalendarData calendarData, List<Calendar> calendars) {
        // Copied so the loop does not depend on the passed list, which may be the list
        // CalendarData itself returned.
        List<Calendar> list = new ArrayList<>(calendars);
        for (int i = 0; i < list.size(); i++) {
            calendarData.showCalendar(list.get(i), i == list.size() - 1);
        }
    }
}
