/*
 * Converts between a ParsedRecurrence and the line-based iCalendar text stored for an event, and
 * expands a rule into concrete start times. format writes the DTSTART, DTEND, RRULE and EXDATE
 * lines. parse reads them back, collecting EXDATE values and parsing them only after parseRule has
 * read the RRULE. parseDate and isDateOnly are shared by both parse methods and choose between
 * all-day, UTC and zoned times. getInstances walks periods from firstPeriod, takes each period's
 * dates from occurrences, and filters them by start, UNTIL, COUNT, the window and the excluded
 * dates.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.foundation.ICSParts;
import com.prilelia.desktop.model.RecurrenceFreqType;
import com.prilelia.desktop.model.db.ParsedRecurrence;
import com.prilelia.desktop.model.db.SimpleEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Reads the iCalendar recurrence text of an event (DTSTART, DTEND, RRULE and EXDATE lines, as
 * ParsedRecurrence.createRecurrenceString writes it) and lists the occurrences of a rule.
 */
public final class RecurrenceParser {
    /**
     * The index is the Calendar day-of-week minus one: Calendar.SUNDAY (1) maps to "SU" and
     * Calendar.SATURDAY (7) to "SA". Both format and indexOf rely on this order.
     */
    private static final String[] DAY_CODES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    /**
     * Upper bound on the periods getInstances scans, so an open-ended rule whose window lies
     * beyond every reachable occurrence still ends. For a daily rule with interval 1 this is about
     * 273 years.
     */
    private static final int MAX_PERIODS = 100000;

    /**
     * The recurrence text of the rule for the event: DTSTART and DTEND in the event's zone (dates
     * only when they have no time), the RRULE and an EXDATE line per excluded date.
     */
    public static String format(ParsedRecurrence r, SimpleEvent event, CalendarData calendarData) {
        // A zone made only of whitespace counts as none and falls back to the calendar's zone.
        String zoneId = event.getStartTimeZone() != null && !event.getStartTimeZone().trim().isEmpty()
                ? event.getStartTimeZone() : calendarData.getTimeZoneId();
        TimeZone zone = TimeZone.getTimeZone(zoneId);
        TimeZone dateZone = calendarData.getAllDayTimeZone();
        // Times stored in the recurrence win; the event's own times fill in only where those are
        // null.
        Date start = r.getStartDateTime() != null ? r.getStartDateTime() : event.getStartTime();
        Date end = r.getEndDateTime() != null ? r.getEndDateTime() : event.getEndTime();
        StringBuilder sb = new StringBuilder();
        appendDate(sb, "DTSTART", start, r.isStartHasTime(), zoneId, zone, dateZone);
        appendDate(sb, "DTEND", end, r.isEndHasTime(), zoneId, zone, dateZone);
        // A missing frequency is written as DAILY, so the text always carries the FREQ that
        // parseRule requires.
        sb.append("RRULE:FREQ=").append(r.getFreq() != null ? r.getFreq().name() : RecurrenceFreqType.DAILY.name());
        // Interval 1 is left out, and so is 0 or a negative value; parseRule reads a missing
        // interval back as 1.
        if (r.getInterval() > 1) {
            sb.append(";INTERVAL=").append(r.getInterval());
        }
        // COUNT wins over UNTIL, so the two are never written together.
        if (r.getCountlimit() > 0) {
            sb.append(";COUNT=").append(r.getCountlimit());
        } else if (r.getUntilDatetime() != null) {
            // UNTIL follows the form of DTSTART. A timed start gets a UTC stamp such as
            // 20240131T230000Z. An all-day start gets a plain date in the all-day zone, which
            // parseRule later widens to the end of that day.
            sb.append(";UNTIL=").append(r.isStartHasTime()
                    ? format(r.getUntilDatetime(), "yyyyMMdd'T'HHmmss'Z'", TimeZone.getTimeZone("UTC"))
                    : format(r.getUntilDatetime(), "yyyyMMdd", dateZone));
        }
        // Weekdays are written only for weekly and monthly rules; for other frequencies the
        // selection is not written.
        if (r.isWeekdaySelected() && (r.getFreq() == RecurrenceFreqType.WEEKLY || r.getFreq() == RecurrenceFreqType.MONTHLY)) {
            StringBuilder days = new StringBuilder();
            // Walks from Sunday to Saturday, so with Monday and Wednesday active the text becomes
            // BYDAY=MO,WE.
            for (int day = java.util.Calendar.SUNDAY; day <= java.util.Calendar.SATURDAY; day++) {
                if (r.isActiveOnWeekday(day)) {
                    days.append(days.length() > 0 ? "," : "").append(DAY_CODES[day - 1]);
                }
            }
            sb.append(";BYDAY=").append(days);
            // The month week is written as BYSETPOS, for example 2 for the second or -1 for the
            // last; parseRule reads it back into monthWeek.
            if (r.getFreq() == RecurrenceFreqType.MONTHLY && r.getMonthWeek() != 0) {
                sb.append(";BYSETPOS=").append(r.getMonthWeek());
            }
        }
        sb.append('\n');
        // Exception dates use the start's hasTime, so they are written in the same form as
        // DTSTART, which is the form getInstances matches them in.
        for (Date exception : r.get_exceptionDates()) {
            appendDate(sb, "EXDATE", exception, r.isStartHasTime(), zoneId, zone, dateZone);
        }
        return sb.toString();
    }

