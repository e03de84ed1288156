/*
 * Collects the values used to open the event editor on a new event. Every field is public. Each
 * setter stores one value and returns the same draft, so calls such as
 * setTitle(t).setStart(s).setEnd(e) chain.
 */
package com.prilelia.desktop.network.contacts;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The values a new event starts with when the editor opens for it; unset values get the editor's
 * defaults. The setters return the draft, so they can be chained.
 */
public class CalendarEventDraft {

    public String title;

    public String location;

    public String description;

    public Date start;

    public Date end;

    public boolean allDay;

    /**
     * The end was chosen and is not recomputed from the default duration.
     */
    public boolean endFixed;

    /**
     * The end is start plus the default duration.
     */
    public boolean useDefaultDuration;

    public Integer calendarPk;

    /**
     * Starts as an empty list rather than null; setGuests can replace it with any list, null
     * included.
     */
    public List<String> guests = new ArrayList<>();

    /**
     * Set together with the list by setReminders. This flag, not whether the list is empty,
     * records whether reminders were given.
     */
    public boolean remindersSpecified;

    /**
     * Minutes before the start.
     */
    public List<Integer> reminders = new ArrayList<>();

    public String recurrence;

    /**
     * The event is saved without showing the editor.
     */
    public boolean saveImmediately;

    /**
     * Runs after the event has been saved.
     */
    public Runnable onSaved;

    public CalendarEventDraft setTitle(String title) {
        this.title = title;
        return this;
    }

    public CalendarEventDraft setLocation(String location) {
        this.location = location;
        return this;
    }

    public CalendarEventDraft setDescription(String description) {
        this.description = description;
        return this;
    }

    public CalendarEventDraft setStart(Date start) {
        this.start = start;
        return this;
    }

    public CalendarEventDraft setEnd(Date end) {
        this.end = end;
        return this;
    }

    public CalendarEventDraft setAllDay(boolean allDay) {
        this.allDay = allDay;
        return this;
    }

    /**
     * The opposite of setAllDay: setTimed(true) clears allDay.
     */
    public CalendarEventDraft setTimed(boolean timed) {
        this.allDay = !timed;
        return this;
    }

    public CalendarEventDraft setEndFixed(boolean endFixed) {
        this.endFixed = endFixed;
        return this;
    }

    public CalendarEventDraft setCalendarPk(Integer calendarPk) {
        this.calendarPk = calendarPk;
        return this;
    }

    public CalendarEventDraft setGuests(List<String> guests) {
        // The list is kept as passed, not copied, so later changes by the caller show in the
        // draft.
        this.guests = guests;
        return this;
    }

    /**
     * Both values are stored as passed; a null list replaces the empty default.
     */
    public CalendarEventDraft setReminders(boolean remindersSpecified, List<Integer> reminders) {
        this.remindersSpecified = remindersSpecified;
        this.reminders = reminders;
        return this;
    }

    public CalendarEventDraft setRecurrence(String recurrence) {
        this.recurrence = recurrence;
        return this;
    }

    public CalendarEventDraft setSaveImmediately(boolean saveImmediately) {
        this.saveImmediately = saveImmediately;
        return this;
    }

    public CalendarEventDraft setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved;
        return this;
    }
}
