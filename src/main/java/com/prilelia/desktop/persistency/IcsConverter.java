/*
 * Builds iCalendar text in a StringBuilder: toIcs and the task writers emit the VCALENDAR wrapper,
 * appendEvent and appendTask emit one component each, and every property passes through line,
 * which folds long lines and ends each with CRLF. Reading runs the other way: unfold joins folded
 * lines, Property splits each into name, parameters and value, and readEvents or importTaskList
 * walk the properties with a small state machine that collects one component at a time. Times are
 * written as UTC, as local time with TZID or as plain dates, depending on the event, and read back
 * through RecurrenceParser with the calendar's zone.
 */
package com.prilelia.desktop.persistency;

import app.color.ColorUtils;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.BaseReminder;
import com.prilelia.desktop.model.db.Event;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.Reminder;
import com.prilelia.desktop.model.db.SimpleEvent;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Converts events and tasks to iCalendar (RFC 5545) text and back.
 */
public final class IcsConverter {
    /**
     * Optional sign, weeks and days, then after T optional hours, minutes and seconds; "P1DT2H"
     * fills group 3 with 1 and group 4 with 2 and leaves the rest null, and a bare "P" matches as
     * zero.
     */
    private static final Pattern DURATION = Pattern.compile("([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private IcsConverter() {
    }

    /**
     * "yyyyMMdd" of the date in the zone.
     */
    public static String formatDate(Date date, String timeZoneId) {
        return format(date, "yyyyMMdd", TimeZone.getTimeZone(timeZoneId));
    }

    /**
     * "yyyyMMdd'T'HHmmss" of the date in the zone, for a DTSTART;TZID=... line.
     */
    public static String formatDateTime(Date date, String timeZoneId) {
        return format(date, "yyyyMMdd'T'HHmmss", TimeZone.getTimeZone(timeZoneId));
    }

    private static String format(Date date, String pattern, TimeZone zone) {
        // Locale.ENGLISH keeps the digits ASCII whatever the default locale is; a new formatter is
        // made on every call.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        sdf.setTimeZone(zone);
        return sdf.format(date);
    }

    private static String utc(Date date) {
        // The UTC form with trailing Z is used for DTSTAMP, for timed single events, for
        // RECURRENCE-ID of timed occurrences and for task due times.
        return format(date, "yyyyMMdd'T'HHmmss'Z'", TimeZone.getTimeZone("UTC"));
    }

    /**
     * Writes a calendar file with the event.
     */
    public static void writeEvent(ColorUtils key, PrintWriter pw, CalendarData calendarData, Event event) throws ParseException {
        // A one-element list reuses toIcs; the writer is flushed but not closed, so closing it
        // stays with the caller.
        List<SimpleEvent> events = new ArrayList<>();
        events.add(event);
        pw.print(toIcs(events, calendarData));
        pw.flush();
    }

    /**
     * The calendar text of the events, one VEVENT each; the lines end with CRLF.
     */
    public static String toIcs(List<? extends SimpleEvent> events, CalendarData calendarData) {
        StringBuilder sb = new StringBuilder();
        // Every calendar this class writes opens with the same three header lines.
        line(sb, "BEGIN:VCALENDAR");
        line(sb, "VERSION:2.0");
        line(sb, "PRODID:-//PrileLia//Desktop//EN");
        for (SimpleEvent e : events) {
            appendEvent(sb, e, calendarData);
        }
        line(sb, "END:VCALENDAR");
        return sb.toString();
    }

