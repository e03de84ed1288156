/*
 * Entity class for table Reminder that adds nothing of its own. Every constructor passes its
 * arguments straight to BaseReminder, whether they are a ReminderEntity, an EventListReminder
 * Overrides entry, minutes with an event date, or an event date alone.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.desktop.model.google.ReminderEntity;
import com.prilelia.desktop.model.oauth2.EventListReminder.Overrides;

import java.util.Date;

import javax.persistence.Entity;

/**
 * A reminder of an event (fkEvent is the event's pk).
 */
@Entity
public class Reminder extends BaseReminder {

    public Reminder() {
        super();
    }

    public Reminder(final ReminderEntity ev) {
        super(ev);
    }

    public Reminder(final Overrides ev) {
        super(ev);
    }

    public Reminder(int minutes, Date eventDate) {
        super(minutes, eventDate);
    }

    public Reminder(Date eventDate) {
        super(eventDate);
    }
}
