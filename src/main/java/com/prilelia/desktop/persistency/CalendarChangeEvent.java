/*
 * Immutable holder that pairs an event not yet stored with a date and an editor model. All three
 * fields are public and final and are set once by the constructor, which checks none of them.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.view.edit.CalendarModel;

import java.util.Date;

/**
 * An event that is shown in the views before it is stored, such as the event being edited. The
 * views list it through {@link EventListUtils#addItemsForDate}; eventData is the open editor,
 * which a view changes when the event is dragged or resized there (null without editor).
 */
public class CalendarChangeEvent {
    public final SimpleEvent event;
    public final Date date;
    public final CalendarModel eventData;

    public CalendarChangeEvent(SimpleEvent event, Date date, CalendarModel eventData) {
        this.event = event;
        this.date = date;
        this.eventData = eventData;
    }
}