    private static void appendEvent(StringBuilder sb, SimpleEvent e, CalendarData calendarData) {
        line(sb, "BEGIN:VEVENT");
        // The stored iCalendar UID wins, then the identifier; only when both are blank is a random
        // UUID made, so such an event gets a different UID on every export.
        String uid = StringUtils.isNotBlank(e.getIcaluid()) ? e.getIcaluid()
                : StringUtils.isNotBlank(e.getIdentifier()) ? e.getIdentifier() : UUID.randomUUID().toString();
        line(sb, "UID:" + uid);
        // DTSTAMP is the moment of writing, not a stored value.
        line(sb, "DTSTAMP:" + utc(new Date()));
        // All-day starts, ends and recurrence IDs are formatted in this zone, not in the
        // calendar's display zone.
        TimeZone allDayZone = calendarData.getAllDayTimeZone();
        if (e.isAllday()) {
            // VALUE=DATE keeps only the day; the end is written as stored, and RFC 5545 reads an
            // all-day DTEND as exclusive.
            line(sb, "DTSTART;VALUE=DATE:" + format(e.getStartTime(), "yyyyMMdd", allDayZone));
            if (e.getEndTime() != null) {
                line(sb, "DTEND;VALUE=DATE:" + format(e.getEndTime(), "yyyyMMdd", allDayZone));
            }
        } else if (e.isRecurring()) {
            // The zone CalendarData repeats the series in, so its wall-clock time survives daylight
            // saving changes elsewhere too.
            String tzid = (StringUtils.isNotBlank(e.getStartTimeZone()) ? TimeZone.getTimeZone(e.getStartTimeZone()) : calendarData.getTimeZone()).getID();
            // Local wall-clock time without Z, paired with TZID; an unknown stored zone name comes
            // out as GMT, because TimeZone.getTimeZone falls back to GMT and getID then returns
            // it.
            line(sb, "DTSTART;TZID=" + tzid + ":" + formatDateTime(e.getStartTime(), tzid));
            if (e.getEndTime() != null) {
                line(sb, "DTEND;TZID=" + tzid + ":" + formatDateTime(e.getEndTime(), tzid));
            }
        } else {
            // A timed single event is written as absolute UTC instants, so it needs no zone.
            line(sb, "DTSTART:" + utc(e.getStartTime()));
            if (e.getEndTime() != null) {
                line(sb, "DTEND:" + utc(e.getEndTime()));
            }
        }
        // Only an occurrence that overrides a series (non-zero fkOrigEvent) and has a known
        // original start gets RECURRENCE-ID, in the same day or UTC form as its start.
        if (e.getFkOrigEvent() != 0 && e.getOrigStartTime() != null) {
            line(sb, e.isAllday() ? "RECURRENCE-ID;VALUE=DATE:" + format(e.getOrigStartTime(), "yyyyMMdd", allDayZone)
                    : "RECURRENCE-ID:" + utc(e.getOrigStartTime()));
        }
        // SUMMARY is always written, empty for a null title, since escape returns an empty string
        // for null.
        line(sb, "SUMMARY:" + escape(e.getTitle()));
        if (StringUtils.isNotBlank(e.getLocation())) {
            line(sb, "LOCATION:" + escape(e.getLocation()));
        }
        if (StringUtils.isNotBlank(e.getComment())) {
            line(sb, "DESCRIPTION:" + escape(e.getComment()));
        }
        // Any transparency other than TRANSPARENT is written as OPAQUE.
        line(sb, "TRANSP:" + (e.getTransparency() == SimpleEvent.TransparencyType.TRANSPARENT ? "TRANSPARENT" : "OPAQUE"));
        if (e.isRecurring()) {
            // The stored recurrence text may also hold DTSTART and DTEND lines, as readEvents
            // stores them there; only RRULE, EXDATE and RDATE lines are copied, because start and
            // end were written above.
            for (String l : e.getRecurrence().split("\\r?\\n")) {
                // The prefix test ignores case, but the line is written trimmed with its own
                // casing.
                String upper = l.trim().toUpperCase(Locale.ENGLISH);
                if (upper.startsWith("RRULE") || upper.startsWith("EXDATE") || upper.startsWith("RDATE")) {
                    line(sb, l.trim());
                }
            }
        }
        for (Reminder r : e.getReminders(null, calendarData)) {
            // Only popup reminders and those without a method become display alarms; other methods
            // are not exported.
            if (r.getMethod() == null || r.getMethod() == BaseReminder.ReminderMethod.POPUP) {
                line(sb, "BEGIN:VALARM");
                line(sb, "ACTION:DISPLAY");
                line(sb, "DESCRIPTION:" + escape(e.getTitle()));
                // A 30-minute reminder gives -PT30M, which readEvents turns back into 30.
                line(sb, "TRIGGER:-PT" + r.getInMinutes() + "M");
                line(sb, "END:VALARM");
            }
        }
        line(sb, "END:VEVENT");
    }

