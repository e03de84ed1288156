/*
 * Renders a Calendar as its display title for JavaFX controls, and renders null as an empty
 * string.
 */
package com.prilelia.desktop.controller;

import com.prilelia.desktop.model.db.Calendar;

import javafx.util.StringConverter;

final class CalendarStringConverter extends StringConverter<Calendar> {
    private final MultiDetailView view;

    CalendarStringConverter(MultiDetailView view) {
        this.view = view;
    }

    @Override
    public Calendar fromString(String s) {
        return null;
    }

    @Override
    public String toString(Calendar calendar) {
        return calendar == null ? "" : calendar.getDisplayTitle();
    }
}
