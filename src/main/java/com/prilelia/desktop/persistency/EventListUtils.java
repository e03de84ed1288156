/*
 * Holds at most one previewed event in an observable list: setPreview replaces it and then calls
 * the registered filter listeners, recreateList fires a change with the same contents, and
 * addItemsForDate splices the preview into the events loaded for a day. The CalendarData given at
 * construction supplies the day boundaries and the overlap test.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.foundation.CalendarFilterListener;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.EditingEvent;
import com.prilelia.desktop.model.db.SimpleEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Keeps the events that the views show before they are stored (the editor's preview) and merges
 * them into the lists the views load for a day.
 */
public final class EventListUtils {
    /**
     * The shown unsaved events; views listen to this list and reload when it changes.
     */
    public final ObservableList<CalendarChangeEvent> items = FXCollections.observableArrayList();
    /**
     * Copy-on-write lets handlers register or unregister while setPreview loops over them.
     */
    public final List<CalendarFilterListener> changeHandlers = new CopyOnWriteArrayList<>();
    private final CalendarData calendarData;

    EventListUtils(CalendarData calendarData) {
        this.calendarData = calendarData;
    }

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Shows the given preview instead of the previous one; null removes it. The views get the
     * previewed event as an EditingEvent that leads back to the editor.
     */
    public void setPreview(CalendarChangeEvent preview) {
        // Listeners are called both when the preview is cleared and when it is replaced.
        if (preview == null) {
            items.clear();
        } else {
            // The preview is copied field by field, so views hold the copy rather than the event
            // the preview carries.
            EditingEvent editing = new EditingEvent();
            SimpleEvent e = preview.event;
            editing.pk = e.pk;
            editing.fkCalendar = e.fkCalendar;
            editing.title = e.title;
            editing.location = e.location;
            editing.comment = e.comment;
            editing.startTime = e.startTime;
            editing.endTime = e.endTime;
            editing.allday = e.allday;
            editing.recurrence = e.recurrence;
            editing.origStartTime = e.origStartTime;
            editing.transparency = e.transparency;
            editing.visibility = e.visibility;
            editing.eventColorIndex = e.eventColorIndex;
            editing.eventLabelId = e.eventLabelId;
            editing.individualColor = e.individualColor;
            editing.weblink = e.weblink;
            editing.webtype = e.webtype;
            // The preview's date becomes originalEventStartTime, and through editableEvent the
            // copy points back at the wrapper that holds it.
            editing.originalEventStartTime = preview.date;
            CalendarChangeEvent shown = new CalendarChangeEvent(editing, preview.date, preview.eventData);
            editing.editableEvent = shown;
            // setAll drops any earlier preview, so at most one is shown.
            items.setAll(shown);
        }
        for (CalendarFilterListener handler : changeHandlers) {
            handler.changed();
        }
    }

    /**
     * Fires a change for the same items, so the views load their days again.
     */
    public void recreateList() {
        // setAll is handed a copy rather than items itself, since it replaces the contents of the
        // same list it would read from.
        items.setAll(new ArrayList<>(items));
    }

    /**
     * Adds the shown unsaved events that fall on the given day to the list. A stored version of an
     * edited single event is replaced by its preview.
     */
    @SuppressWarnings("unchecked")
    public void addItemsForDate(List<? extends CalendarItem> list, Date day) {
        // No day or no preview leaves the caller's list untouched.
        if (day == null || items.isEmpty()) {
            return;
        }
        Date dayStart = calendarData.getDayStart(day);
        Date dayEnd = calendarData.addDays(1, dayStart);
        // The loop runs over a copy, so a change to items during it does not disturb the
        // iteration.
        for (CalendarChangeEvent item : new ArrayList<>(items)) {
            SimpleEvent event = item.event;
            if (event == null) {
                continue;
            }
            // A stored single event with the same pk is removed even when the preview no longer
            // falls on this day, so an event moved to another day vanishes from its old one; new
            // events (pk 0) and recurring ones replace nothing.
            if (event.getPk() != 0 && !event.isRecurring()) {
                list.removeIf(i -> i instanceof SimpleEvent && ((SimpleEvent) i).getPk() == event.getPk());
            }
            // The unchecked cast lets the event be added to a wildcard-typed list; the caller's
            // list must accept SimpleEvent objects at run time.
            if (CalendarData.overlaps(event, dayStart, dayEnd)) {
                ((List<CalendarItem>) list).add(event);
            }
        }
    }
}