    /**
     * Appends the content line folded to 75 octets, as RFC 5545 requires.
     */
    private static void line(StringBuilder sb, String line) {
        // Folding counts UTF-8 octets, not chars: 75 ASCII chars fit on one line, 40 two-byte
        // chars (80 octets) do not.
        byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= 75) {
            sb.append(line).append("\r\n");
            return;
        }
        int count = 0;
        // The first physical line may hold 75 octets and each continuation 74, because the leading
        // space of a continuation counts toward its 75.
        int limit = 75;
        for (int i = 0; i < line.length(); ) {
            int cp = line.codePointAt(i);
            // Sizes are taken per code point, so a multi-byte character or a surrogate pair is
            // never split by a fold.
            int size = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (count + size > limit) {
                // A line of 100 ASCII chars becomes 75 chars, then CRLF, a space and the other 25.
                sb.append("\r\n ");
                count = 0;
                limit = 74;
            }
            sb.appendCodePoint(cp);
            count += size;
            i += Character.charCount(cp);
        }
        sb.append("\r\n");
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        // Backslash is escaped first so the backslashes added for semicolons, commas and newlines
        // are not doubled, and CRLF is replaced before a lone LF so a Windows line break becomes
        // one \n; "a,b;c" becomes "a\,b\;c".
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n");
    }

    static String unescape(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // \n or \N becomes a newline, any other escaped char is kept without its backslash,
            // and a backslash at the very end is kept as is.
            if (c == '\\' && i + 1 < text.length()) {
                char n = text.charAt(++i);
                sb.append(n == 'n' || n == 'N' ? '\n' : n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The content lines of the text with folded lines joined.
     */
    public static List<String> unfold(String text) {
        List<String> lines = new ArrayList<>();
        // A line starting with a space or tab continues the one before it, losing only that first
        // char; empty lines are skipped.
        for (String l : text.split("\\r?\\n")) {
            // A continuation before any content line is kept as a line of its own, with its
            // leading whitespace.
            if ((l.startsWith(" ") || l.startsWith("\t")) && !lines.isEmpty()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + l.substring(1));
            } else if (!l.isEmpty()) {
                lines.add(l);
            }
        }
        return lines;
    }

    /**
     * One property of a content line: name, parameters and value.
     */
    static final class Property {
        final String name;
        final Map<String, String> params = new HashMap<>();
        final String value;

        Property(String line) {
            // The first colon outside double quotes ends the name and parameters, so a quoted
            // parameter may hold colons: X-A;LABEL="p:q":v gives name X-A, parameter LABEL with
            // p:q and value v.
            int colon = -1;
            boolean quoted = false;
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                } else if (c == ':' && !quoted) {
                    colon = i;
                    break;
                }
            }
            // Without such a colon the whole line is the head and the value is empty.
            String head = colon < 0 ? line : line.substring(0, colon);
            value = colon < 0 ? "" : line.substring(colon + 1);
            String[] parts = head.split(";");
            // Names and parameter keys are upper-cased, so callers compare with upper-case
            // strings; parameter values keep their case but lose their quotes.
            name = parts[0].trim().toUpperCase(Locale.ENGLISH);
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                // A part without = or starting with = is dropped, and a repeated key keeps its
                // last value.
                if (eq > 0) {
                    params.put(parts[i].substring(0, eq).trim().toUpperCase(Locale.ENGLISH), parts[i].substring(eq + 1).replace("\"", ""));
                }
            }
        }

        /**
         * Rebuilds the line for the recurrence text; parameters come out in HashMap order and
         * without quotes, so the result need not match the input exactly.
         */
        String raw() {
            StringBuilder sb = new StringBuilder(name);
            for (Map.Entry<String, String> p : params.entrySet()) {
                sb.append(';').append(p.getKey()).append('=').append(p.getValue());
            }
            return sb.append(':').append(value).toString();
        }
    }

    /**
     * The VEVENTs of the text as unsaved events without calendar. A recurring event keeps its
     * DTSTART, DTEND, RRULE and EXDATE lines as recurrence; an occurrence that changes a series
     * (RECURRENCE-ID) carries the series' UID in fkOrigEventID and the original start in
     * origStartTime. VALARMs become popup reminders.
     */
    public static List<Event> readEvents(String text, CalendarData calendarData) throws ParseException {
        List<Event> events = new ArrayList<>();
        // props is null outside a VEVENT, so every line before BEGIN:VEVENT or after END:VEVENT,
        // such as a VTIMEZONE block, is skipped.
        Map<String, Property> props = null;
        List<String> recurrenceLines = new ArrayList<>();
        List<Reminder> reminders = new ArrayList<>();
        boolean inAlarm = false;
        for (String l : unfold(text)) {
            Property p = new Property(l);
            if (p.name.equals("BEGIN") && p.value.equalsIgnoreCase("VEVENT")) {
                // Each VEVENT gets fresh collections, because the previous lists were handed to
                // the event built from them.
                props = new HashMap<>();
                recurrenceLines = new ArrayList<>();
                reminders = new ArrayList<>();
            } else if (props == null) {
                continue;
            } else if (p.name.equals("BEGIN") && p.value.equalsIgnoreCase("VALARM")) {
                inAlarm = true;
            } else if (p.name.equals("END") && p.value.equalsIgnoreCase("VALARM")) {
                inAlarm = false;
            } else if (inAlarm) {
                if (p.name.equals("TRIGGER") && !p.params.containsKey("VALUE")) {
                    // TRIGGER is a duration from the start and negative means before, so -PT15M
                    // gives 15 minutes; a trigger after the start yields a negative count and is
                    // skipped, and a trigger with any VALUE parameter, such as an absolute time,
                    // is ignored.
                    long minutes = -durationMillis(p.value) / 60000L;
                    if (minutes >= 0) {
                        Reminder r = new Reminder();
                        r.setMethod(BaseReminder.ReminderMethod.POPUP);
                        r.setMinutes((int) minutes);
                        reminders.add(r);
                    }
                }
            } else if (p.name.equals("END") && p.value.equalsIgnoreCase("VEVENT")) {
                // A ParseException from toEvent, such as for a VEVENT without DTSTART, ends the
                // whole read, and no events are returned.
                events.add(toEvent(props, recurrenceLines, reminders, calendarData));
                props = null;
            } else {
                if (p.name.equals("RRULE") || p.name.equals("EXDATE") || p.name.equals("RDATE")) {
                    // Every RRULE, EXDATE and RDATE line is kept in order, while props keeps only
                    // the last line of each name.
                    recurrenceLines.add(p.raw());
                }
                props.put(p.name, p);
            }
        }
        return events;
    }

    private static Event toEvent(Map<String, Property> props, List<String> recurrenceLines, List<Reminder> reminders, CalendarData calendarData) throws ParseException {
        Property dtstart = props.get("DTSTART");
        if (dtstart == null) {
            throw new ParseException("VEVENT without DTSTART", 0);
        }
        Event e = new Event();
        // SUMMARY, LOCATION and DESCRIPTION are unescaped; missing ones stay null.
        e.setTitle(value(props, "SUMMARY"));
        e.setLocation(value(props, "LOCATION"));
        e.setComment(value(props, "DESCRIPTION"));
        // UID is trimmed but not unescaped.
        e.setIcaluid(props.containsKey("UID") ? props.get("UID").value.trim() : null);
        e.setAllday(RecurrenceParser.isDateOnly(dtstart.value, dtstart.params));
        // The calendar's zone is handed to RecurrenceParser for every date of the event; a TZID
        // parameter is also stored as the start zone, which appendEvent writes back for recurring
        // events.
        TimeZone zone = calendarData.getTimeZone();
        e.setStartTime(RecurrenceParser.parseDate(dtstart.value, dtstart.params, zone, calendarData));
        if (dtstart.params.containsKey("TZID")) {
            e.setStartTimeZone(dtstart.params.get("TZID"));
        }
        Property dtend = props.get("DTEND");
        // End fallbacks in order: DTEND, then DURATION added to the start, then one day for an
        // all-day event, else the start itself, giving a zero-length event.
        if (dtend != null) {
            e.setEndTime(RecurrenceParser.parseDate(dtend.value, dtend.params, zone, calendarData));
        } else if (props.containsKey("DURATION")) {
            e.setEndTime(addDuration(e.getStartTime(), props.get("DURATION").value, e.isAllday(), calendarData));
        } else if (e.isAllday()) {
            e.setEndTime(calendarData.addDays(1, e.getStartTime()));
        } else {
            e.setEndTime(e.getStartTime());
        }
        if ("TRANSPARENT".equalsIgnoreCase(value(props, "TRANSP"))) {
            e.setTransparency(SimpleEvent.TransparencyType.TRANSPARENT);
        }
        Property recurrenceId = props.get("RECURRENCE-ID");
        if (recurrenceId != null) {
            // An overriding occurrence gets its original start and names its series through its
            // own UID, which it shares with the series; it is given no recurrence text.
            e.setOrigStartTime(RecurrenceParser.parseDate(recurrenceId.value, recurrenceId.params, zone, calendarData));
            e.setFkOrigEventID(e.getIcaluid());
        } else if (!recurrenceLines.isEmpty()) {
            // The recurrence text starts with the raw DTSTART and DTEND lines, so the rule keeps
            // its start and zone; lines are joined with \n.
            StringBuilder sb = new StringBuilder(dtstart.raw()).append('\n');
            if (dtend != null) {
                sb.append(dtend.raw()).append('\n');
            }
            for (String l : recurrenceLines) {
                sb.append(l).append('\n');
            }
            e.setRecurrence(sb.toString());
        }
        // The collected reminders, possibly none, are set straight onto the event's cached
        // reminders.
        e.set_cachedReminders(reminders);
        return e;
    }

    private static String value(Map<String, Property> props, String name) {
        Property p = props.get(name);
        // Values are unescaped; an absent property gives null, not an empty string.
        return p == null ? null : unescape(p.value);
    }

    static long durationMillis(String duration) throws ParseException {
        Matcher m = DURATION.matcher(duration.trim());
        if (!m.matches()) {
            throw new ParseException("Unreadable duration " + duration, 0);
        }
        // A week counts as 7 days of 86400 seconds; P1W2DT3H30M gives (7+2)*86400 + 3*3600 + 30*60
        // = 790200 seconds.
        long seconds = (num(m.group(2)) * 7 + num(m.group(3))) * 86400L + num(m.group(4)) * 3600L + num(m.group(5)) * 60L + num(m.group(6));
        // A leading minus negates the result, so -PT15M gives -900000 ms.
        return "-".equals(m.group(1)) ? -seconds * 1000L : seconds * 1000L;
    }

    private static long num(String s) {
        return s == null ? 0 : Long.parseLong(s);
    }

    private static Date addDuration(Date start, String duration, boolean allDay, CalendarData calendarData) throws ParseException {
        long millis = durationMillis(duration);
        // Whole-day durations on an all-day event go through addDays, so P2D (172800000 ms) moves
        // two days and PT24H one; other durations, and all durations of timed events, add raw
        // milliseconds.
        if (allDay && millis % 86400000L == 0) {
            return calendarData.addDays((int) (millis / 86400000L), start);
        }
        return new Date(start.getTime() + millis);
    }

    /**
     * Writes a calendar file with the task as VTODO.
     */
    public static void writeTask(PrintWriter pw, CalendarData calendarData, Task2 task, boolean withCompleted) throws ParseException {
        // The same calendar wrapper as toIcs, around a single VTODO; the writer is flushed, not
        // closed.
        StringBuilder sb = new StringBuilder();
        line(sb, "BEGIN:VCALENDAR");
        line(sb, "VERSION:2.0");
        line(sb, "PRODID:-//PrileLia//Desktop//EN");
        appendTask(sb, calendarData, task);
        line(sb, "END:VCALENDAR");
        pw.print(sb);
        pw.flush();
    }

    private static void appendTask(StringBuilder sb, CalendarData calendarData, Task2 task) {
        line(sb, "BEGIN:VTODO");
        // A task without an identifier gets a fresh random UID on every write.
        line(sb, "UID:" + (StringUtils.isNotBlank(task.getIdentifier()) ? task.getIdentifier() : UUID.randomUUID().toString()));
        line(sb, "DTSTAMP:" + utc(new Date()));
        line(sb, "SUMMARY:" + escape(task.getName()));
        if (StringUtils.isNotBlank(task.getNote())) {
            line(sb, "DESCRIPTION:" + escape(task.getNote()));
        }
        // A due time is written as a UTC instant, while a date-only due is formatted in the
        // calendar's display zone rather than the all-day zone that all-day events use.
        if (task.isHasDueDate()) {
            if (task.isHasDueTime()) {
                line(sb, "DUE:" + utc(task.getDueDateAndTimeAsDate(calendarData.getTimeZone())));
            } else {
                line(sb, "DUE;VALUE=DATE:" + format(task.getDueDateAsDate(calendarData.getTimeZone()), "yyyyMMdd", calendarData.getTimeZone()));
            }
        }
        // Any task not completed is written as NEEDS-ACTION.
        line(sb, "STATUS:" + (task.isCompleted() ? "COMPLETED" : "NEEDS-ACTION"));
        line(sb, "END:VTODO");
    }

    /**
     * Writes all tasks of the list as VTODOs into the file.
     */
    public static void exportTaskList(File file, TaskList taskList, CalendarData calendarData) throws IOException {
        StringBuilder sb = new StringBuilder();
        line(sb, "BEGIN:VCALENDAR");
        line(sb, "VERSION:2.0");
        line(sb, "PRODID:-//PrileLia//Desktop//EN");
        // X-WR-CALNAME carries the list's name, escaped like any text value.
        line(sb, "X-WR-CALNAME:" + escape(taskList.getName()));
        for (Task2 task : taskList.getTasks()) {
            // Deleted tasks are left out.
            if (!task.isDeleted()) {
                appendTask(sb, calendarData, task);
            }
        }
        line(sb, "END:VCALENDAR");
        // Files.write replaces any existing file with the UTF-8 bytes.
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Adds the VTODOs of the file as new tasks to the list and saves them.
     */
    public static void importTaskList(File file, GTasksList list, CalendarData calendarData) throws IOException {
        // Only lines between BEGIN:VTODO and END:VTODO are collected, so a VTODO without END is
        // dropped and VEVENTs in the file are ignored.
        Map<String, Property> props = null;
        for (String l : unfold(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))) {
            Property p = new Property(l);
            if (p.name.equals("BEGIN") && p.value.equalsIgnoreCase("VTODO")) {
                props = new HashMap<>();
            } else if (props != null && p.name.equals("END") && p.value.equalsIgnoreCase("VTODO")) {
                GTasksTask task = new GTasksTask();
                task.setName(value(props, "SUMMARY"));
                task.setNote(value(props, "DESCRIPTION"));
                task.setCompleted("COMPLETED".equalsIgnoreCase(value(props, "STATUS")));
                Property due = props.get("DUE");
                if (due != null) {
                    try {
                        // For a date-only DUE the day is read in the all-day zone and rebuilt at
                        // the start of that same day in the calendar's zone.
                        boolean dateOnly = RecurrenceParser.isDateOnly(due.value, due.params);
                        Date date = RecurrenceParser.parseDate(due.value, due.params, calendarData.getTimeZone(), calendarData);
                        if (dateOnly) {
                            GregorianCalendar c = new GregorianCalendar(calendarData.getAllDayTimeZone());
                            c.setTime(date);
                            GregorianCalendar local = new GregorianCalendar(calendarData.getTimeZone());
                            // clear resets every field, so after set the time is midnight with
                            // zero milliseconds.
                            local.clear();
                            local.set(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
                            date = local.getTime();
                        }
                        // The second argument is false for a date-only due, so no time is kept.
                        task.setDueDateFromDate(date, !dateOnly);
                    } catch (ParseException e) {
                        // An unreadable DUE is only printed, and the task is still saved without a
                        // due date.
                        e.printStackTrace();
                    }
                }
                // Each task is linked to the list, marked for upload and saved as soon as its END
                // is read.
                task.setFkTasksList(list.getPk(), list);
                task.setNeedsUpload(true);
                calendarData.getTaskManager().saveTask(task);
                props = null;
            } else if (props != null) {
                props.put(p.name, p);
            }
        }
        // The task manager is refreshed once, after the whole file.
        calendarData.getTaskManager().refresh();
    }
}
