/*
 * Persisted task holding its place in a list tree, due day and time, reminders, recurrence and
 * sync bookkeeping. The data lives in public fields the database maps. _thistaskslist links the
 * task to its loaded GTasksList, and getParent, getIndent, isHasChildren and getColor read through
 * it, so they give null, 0 or false for an unattached task. Due days are stored as day strings and
 * turned into Dates per time zone on demand. Completing a recurring task parses the note tags and
 * moves the due day instead of closing the task. moved and the old* fields record where a task was
 * before a move, and needsUpload marks it for the next sync.
 */
package com.prilelia.desktop.model.db;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.exchange.json.GraphCheckListItem;
import com.prilelia.common.reminders.ReminderSettings;
import com.prilelia.desktop.model.RecurrenceFreqType;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.DateFormats;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * A task of a task list (fkTasksList). Subtasks point at their parent with parentId, and
 * prevTaskPk names the task they follow. The due date is a day ("yyyyMMdd") with an optional
 * time. The recurrence is kept in the note as "[rr:...]" and "[runtil:...]" tags. reminders holds
 * the reminders as ";"-joined entries: "A" and a time in milliseconds, or "R" and minutes before
 * the due time.
 */
@Entity
public class GTasksTask implements DbEntity, Task2, CategorizedEvent, Cloneable {

    /**
     * Captures everything between "[rr:" and the next "]", so the tag content can never contain
     * "]".
     */
    private static final Pattern RECURRENCE_TAG = Pattern.compile("\\[rr:([^\\]]*)\\]");
    private static final Pattern UNTIL_TAG = Pattern.compile("\\[runtil:([^\\]]*)\\]");
    /**
     * Both dueDate and dtstart use this fixed-width pattern of four-digit year, month and day with
     * no separators, so such strings sort in date order.
     */
    private static final String DUE_FORMAT = "yyyyMMdd";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkTasksList;
    public String identifier;
    @Column(length = 32000)
    public String name;
    @Column(length = 32000)
    public String note;
    public boolean html;
    public int priority;
    public boolean completed;
    /**
     * Set and cleared by setCompleted, but only when completed actually changes.
     */
    public Date completedDate;
    public boolean deleted;
    /**
     * Set by edits that must reach the server; GTasksList.performUpload saves the tasks that have
     * it.
     */
    public boolean needsUpload;
    public String lastmodified;
    /**
     * Pk of the parent task in the same list; 0 for a top-level task.
     */
    public int parentId;
    /**
     * Pk of the sibling right before this one, 0 when first among its siblings;
     * GTasksList.fixPrevTaskConnections rebuilds it from list order.
     */
    public int prevTaskPk;
    /**
     * oldfkTasksList is set by setFkTasksList on the first move and reset by clearMoved;
     * oldPrevTaskPk is set by fixPrevTaskConnections when prevTaskPk changes.
     */
    public int oldfkTasksList;
    public int oldparentId;
    public int oldPrevTaskPk;
    /**
     * Day string in DUE_FORMAT; null or blank means no due date, which also hides any due time.
     */
    public String dueDate;
    /**
     * dueHour and dueMinute are read only when hasDueTime is set and there is a due day.
     */
    public int dueHour;
    public int dueMinute;
    public boolean hasDueTime;
    public String dtstart;
    public String url;
    public String labels;
    public String sourcelist;
    public String exchangeCategories;
    @Column(length = 32000)
    public String exchangeChecklistItems;
    public boolean collapsed;
    public boolean moved;
    public String reminders;

    /**
     * The identifier of the parent task as the server sent it, resolved to parentId after a
     * download.
     */
    @Transient
    public String _relatedTo;
    /**
     * The loaded list holding this task. It is not persisted, so it must be set after loading for
     * tree navigation and colour.
     */
    @Transient
    public GTasksList _thistaskslist;
    @Transient
    public List<GTasksTaskLink> _links;

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    @Override
    public int getFkTasksList() {
        return fkTasksList;
    }