    /**
     * A null date writes no line at all. A timed date names its zone in TZID, while a date-only
     * value is written in the all-day zone.
     */
    private static void appendDate(StringBuilder sb, String name, Date date, boolean hasTime, String zoneId, TimeZone zone, TimeZone dateZone) {
        if (date == null) {
            return;
        }
        if (hasTime) {
            sb.append(name).append(";TZID=").append(zoneId).append(':').append(format(date, "yyyyMMdd'T'HHmmss", zone));
        } else {
            sb.append(name).append(";VALUE=DATE:").append(format(date, "yyyyMMdd", dateZone));
        }
        sb.append('\n');
    }

    private static String format(Date date, String pattern, TimeZone zone) {
        // A new formatter is made on each call, because a SimpleDateFormat keeps parsing state and
        // is not meant to be shared between threads. Locale.ENGLISH fixes the digits whatever the
        // default locale is.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /**
     * @param startTime the start used when the text has no DTSTART line
     * @param endTime   the end used when the text has no DTEND line
     * @throws ParseException when the text has no readable RRULE
     */
    public ParsedRecurrence parse(String recurrence, CalendarData calendarData, Date startTime, Date endTime) throws ParseException {
        // Start and end default to the given times and are replaced only by DTSTART or DTEND
        // lines.
        ParsedRecurrence r = new ParsedRecurrence();
        r.setStartDateTime(startTime);
        r.setEndDateTime(endTime);
        TimeZone zone = calendarData.getTimeZone();
        String rule = null;
        List<String[]> exdates = new ArrayList<>();
        // Null text is treated as empty, which then fails the RRULE check below. Lines may end in
        // \n or \r\n.
        for (String line : (recurrence == null ? "" : recurrence).split("\\r?\\n")) {
            line = line.trim();
            int colon = line.indexOf(':');
            // A line without a colon is taken as a bare rule when it contains FREQ=, as in
            // "FREQ=WEEKLY;BYDAY=MO". Any other line without a colon is ignored.
            if (colon < 0) {
                if (line.toUpperCase(Locale.ENGLISH).contains("FREQ=")) {
                    rule = line;
                }
                continue;
            }
            // Splits at the first colon only. For example, "DTSTART;TZID=UTC:20240105T100000"
            // gives the name DTSTART, the parameter TZID=UTC and the value 20240105T100000.
            String[] head = line.substring(0, colon).split(";");
            String value = line.substring(colon + 1).trim();
            Map<String, String> params = params(head);
            switch (head[0].trim().toUpperCase(Locale.ENGLISH)) {
                case "RRULE":
                    // When several rule lines appear, the last one wins; the same holds for
                    // repeated DTSTART or DTEND lines.
                    rule = value;
                    break;
                case "DTSTART":
                    r.setStartDateTime(parseDate(value, params, zone, calendarData));
                    r.setStartHasTime(!isDateOnly(value, params));
                    break;
                case "DTEND":
                    r.setEndDateTime(parseDate(value, params, zone, calendarData));
                    r.setEndHasTime(!isDateOnly(value, params));
                    break;
                case "EXDATE":
                    // One EXDATE line may list several comma-separated dates. Each date keeps the
                    // line's TZID and VALUE, and parsing them waits until the rule is read.
                    for (String v : value.split(",")) {
                        exdates.add(new String[]{v.trim(), params.get("TZID"), params.get("VALUE")});
                    }
                    break;
                default:
                    break;
            }
        }
        // Text without a rule fails here, before any EXDATE is parsed.
        if (rule == null) {
            throw new ParseException("No RRULE in recurrence: " + recurrence, 0);
        }
        parseRule(r, rule, zone, calendarData);
        for (String[] exdate : exdates) {
            Map<String, String> params = new HashMap<>();
            if (exdate[1] != null) {
                params.put("TZID", exdate[1]);
            }
            if (exdate[2] != null) {
                params.put("VALUE", exdate[2]);
            }
            // An unreadable EXDATE throws ParseException, and the whole parse fails.
            r.get_exceptionDates().add(parseDate(exdate[0], params, zone, calendarData));
        }
        return r;
    }

    /**
     * Puts the date of an iCalendar DTSTART or DTEND property into the start (or with isEnd the
     * end) of the recurrence; its TZID wins over the zone. Without a property nothing changes.
     */
    public void parse(CalendarData calendarData, ParsedRecurrence target, boolean isEnd, ICSParts.Property property, TimeZone zone) throws ParseException {
        if (property == null) {
            return;
        }
        // The TZID in the property's parameters wins over the given zone, and a date-only value is
        // read in the all-day zone instead.
        Date date = parseDate(property.getValue(), property.getParams(), zone, calendarData);
        boolean hasTime = !isDateOnly(property.getValue(), property.getParams());
        if (isEnd) {
            target.setEndDateTime(date);
            target.setEndHasTime(hasTime);
        } else {
            target.setStartDateTime(date);
            target.setStartHasTime(hasTime);
        }
    }

    /**
     * Parameters without '=' or with an empty name are dropped. Names are upper-cased, while
     * values keep their case.
     */
    private static Map<String, String> params(String[] head) {
        Map<String, String> params = new HashMap<>();
        for (int i = 1; i < head.length; i++) {
            int eq = head[i].indexOf('=');
            if (eq > 0) {
                params.put(head[i].substring(0, eq).trim().toUpperCase(Locale.ENGLISH), head[i].substring(eq + 1).trim());
            }
        }
        return params;
    }

    private static void parseRule(ParsedRecurrence r, String rule, TimeZone zone, CalendarData calendarData) throws ParseException {
        // The weekday selection is cleared first, so days from an earlier rule do not mix with
        // this rule's BYDAY.
        r.clearRecDays();
        int setPos = 0;
        for (String part : rule.split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = part.substring(0, eq).trim().toUpperCase(Locale.ENGLISH);
            // Values are upper-cased as well, so "freq=weekly" reads the same as "FREQ=WEEKLY".
            String value = part.substring(eq + 1).trim().toUpperCase(Locale.ENGLISH);
            try {
                switch (key) {
                    case "FREQ":
                        r.setFreq(RecurrenceFreqType.valueOf(value));
                        break;
                    case "INTERVAL":
                        // INTERVAL=0 or a negative interval is read as 1.
                        r.setInterval(Math.max(1, Integer.parseInt(value)));
                        break;
                    case "COUNT":
                        r.setCountlimit(Integer.parseInt(value));
                        break;
                    case "UNTIL":
                        Date until = parseDate(value, Collections.emptyMap(), zone, calendarData);
                        // For example, UNTIL=20240131 becomes 31 January at 23:59:59.999 in the
                        // all-day zone, one millisecond before the next day starts.
                        if (value.length() == 8) {
                            // A date-only UNTIL includes the whole day.
                            GregorianCalendar c = new GregorianCalendar(calendarData.getAllDayTimeZone());
                            c.setTime(until);
                            c.add(java.util.Calendar.DATE, 1);
                            until = new Date(c.getTimeInMillis() - 1);
                        }
                        r.setUntilDatetime(until);
                        break;
                    case "BYDAY":
                        for (String day : value.split(",")) {
                            day = day.trim();
                            // The last two characters are the weekday code, and anything before
                            // them is the ordinal. "-1FR" gives Friday with monthWeek -1, and
                            // "+2MO" gives Monday with 2. A part shorter than two characters ends
                            // in the catch below.
                            String code = day.substring(day.length() - 2);
                            String ordinal = day.substring(0, day.length() - 2).replace("+", "");
                            // indexOf returns -1 for an unknown code, so weekday 0 marks it. Known
                            // codes give 1 to 7, the Calendar day-of-week numbers.
                            int weekday = indexOf(code) + 1;
                            if (weekday == 0) {
                                throw new ParseException("Unknown weekday in " + rule, 0);
                            }
                            r.setActiveOnWeekday(weekday, true);
                            // When several days carry ordinals, the last one sets monthWeek.
                            if (!ordinal.isEmpty()) {
                                r.setMonthWeek(Integer.parseInt(ordinal));
                            }
                        }
                        break;
                    case "BYSETPOS":
                        // Only the first BYSETPOS value is used, and it is applied after the loop.
                        setPos = Integer.parseInt(value.split(",")[0].trim());
                        break;
                    default:
                        break;
                }
            } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
                throw new ParseException("Unreadable rule part " + part, 0);
            }
        }
        // An ordinal from BYDAY wins; BYSETPOS fills monthWeek only while it is still 0.
        if (setPos != 0 && r.getMonthWeek() == 0) {
            r.setMonthWeek(setPos);
        }
        // A rule without FREQ is rejected, but only after all its parts have been read.
        if (r.getFreq() == null) {
            throw new ParseException("No FREQ in " + rule, 0);
        }
    }

