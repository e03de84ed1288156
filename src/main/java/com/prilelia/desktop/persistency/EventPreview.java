/*
 * Pairs a CalendarChangeEvent, built from the edited event, its date and the editor model, with
 * the CalendarData it belongs to; the superclass constructor sets the inherited fields first.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.view.edit.CalendarModel;

import java.util.Date;

/**
 * The live preview of the event open in the editor; the editor hands it to
 * {@link EventListUtils#setPreview} so the calendar views show the unsaved changes.
 */
public final class EventPreview extends CalendarChangeEvent {
    public final CalendarData calendarData;

    public EventPreview(SimpleEvent event, CalendarData calendarData, Date date, CalendarModel editor) {
        super(event, date, editor);
        this.calendarData = calendarData;
    }
}