    public void setFkTasksList(int fkTasksList) {
        this.fkTasksList = fkTasksList;
    }

    /**
     * Moves the task to list pk, remembering the old list for the upload.
     */
    public void setFkTasksList(int fkTasksList, GTasksList list) {
        // The first move stores the list the task came from; later moves before clearMoved keep
        // that first list. Example: moving from 5 to 7 and then to 9 leaves oldfkTasksList at 5.
        if (this.fkTasksList != fkTasksList) {
            if (!this.moved) {
                this.oldfkTasksList = this.fkTasksList;
            }
            this.moved = true;
        }
        // The list reference is replaced even when the pk is unchanged.
        this.fkTasksList = fkTasksList;
        this._thistaskslist = list;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return name;
    }

    public void setTitle(String title) {
        this.name = title;
    }

    @Override
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isHtml() {
        return html;
    }

    public void setHtml(boolean html) {
        this.html = html;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        // The date is stamped only on a real change, so completing an already completed task keeps
        // its first completion date.
        if (completed != this.completed) {
            this.completedDate = completed ? new Date() : null;
        }
        this.completed = completed;
    }

    public Date getCompletedDate() {
        return completedDate;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    @Override
    public boolean isNeedsUpload() {
        return needsUpload;
    }

    public void setNeedsUpload(boolean needsUpload) {
        this.needsUpload = needsUpload;
    }

    public String getLastmodified() {
        return lastmodified;
    }

    public void setLastmodified(String lastmodified) {
        this.lastmodified = lastmodified;
    }

    @Override
    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getPrevTaskPk() {
        return prevTaskPk;
    }

    public void setPrevTaskPk(int prevTaskPk) {
        this.prevTaskPk = prevTaskPk;
    }

    public int getOldfkTasksList() {
        return oldfkTasksList;
    }

    public void setOldfkTasksList(int oldfkTasksList) {
        this.oldfkTasksList = oldfkTasksList;
    }

    public int getOldparentId() {
        return oldparentId;
    }

    public void setOldparentId(int oldparentId) {
        this.oldparentId = oldparentId;
    }

    public int getOldPrevTaskPk() {
        return oldPrevTaskPk;
    }

    public void setOldPrevTaskPk(int oldPrevTaskPk) {
        this.oldPrevTaskPk = oldPrevTaskPk;
    }

    @Override
    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public int getDueHour() {
        return dueHour;
    }

    public void setDueHour(int dueHour) {
        this.dueHour = dueHour;
    }

    public int getDueMinute() {
        return dueMinute;
    }

    public void setDueMinute(int dueMinute) {
        this.dueMinute = dueMinute;
    }

    @Override
    public boolean isHasDueTime() {
        // A due time without a due day counts as absent.
        return hasDueTime && isHasDueDate();
    }

    public void setHasDueTime(boolean hasDueTime) {
        this.hasDueTime = hasDueTime;
    }

    public String getDtstart() {
        return dtstart;
    }

    public void setDtstart(String dtstart) {
        this.dtstart = dtstart;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLabels() {
        return labels;
    }

    public void setLabels(String labels) {
        this.labels = labels;
    }

    public String getSourcelist() {
        return sourcelist;
    }

    public void setSourcelist(String sourcelist) {
        this.sourcelist = sourcelist;
    }

    public String getExchangeCategories() {
        return exchangeCategories;
    }

    public void setExchangeCategories(String exchangeCategories) {
        this.exchangeCategories = exchangeCategories;
    }

    public String getExchangeChecklistItems() {
        return exchangeChecklistItems;
    }

    public void setExchangeChecklistItems(String exchangeChecklistItems) {
        this.exchangeChecklistItems = exchangeChecklistItems;
    }

    /**
     * The checklist items kept as a JSON array in exchangeChecklistItems; empty when there are
     * none.
     */
    public List<GraphCheckListItem> getExchangeChecklistItemsAsObjects() throws IOException {
        // A blank or null value gives an empty mutable list without parsing.
        if (StringUtils.isBlank(exchangeChecklistItems)) {
            return new ArrayList<>();
        }
        // The array is copied into an ArrayList so callers can add and remove items; malformed
        // JSON throws an IOException.
        return new ArrayList<>(Arrays.asList(new ObjectMapper().readValue(exchangeChecklistItems, GraphCheckListItem[].class)));
    }

    @Override
    public boolean isCollapsed() {
        return collapsed;
    }

    @Override
    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public boolean isMoved() {
        return moved;
    }

    public void clearMoved() {
        // Both move markers reset together, so the next move records its own origin again.
        moved = false;
        oldfkTasksList = 0;
    }

    public String get_relatedTo() {
        return _relatedTo;
    }

    public void set_relatedTo(String relatedTo) {
        this._relatedTo = relatedTo;
    }

    public GTasksList get_thistaskslist() {
        return _thistaskslist;
    }

    public void set_thistaskslist(GTasksList list) {
        this._thistaskslist = list;
    }

    /**
     * The links, read from table GTasksTaskLink on first use.
     */
    public List<GTasksTaskLink> getLinks() {
        // Reads once and caches the result, even when empty. A task without a pk yet gets an empty
        // list without a query, and setLinks replaces the cache.
        if (_links == null) {
            _links = pk > 0
                    ? new ArrayList<>(DatabaseAccess.getInstance().findWhere(GTasksTaskLink.class, "fkTask=?", pk))
                    : new ArrayList<>();
        }
        return _links;
    }

    public void setLinks(List<GTasksTaskLink> links) {
        this._links = links;
    }

    /**
     * The parent task in the same list, or null.
     */
    public GTasksTask getParent() {
        // Also null when parentId names a task that is not loaded in the list.
        if (parentId == 0 || _thistaskslist == null) {
            return null;
        }
        return _thistaskslist.getTaskWithPk(parentId);
    }

    @Override
    public int getIndent() {
        int indent = 0;
        GTasksTask parent = getParent();
        // The walk ends after 32 steps, so a parent chain that loops back returns 32 instead of
        // running forever.
        while (parent != null && indent < 32) {
            indent++;
            parent = parent.getParent();
        }
        return indent;
    }

    @Override
    public boolean isHasChildren() {
        if (_thistaskslist == null) {
            return false;
        }
        for (GTasksTask task : _thistaskslist.get_tasks()) {
            // pk 0 is excluded so an unsaved task does not count every top-level task (parentId 0)
            // as its child.
            if (task.parentId == pk && pk != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isHasNote() {
        // A note holding only recurrence tags counts as no note.
        return StringUtils.isNotBlank(getDisplayNote());
    }

    /**
     * The note without the recurrence tags.
     */
    @Override
    public String getDisplayNote() {
        if (note == null) {
            return null;
        }
        // Removes every rr and runtil tag, then trims, e.g. "Buy milk [rr:1;W;0]" gives "Buy
        // milk".
        String text = RECURRENCE_TAG.matcher(note).replaceAll("");
        return UNTIL_TAG.matcher(text).replaceAll("").trim();
    }

    public String getNameWithoutPriority() {
        return name;
    }

    @Override
    public String getDisplayTitle(CalendarData calendarData) {
        return getDisplayTitleWithPriority(calendarData);
    }

    @Override
    public String getDisplayTitleWithoutPriority(CalendarData calendarData) {
        return StringUtils.defaultString(name);
    }

    /**
     * The title preceded by one '!' per priority level.
     */
    @Override
    public String getDisplayTitleWithPriority(CalendarData calendarData) {
        // Negative priorities count as none. Example: priority 2 and name "Call" give "!! Call",
        // priority 0 gives "Call", and a null name becomes empty.
        return StringUtils.repeat("!", Math.max(0, priority)) + (priority > 0 ? " " : "") + StringUtils.defaultString(name);
    }

    @Override
    public int getColor() {
        // Tasks take their list's colour, or 0 when not attached to one.
        return _thistaskslist != null ? _thistaskslist.getColor() : 0;
    }

    @Override
    public boolean isHasDueDate() {
        return StringUtils.isNotBlank(dueDate);
    }

    @Override
    public Date getDueDateAsDate(TimeZone timeZone) {
        if (!isHasDueDate()) {
            return null;
        }
        try {
            // Parses the day as midnight in the given zone, or the default zone when null; an
            // unparsable value is printed and gives null.
            SimpleDateFormat format = new SimpleDateFormat(DUE_FORMAT, Locale.ENGLISH);
            format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
            return format.parse(dueDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Date getDueDateAndTimeAsDate(TimeZone timeZone) {
        Date day = getDueDateAsDate(timeZone);
        if (day == null || !isHasDueTime()) {
            return day;
        }
        // Sets hour and minute on that midnight; seconds and milliseconds stay 0 from the parse.
        Calendar calendar = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
        calendar.setTime(day);
        calendar.set(Calendar.HOUR_OF_DAY, dueHour);
        calendar.set(Calendar.MINUTE, dueMinute);
        return calendar.getTime();
    }

    public Date getDtstartDateAsDate(TimeZone timeZone) {
        if (StringUtils.isBlank(dtstart)) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(DUE_FORMAT, Locale.ENGLISH);
            format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
            return format.parse(dtstart);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setDtstartFromDate(CalendarData calendarData, Date date) {
        // calendarData is read only for a non-null date.
        dtstart = date == null ? null : formatDay(date, calendarData.getTimeZone());
    }

    /**
     * Sets the due day, and with hasTime the due time, from a date in the default time zone; null
     * clears them.
     */
    public void setDueDateFromDate(Date date, boolean hasTime) {
        if (date == null) {
            dueDate = null;
            hasDueTime = false;
            return;
        }
        // Unlike setDtstartFromDate this always uses the default zone. With hasTime false, dueHour
        // and dueMinute keep their old values but are ignored.
        dueDate = formatDay(date, TimeZone.getDefault());
        hasDueTime = hasTime;
        if (hasTime) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            dueHour = calendar.get(Calendar.HOUR_OF_DAY);
            dueMinute = calendar.get(Calendar.MINUTE);
        }
    }

    /**
     * Sets the due day from a server date that means midnight GMT of the day.
     */
    public void setDueDateFromGMTDate(Date date) {
        // Formatting in GMT keeps the server's day whatever the local zone; in a zone west of GMT
        // that midnight would format as the previous day. hasDueTime is left unchanged.
        dueDate = date == null ? null : formatDay(date, TimeZone.getTimeZone("GMT"));
    }

    private static String formatDay(Date date, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(DUE_FORMAT, Locale.ENGLISH);
        format.setTimeZone(zone);
        return format.format(date);
    }

    /**
     * The due day in the medium date format, with the due time when it has one.
     */
    @Override
    public String getDueDateLabel(CalendarData calendarData) {
        TimeZone zone = calendarData != null ? calendarData.getTimeZone() : TimeZone.getDefault();
        Date due = getDueDateAndTimeAsDate(zone);
        if (due == null) {
            return "";
        }
        // Date-only when there is no due time; both styles follow the default locale.
        DateFormat format = isHasDueTime() ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                : DateFormat.getDateInstance(DateFormat.MEDIUM);
        format.setTimeZone(zone);
        return format.format(due);
    }

    /**
     * True when the task is due before date: before its day for tasks without time.
     */
    @Override
    public boolean isOverdueColor(Date date, CalendarData calendarData) {
        if (!isHasDueDate() || date == null) {
            return false;
        }
        TimeZone zone = calendarData != null ? calendarData.getTimeZone() : TimeZone.getDefault();
        if (isHasDueTime()) {
            // With a due time, the exact instant decides.
            return getDueDateAndTimeAsDate(zone).before(date);
        }
        // Without a time, the day strings are compared, so a task due today becomes overdue only
        // from the next day.
        return formatDay(date, zone).compareTo(dueDate) > 0;
    }

    @Override
    public boolean isAlldayOrTask() {
        return true;
    }

    @Override
    public Date getDate(TimeZone tz) {
        return getDueDateAndTimeAsDate(tz);
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public String getIntentPk() {
        // Key compared by isSameAs, so two tasks match when their pks match.
        return "t" + pk;
    }

    public boolean isRecurring() {
        // Only an rr tag marks a task as recurring; a runtil tag alone does not.
        return note != null && RECURRENCE_TAG.matcher(note).find();
    }

    /**
     * The recurrence of the "[rr:interval;freq;byCompletion(;monthWeek)(;Mo..Su flags)]" and
     * "[runtil:date]" tags of the note, or null when it has none.
     */
    public ParsedRecurrence parseIntoRecurrenceFromNotes(CalendarData calendarData) {
        if (note == null) {
            return null;
        }
        Matcher m = RECURRENCE_TAG.matcher(note);
        if (!m.find()) {
            return null;
        }
        // Example: "[rr:2;W;0;1010100]" gives interval 2, weekly, counted from the due day, active
        // Monday, Wednesday and Friday.
        String[] parts = m.group(1).split(";", -1);
        ParsedRecurrence r = new ParsedRecurrence();
        try {
            // A missing or unparsable interval becomes 1.
            r.interval = parts.length > 0 && !parts[0].isEmpty() ? Integer.parseInt(parts[0]) : 1;
        } catch (NumberFormatException e) {
            r.interval = 1;
        }
        String freq = parts.length > 1 ? parts[1] : "";
        // An unknown letter leaves freq null, so nextOccurrence returns null and completing the
        // task simply closes it.
        r.freq = "D".equals(freq) ? RecurrenceFreqType.DAILY : "W".equals(freq) ? RecurrenceFreqType.WEEKLY
                : "M".equals(freq) ? RecurrenceFreqType.MONTHLY : "Y".equals(freq) ? RecurrenceFreqType.YEARLY : null;
        r._byCompletionDate = parts.length > 2 && "1".equals(parts[2]);
        // Index of the weekday flags: 3, or 4 for monthly rules, where index 3 holds monthWeek.
        int dayFlags = 3;
        if (r.freq == RecurrenceFreqType.MONTHLY && parts.length > 3) {
            try {
                r.monthWeek = Integer.parseInt(parts[3]);
            } catch (NumberFormatException e) {
                r.monthWeek = 0;
            }
            dayFlags = 4;
        }
        // Flags are read only when exactly seven characters, Monday first; otherwise no weekday is
        // set here.
        if (parts.length > dayFlags && parts[dayFlags].length() == 7) {
            String flags = parts[dayFlags];
            int[] days = {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY,
                    Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
            for (int i = 0; i < 7; i++) {
                r.setActiveOnWeekday(days[i], flags.charAt(i) == '1');
            }
        }
        Matcher until = UNTIL_TAG.matcher(note);
        // The until date is parsed with calendarData's date format, so without calendarData no end
        // is set; a parse error leaves untilDatetime unset.
        if (until.find() && calendarData != null) {
            try {
                r.untilDatetime = calendarData.getDateFormat().parse(until.group(1));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        TimeZone zone = calendarData != null ? calendarData.getTimeZone() : TimeZone.getDefault();
        // Start and end both sit at the due moment, as a task has no duration.
        r.startDateTime = getDueDateAndTimeAsDate(zone);
        r.startHasTime = isHasDueTime();
        r.endDateTime = r.startDateTime;
        r.endHasTime = r.startHasTime;
        return r;
    }

    /**
     * The stored reminders; relative ones count back from the due time.
     */
    public List<Reminder> getRawReminders(TimeZone timeZone, CalendarData calendarData, boolean preferalarmslist, ReminderSettings reminderSettings) {
        List<Reminder> result = new ArrayList<>();
        if (StringUtils.isBlank(reminders)) {
            return result;
        }
        // Entries with unknown prefixes are skipped, and malformed numbers are printed and
        // skipped, so one bad entry does not lose the rest. Example: "R15;R60" gives two
        // reminders, 15 and 60 minutes before the due time.
        for (String entry : reminders.split(";")) {
            try {
                if (entry.startsWith("A")) {
                    result.add(new Reminder(new Date(Long.parseLong(entry.substring(1)))));
                } else if (entry.startsWith("R")) {
                    Reminder reminder = new Reminder();
                    reminder.setMinutes(Integer.parseInt(entry.substring(1)));
                    result.add(reminder);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Stores the reminder: its absolute time, or else its minutes before the due time.
     */
    public void addReminder(Reminder reminder, CalendarData calendarData) {
        // Appends without checking for duplicates, so adding the same reminder twice stores it
        // twice.
        String entry = reminder.getAbsoluteTime() != null ? "A" + reminder.getAbsoluteTime().getTime()
                : "R" + reminder.getInMinutes();
        reminders = StringUtils.isBlank(reminders) ? entry : reminders + ";" + entry;
    }

    public void clearReminders() {
        reminders = null;
    }

    @Override
    public boolean isHasReminders() {
        return StringUtils.isNotBlank(reminders);
    }

    /**
     * The reminder times; relative reminders need a due date.
     */
    @Override
    public List<Date> getReminders(TimeZone timeZone, ReminderSettings reminderSettings, boolean preferalarmslist, Calendar allDayReminderTime) {
        List<Date> result = new ArrayList<>();
        Date due = getDueDateAndTimeAsDate(timeZone);
        // Relative reminders are dropped when there is no due date; R30 on a task due at 9:00
        // gives 8:30. The result is sorted earliest first.
        for (Reminder reminder : getRawReminders(timeZone, null, preferalarmslist, reminderSettings)) {
            if (reminder.getAbsoluteTime() != null) {
                result.add(reminder.getAbsoluteTime());
            } else if (due != null) {
                // Minutes become milliseconds in long arithmetic, so large offsets do not overflow
                // int.
                result.add(new Date(due.getTime() - reminder.getInMinutes() * 60000L));
            }
        }
        Collections.sort(result);
        return result;
    }

    public List<Date> getPopupReminderTimes(CalendarData calendarData, ReminderSettings reminderSettings) {
        // calendarData must not be null here.
        return getReminders(calendarData.getTimeZone(), reminderSettings, true, null);
    }

    @Override
    public boolean isHasPastReminders(DateFormats dateFormats) {
        Date now = new Date();
        for (Date d : getReminders(TimeZone.getDefault(), null, true, null)) {
            // A reminder at exactly the current instant counts as past.
            if (!d.after(now)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setCompletedAndPerformUpload(boolean on, ColorUtils colorUtils, ConvertTranslations translations, CalendarData calendarData, boolean performupload) {
        // The recurrence check runs before the save, so the stored row already holds the moved due
        // day or the completed state.
        setCompletedAndCheckRecurrence(on, calendarData);
        needsUpload = true;
        DatabaseAccess.getInstance().save(this);
        // performUpload saves every pending task of the list and marks the list modified.
        if (performupload && _thistaskslist != null) {
            _thistaskslist.performUpload(colorUtils, translations, calendarData.getTimeZone());
        }
    }

    /**
     * Completing a recurring task moves its due date to the next occurrence and leaves it open;
     * when the series has ended the task is completed.
     */
    public void setCompletedAndCheckRecurrence(boolean on, CalendarData calendarData) {
        // Only completing a recurring task that has a due day can roll it forward; unchecking
        // always just reopens the task.
        if (on && isRecurring() && isHasDueDate()) {
            ParsedRecurrence r = parseIntoRecurrenceFromNotes(calendarData);
            TimeZone zone = calendarData != null ? calendarData.getTimeZone() : TimeZone.getDefault();
            Date next = r != null ? nextOccurrence(r, zone) : null;
            // The next day must not lie after the until date; otherwise, or when there is no next
            // date, the task is completed as usual. Only the due day moves, while the due time,
            // reminders and note stay.
            if (next != null && (r.untilDatetime == null || !next.after(r.untilDatetime))) {
                dueDate = formatDay(next, zone);
                setCompleted(false);
                return;
            }
        }
        setCompleted(on);
    }

    private Date nextOccurrence(ParsedRecurrence r, TimeZone zone) {
        Calendar calendar = Calendar.getInstance(zone);
        // With byCompletion the next date counts from now, otherwise from the due day. Example:
        // daily, interval 3, due on the 10th gives the 13th.
        calendar.setTime(r._byCompletionDate ? new Date() : getDueDateAsDate(zone));
        int interval = Math.max(1, r.interval);
        if (r.freq == RecurrenceFreqType.DAILY) {
            calendar.add(Calendar.DAY_OF_MONTH, interval);
        } else if (r.freq == RecurrenceFreqType.WEEKLY) {
            // With weekdays selected, it steps one day at a time to the next active weekday and
            // ignores interval; with Monday and Thursday active, a Monday gives the Thursday.
            if (r.isWeekdaySelected()) {
                do {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                } while (!r.isActiveOnWeekday(calendar.get(Calendar.DAY_OF_WEEK)));
            } else {
                calendar.add(Calendar.WEEK_OF_YEAR, interval);
            }
        } else if (r.freq == RecurrenceFreqType.MONTHLY) {
            // Calendar clamps to the month's last day, so the 31st plus one month in a 30-day
            // month gives the 30th.
            calendar.add(Calendar.MONTH, interval);
        } else if (r.freq == RecurrenceFreqType.YEARLY) {
            calendar.add(Calendar.YEAR, interval);
        } else {
            return null;
        }
        return calendar.getTime();
    }

    /**
     * The web addresses in the note. The task's url is no attachment: it is where a server keeps
     * the task (for CalDAV the resource's path).
     */
    public List<String> getAttachmentURIs() {
        List<String> result = new ArrayList<>();
        if (note != null) {
            // Matches up to the next whitespace, so trailing punctuation stays part of the
            // address; duplicates are listed once, in first-seen order.
            Matcher m = Pattern.compile("https?://\\S+").matcher(note);
            while (m.find()) {
                if (!result.contains(m.group())) {
                    result.add(m.group());
                }
            }
        }
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        GTasksTask copy = (GTasksTask) super.clone();
        // The links list is copied so the clone can add or remove links without changing the
        // original's list. The link objects, _thistaskslist and all other fields are shared
        // through the shallow clone.
        copy._links = _links == null ? null : new ArrayList<>(_links);
        return copy;
    }

    @Override
    public boolean isSameAs(Task2 intent) {
        return intent != null && Objects.equals(getIntentPk(), intent.getIntentPk());
    }

    /**
     * A new task with the user data of task: title, note, due date and time, priority and
     * reminders.
     */
    public static GTasksTask newTaskWithUserDataOf(GTasksTask task) {
        // Identity and placement are left out (pk, identifier, list, parent and order), so the
        // copy can be inserted anywhere as a new task flagged for upload. Completion state, start
        // day and categories carry over as well.
        GTasksTask n = new GTasksTask();
        n.name = task.name;
        n.note = task.note;
        n.html = task.html;
        n.priority = task.priority;
        n.completed = task.completed;
        n.completedDate = task.completedDate;
        n.dueDate = task.dueDate;
        n.dueHour = task.dueHour;
        n.dueMinute = task.dueMinute;
        n.hasDueTime = task.hasDueTime;
        n.dtstart = task.dtstart;
        n.exchangeCategories = task.exchangeCategories;
        n.reminders = task.reminders;
        n.needsUpload = true;
        return n;
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean isHasAttachments() {
        // True when the note has at least one http or https address.
        return !getAttachmentURIs().isEmpty();
    }
}