    private static int indexOf(String code) {
        for (int i = 0; i < DAY_CODES.length; i++) {
            if (DAY_CODES[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A value counts as a date when VALUE=DATE is given or when it is exactly eight characters
     * long, as in 20240105.
     */
    static boolean isDateOnly(String value, Map<String, String> params) {
        return "DATE".equalsIgnoreCase(params.get("VALUE")) || value.trim().length() == 8;
    }

    /**
     * Reads an iCalendar date or date-time: "20240105" (midnight in the all-day zone),
     * "20240105T100000Z" (UTC) or "20240105T100000" (in TZID, else in the given zone).
     */
    static Date parseDate(String value, Map<String, String> params, TimeZone zone, CalendarData calendarData) throws ParseException {
        value = value.trim();
        SimpleDateFormat format;
        if (isDateOnly(value, params)) {
            format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            format.setTimeZone(calendarData.getAllDayTimeZone());
            // With VALUE=DATE, a longer value keeps only its first eight characters, so
            // "20240105T000000" reads as 5 January.
            value = value.substring(0, Math.min(8, value.length()));
        } else if (value.endsWith("Z")) {
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.ENGLISH);
            String tzid = params.get("TZID");
            // Quotes around a TZID, as in TZID="UTC", are removed before the zone is looked up.
            format.setTimeZone(tzid != null ? TimeZone.getTimeZone(tzid.replace("\"", "")) : zone);
        }
        // Strict parsing: an impossible date such as 20240230 throws instead of rolling over into
        // March.
        format.setLenient(false);
        return format.parse(value);
    }

    /**
     * The starts of the occurrences that overlap [from, to), in start order, without the excluded
     * dates. Weekly rules count weeks from Monday; a monthly rule with monthWeek picks the n-th
     * (or with -1 the last) day of the month that falls on a selected weekday.
     *
     * @param zone the zone whose wall clock the occurrences keep
     */
    public static List<Date> getInstances(ParsedRecurrence r, TimeZone zone, Date from, Date to) {
        List<Date> result = new ArrayList<>();
        Date start = r.getStartDateTime();
        // Without a start or a frequency there is nothing to expand, so the list is empty.
        if (start == null || r.getFreq() == null) {
            return result;
        }
        // The event's length, with an end before the start counted as 0. It decides both how far
        // back the search starts and whether an occurrence still overlaps from.
        long duration = r.getEndDateTime() != null ? Math.max(0, r.getEndDateTime().getTime() - start.getTime()) : 0;
        int interval = Math.max(1, r.getInterval());
        boolean allDay = !r.isStartHasTime();
        Set<Long> excluded = new HashSet<>();
        // For all-day rules, exclusions are matched by calendar day in the zone, so an exception
        // at any time of that day drops the occurrence. Timed exclusions must match to the
        // millisecond.
        for (Date exception : r.get_exceptionDates()) {
            if (exception != null) {
                excluded.add(key(exception, allDay, zone));
            }
        }
        GregorianCalendar base = new GregorianCalendar(zone);
        base.setTime(start);
        int count = 0;
        // With COUNT, the scan must begin at period 0, because every occurrence from the start
        // uses up the count. Otherwise firstPeriod skips ahead to just before from minus the
        // duration, so an occurrence that began earlier but is still running is found.
        long period = r.getCountlimit() > 0 ? 0 : firstPeriod(r.getFreq(), base, zone, new Date(from.getTime() - duration), interval);
        // Each pass covers one period of interval units. Occurrences come out in ascending order,
        // which lets the checks below return early.
        for (int guard = 0; guard < MAX_PERIODS; guard++, period++) {
            for (Date occurrence : occurrences(r, base, zone, period * interval)) {
                // Period 0 can hold dates before the start, such as earlier weekdays of the
                // start's week or an earlier day of the start's month; these are not occurrences.
                if (occurrence.before(start)) {
                    continue;
                }
                if (r.getUntilDatetime() != null && occurrence.after(r.getUntilDatetime())) {
                    return result;
                }
                // Counting happens before the window and exclusion checks, so occurrences before
                // from and excluded dates still use up COUNT. For example, with COUNT=3 and the
                // second date excluded, only the first and third dates are returned.
                count++;
                if (r.getCountlimit() > 0 && count > r.getCountlimit()) {
                    return result;
                }
                if (!occurrence.before(to)) {
                    return result;
                }
                // An occurrence without a duration must start at or after from; one with a
                // duration only has to end after from.
                boolean overlaps = duration == 0 ? !occurrence.before(from) : occurrence.getTime() + duration > from.getTime();
                if (overlaps && !excluded.contains(key(occurrence, allDay, zone))) {
                    result.add(occurrence);
                }
            }
        }
        return result;
    }

    /**
     * The all-day key packs the zone's calendar date as year*10000 + month*100 + day, using
     * Calendar's zero-based month. For example, 5 January 2024 becomes 20240005; the key only
     * needs to be unique per day.
     */
    private static long key(Date date, boolean allDay, TimeZone zone) {
        if (!allDay) {
            return date.getTime();
        }
        GregorianCalendar c = new GregorianCalendar(zone);
        c.setTime(date);
        return c.get(java.util.Calendar.YEAR) * 10000L + c.get(java.util.Calendar.MONTH) * 100L + c.get(java.util.Calendar.DAY_OF_MONTH);
    }

    /**
     * The period to start from so that no occurrence ending after the given date is skipped; one
     * period less than the estimate keeps a margin for daylight saving shifts.
     */
    private static long firstPeriod(RecurrenceFreqType freq, GregorianCalendar base, TimeZone zone, Date date, int interval) {
        long diff = date.getTime() - base.getTimeInMillis();
        // The window begins at or before the start, so scanning starts at period 0.
        if (diff <= 0) {
            return 0;
        }
        GregorianCalendar c = new GregorianCalendar(zone);
        c.setTime(date);
        long units;
        switch (freq) {
            case DAILY:
                // Day and week counts come from elapsed milliseconds, while month and year counts
                // compare calendar fields in the zone.
                units = diff / 86400000L;
                break;
            case WEEKLY:
                units = diff / (7 * 86400000L);
                break;
            case MONTHLY:
                units = (c.get(java.util.Calendar.YEAR) - base.get(java.util.Calendar.YEAR)) * 12L
                        + c.get(java.util.Calendar.MONTH) - base.get(java.util.Calendar.MONTH);
                break;
            default:
                units = c.get(java.util.Calendar.YEAR) - base.get(java.util.Calendar.YEAR);
                break;
        }
        // Units become periods by dividing by the interval, less one as a margin. For example, a
        // daily rule with interval 2 and a date 10 days after the start gives 10 / 2 - 1 = 4, so
        // scanning begins 8 days after the start.
        return Math.max(0, units / interval - 1);
    }

    /**
     * The occurrences of one period, offset units (days, weeks, months or years) after the start.
     */
    private static List<Date> occurrences(ParsedRecurrence r, GregorianCalendar base, TimeZone zone, long offset) {
        List<Date> list = new ArrayList<>();
        // Works on a copy, so base stays at the start for every period.
        GregorianCalendar c = (GregorianCalendar) base.clone();
        switch (r.getFreq()) {
            case DAILY:
                // Adding calendar days keeps the start's wall-clock time in the zone across
                // daylight saving changes, which adding 24 hours would not.
                c.add(java.util.Calendar.DATE, (int) offset);
                list.add(c.getTime());
                break;
            case WEEKLY: {
                // Counts the days back to Monday: Monday (2) gives 0, Saturday (7) gives 5 and
                // Sunday (1) gives 6.
                int sinceMonday = (c.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7;
                c.add(java.util.Calendar.DATE, (int) (offset * 7) - sinceMonday);
                for (int i = 0; i < 7; i++) {
                    // i from 0 to 6 maps to Monday (2) through Saturday (7) and then Sunday (1),
                    // so a week's dates come out in order.
                    int weekday = (java.util.Calendar.MONDAY + i - 1) % 7 + 1;
                    // Without a weekday selection, a weekly rule repeats on the start's own
                    // weekday.
                    if (r.isWeekdaySelected() ? r.isActiveOnWeekday(weekday) : weekday == base.get(java.util.Calendar.DAY_OF_WEEK)) {
                        GregorianCalendar day = (GregorianCalendar) c.clone();
                        day.add(java.util.Calendar.DATE, i);
                        list.add(day.getTime());
                    }
                }
                break;
            }
            case MONTHLY: {
                // The day is set to 1 before the months are added, so a start on 31 January moves
                // to 1 February instead of being clamped to the last day of February. The day
                // check below then skips February.
                c.set(java.util.Calendar.DAY_OF_MONTH, 1);
                c.add(java.util.Calendar.MONTH, (int) offset);
                int days = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
                if (r.getMonthWeek() != 0 && r.isWeekdaySelected()) {
                    List<Integer> matching = new ArrayList<>();
                    // Collects every day of the month that falls on any selected weekday. For
                    // example, with Monday and Tuesday selected and monthWeek 1, the first Monday
                    // or Tuesday is taken.
                    for (int d = 1; d <= days; d++) {
                        c.set(java.util.Calendar.DAY_OF_MONTH, d);
                        if (r.isActiveOnWeekday(c.get(java.util.Calendar.DAY_OF_WEEK))) {
                            matching.add(d);
                        }
                    }
                    // A positive monthWeek counts from the front and a negative one from the back,
                    // so -1 gives the last matching day, at position size - 1 in the list.
                    int index = r.getMonthWeek() > 0 ? r.getMonthWeek() - 1 : matching.size() + r.getMonthWeek();
                    // A month without enough matches, such as a fifth Monday in a month with four,
                    // has no occurrence.
                    if (index >= 0 && index < matching.size()) {
                        c.set(java.util.Calendar.DAY_OF_MONTH, matching.get(index));
                        list.add(c.getTime());
                    }
                } else if (base.get(java.util.Calendar.DAY_OF_MONTH) <= days) {
                    c.set(java.util.Calendar.DAY_OF_MONTH, base.get(java.util.Calendar.DAY_OF_MONTH));
                    list.add(c.getTime());
                }
                break;
            }
            default: {
                // Yearly rules keep the month and move only the year, so a start on 29 February
                // recurs only in leap years.
                c.set(java.util.Calendar.DAY_OF_MONTH, 1);
                c.add(java.util.Calendar.YEAR, (int) offset);
                if (base.get(java.util.Calendar.DAY_OF_MONTH) <= c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)) {
                    c.set(java.util.Calendar.DAY_OF_MONTH, base.get(java.util.Calendar.DAY_OF_MONTH));
                    list.add(c.getTime());
                }
                break;
            }
        }
        return list;
    }
}
