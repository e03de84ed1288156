/*
 * performImport gets the text from readText, which subclasses can override, parses it with
 * IcsConverter and stores the events in two passes: plain events and series first, then changed
 * occurrences, so each occurrence can find its series' key. Every event is matched by UID against
 * the events already stored in this calendar, and a match's key is reused. The listener is called
 * after each save, and CalendarData is notified once at the end.
 */
package com.prilelia.desktop.persistency.icsimport;

import app.color.ColorUtils;
import com.prilelia.desktop.model.EventFormatter;
import com.prilelia.desktop.model.db.Calendar;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.IcsConverter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

/**
 * Imports the events of an .ics file into a calendar. Each event keeps its UID (icaluid), so
 * importing the file again updates the events instead of adding them twice, and the import can
 * be undone (UndoICSImportController). Changed occurrences (RECURRENCE-ID) are linked to their
 * series. Events without alarms can get the default reminder.
 */
public class IcsImporter {

    private final String fileName;
    protected final Calendar calendar;
    protected final CalendarData calendarData;
    protected final ColorUtils key;
    /**
     * Copied to each event's needsUpload flag.
     */
    private final boolean syncRemote;
    /**
     * When set, an event without reminders gets one with the account's default minutes.
     */
    private final boolean addDefaultReminders;

    public IcsImporter(String fileName, Calendar calendar, CalendarData calendarData, ColorUtils key, boolean syncRemote, boolean addDefaultReminders) {
        this.fileName = fileName;
        this.calendar = calendar;
        this.calendarData = calendarData;
        this.key = key;
        this.syncRemote = syncRemote;
        this.addDefaultReminders = addDefaultReminders;
    }

    /** The calendar text to import. */
    protected String readText() throws IOException {
        // The file is read whole and decoded as UTF-8.
        return new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8);
    }

    /**
     * Stores the events; the listener is told after each one. Returns the stored events.
     */
    public List<Event> performImport(ImportProgressListener listener) throws IOException {
        List<Event> events;
        try {
            events = IcsConverter.readEvents(readText(), calendarData);
        } catch (ParseException e) {
            // Wrapping gives callers a single failure type; the message and cause are kept.
            throw new IOException(e.getMessage(), e);
        }
        List<Event> exceptions = new ArrayList<>();
        List<Event> stored = new ArrayList<>();
        for (Event e : events) {
            // An event needs both the series reference and the original start to count as an
            // occurrence; an event with only one of them is stored as an ordinary event.
            if (e.getFkOrigEventID() != null && e.getOrigStartTime() != null) {
                exceptions.add(e);
            } else {
                // Reusing a match's key means a second import of the same event targets the row
                // already stored for it.
                store(e, findExisting(e.getIcaluid(), false));
                stored.add(e);
                tell(listener);
            }
        }
        for (Event e : exceptions) {
            // Here fkOrigEventID holds the series' UID and is looked up like any other UID.
            Event series = findExisting(e.getFkOrigEventID(), false);
            if (series != null) {
                // Without a stored series, the occurrence keeps whatever reference the parser gave
                // it.
                e.setFkOrigEvent(series.getPk());
            }
            store(e, findExistingException(e));
            stored.add(e);
            tell(listener);
        }
        // One notification covers the whole import and is sent after every event is saved.
        calendarData.fireDataChanged();
        return stored;
    }

    private void tell(ImportProgressListener listener) {
        if (listener != null) {
            listener.onEventImported();
        }
    }

    private void store(Event e, Event existing) {
        // Set on every event, so an import always lands in this importer's calendar.
        e.setFkCalendar(calendar.getPk());
        if (existing != null) {
            e.setPk(existing.getPk());
        }
        e.setNeedsUpload(syncRemote);
        // This check runs before hasReminders is set, so the flag also counts the added reminder.
        if (addDefaultReminders && e.get_cachedReminders().isEmpty()) {
            Reminder reminder = new Reminder();
            reminder.setMinutes(EventFormatter.INSTANCE.getReminderMinutes("editdefaultreminder", calendar.getFkAccount()));
            e.get_cachedReminders().add(reminder);
        }
        e.setHasReminders(!e.get_cachedReminders().isEmpty());
        calendarData.saveEvent(e);
    }

    /** The stored, not deleted event of this calendar with the UID: a series or an exception. */
    private Event findExisting(String uid, boolean exception) {
        if (StringUtils.isBlank(uid)) {
            return null;
        }
        List<Event> found = DatabaseAccess.getInstance().findWhere(Event.class, "fkCalendar=? AND icaluid=?", Arrays.asList(calendar.getPk(), uid));
        for (Event e : found) {
            // Rows with an original start are exceptions; the flag picks one kind, and the first
            // row of that kind that is not deleted wins.
            if (!e.isDeleted() && (e.getOrigStartTime() != null) == exception) {
                return e;
            }
        }
        return null;
    }

    /** The stored, not deleted exception of this calendar with the UID and original start of the given occurrence. */
    private Event findExistingException(Event occurrence) {
        if (StringUtils.isBlank(occurrence.getIcaluid())) {
            return null;
        }
        List<Event> found = DatabaseAccess.getInstance().findWhere(Event.class, "fkCalendar=? AND icaluid=?", Arrays.asList(calendar.getPk(), occurrence.getIcaluid()));
        for (Event e : found) {
            // The original starts must be equal Date values; two nulls never match, because the
            // stored one must be set.
            if (!e.isDeleted() && e.getOrigStartTime() != null && Objects.equals(e.getOrigStartTime(), occurrence.getOrigStartTime())) {
                return e;
            }
        }
        return null;
    }
}
