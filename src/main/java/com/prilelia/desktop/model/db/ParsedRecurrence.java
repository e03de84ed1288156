/*
 * Keeps a recurrence rule as flat columns tied to an event row by fkEvent, plus two unstored
 * fields. After a row is read, the LoadAwareEntity hook hasLoaded rebuilds _exceptionDates from
 * the ParsedRecurrenceException rows whose fkParsedRecurrenceException equals this pk. Any dates
 * placed in the list before loading are therefore replaced. isActiveOnWeekday and
 * setActiveOnWeekday map the seven weekday flags to java.util.Calendar day numbers, and the
 * clearing, counting and text helpers all build on those two. getAsText renders a short label from
 * a resource bundle and the rule. createRecurrenceString hands conversion to iCalendar text to
 * RecurrenceParser.
 */
package com.prilelia.desktop.model.db;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.RecurrenceFreqType;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.LoadAwareEntity;
import com.prilelia.desktop.persistency.RecurrenceParser;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Transient;

/**
 * The recurrence rule of an event (fkEvent) in parsed form. The weekday flags select days for
 * weekly rules and, with monthWeek (1..5, -1 for the last), the n-th weekday of the month for
 * monthly rules. countlimit 0 and no untilDatetime mean no end. Excluded dates are
 * ParsedRecurrenceException rows.
 */
@Entity
public class ParsedRecurrence implements DbEntity, LoadAwareEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    public int pk;

    public int fkEvent;
    public RecurrenceFreqType freq;
    /**
     * Starts at 1, meaning every period. getAsText shows the interval only when it is above 1.
     */
    public int interval = 1;
    /**
     * 0 means no count limit. getAsText shows the count only when untilDatetime is null.
     */
    public int countlimit;
    public Date untilDatetime;
    public Date startDateTime;
    public boolean startHasTime = true;
    public Date endDateTime;
    public boolean endHasTime = true;
    public int monthWeek;
    /**
     * One flag per weekday. When none is set, isWeekdaySelected is false and getAsText leaves out
     * the day list.
     */
    public boolean recMonday;
    public boolean recTuesday;
    public boolean recWednesday;
    public boolean recThursday;
    public boolean recFriday;
    public boolean recSaturday;
    public boolean recSunday;

    /**
     * Tasks: the next date counts from the completion, not from the due date.
     */
    @Transient
    public boolean _byCompletionDate;

    /**
     * The excluded dates (EXDATE), read from the ParsedRecurrenceException rows.
     */
    @Transient
    public List<Date> _exceptionDates = new ArrayList<>();

    @Override
    public int getPk() {
        return pk;
    }

    @Override
    public void setPk(int pk) {
        this.pk = pk;
    }

    @Override
    public void hasLoaded() {
        // Each call starts from a fresh list, so loading the same row twice does not duplicate
        // dates.
        _exceptionDates = new ArrayList<>();
        // Only the exceptionDate of each matching row is kept, in the order findWhere returns the
        // rows; the row objects themselves are dropped.
        for (ParsedRecurrenceException exception : DatabaseAccess.getInstance().findWhere(ParsedRecurrenceException.class,
                "fkParsedRecurrenceException=?", pk)) {
            _exceptionDates.add(exception.exceptionDate);
        }
    }

    public int getFkEvent() {
        return fkEvent;
    }

    public void setFkEvent(int fkEvent) {
        this.fkEvent = fkEvent;
    }

    public RecurrenceFreqType getFreq() {
        return freq;
    }

    public void setFreq(RecurrenceFreqType freq) {
        this.freq = freq;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getCountlimit() {
        return countlimit;
    }

    public void setCountlimit(int countlimit) {
        this.countlimit = countlimit;
    }

    public Date getUntilDatetime() {
        return untilDatetime;
    }

    public void setUntilDatetime(Date untilDatetime) {
        this.untilDatetime = untilDatetime;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public boolean isStartHasTime() {
        return startHasTime;
    }

    public void setStartHasTime(boolean startHasTime) {
        this.startHasTime = startHasTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public boolean isEndHasTime() {
        return endHasTime;
    }

    public void setEndHasTime(boolean endHasTime) {
        this.endHasTime = endHasTime;
    }

    public int getMonthWeek() {
        return monthWeek;
    }

    public void setMonthWeek(int monthWeek) {
        this.monthWeek = monthWeek;
    }

    public boolean isRecMonday() {
        return recMonday;
    }

    public boolean isRecTuesday() {
        return recTuesday;
    }

    public boolean isRecWednesday() {
        return recWednesday;
    }

    public boolean isRecThursday() {
        return recThursday;
    }

    public boolean isRecFriday() {
        return recFriday;
    }

    public boolean isRecSaturday() {
        return recSaturday;
    }

    public boolean isRecSunday() {
        return recSunday;
    }

    public void setRecMonday(boolean recMonday) {
        this.recMonday = recMonday;
    }

    public void setRecTuesday(boolean recTuesday) {
        this.recTuesday = recTuesday;
    }

    public void setRecWednesday(boolean recWednesday) {
        this.recWednesday = recWednesday;
    }

    public void setRecThursday(boolean recThursday) {
        this.recThursday = recThursday;
    }

    public void setRecFriday(boolean recFriday) {
        this.recFriday = recFriday;
    }

    public void setRecSaturday(boolean recSaturday) {
        this.recSaturday = recSaturday;
    }

    public void setRecSunday(boolean recSunday) {
        this.recSunday = recSunday;
    }

    public boolean is_byCompletionDate() {
        return _byCompletionDate;
    }

    public void set_byCompletionDate(boolean byCompletionDate) {
        this._byCompletionDate = byCompletionDate;
    }

    /**
     * Returns the live list, not a copy, so a caller that adds to it changes this rule's
     * exceptions until the next hasLoaded replaces the list.
     */
    public List<Date> get_exceptionDates() {
        return _exceptionDates;
    }

    /**
     * @param weekday a java.util.Calendar day, 1 (Sunday) to 7 (Saturday)
     */
    public boolean isActiveOnWeekday(int weekday) {
        // Any number outside 1..7, 0 included, returns false rather than throwing.
        switch (weekday) {
            case java.util.Calendar.SUNDAY:
                return recSunday;
            case java.util.Calendar.MONDAY:
                return recMonday;
            case java.util.Calendar.TUESDAY:
                return recTuesday;
            case java.util.Calendar.WEDNESDAY:
                return recWednesday;
            case java.util.Calendar.THURSDAY:
                return recThursday;
            case java.util.Calendar.FRIDAY:
                return recFriday;
            case java.util.Calendar.SATURDAY:
                return recSaturday;
            default:
                return false;
        }
    }

    /**
     * @param weekday a java.util.Calendar day, 1 (Sunday) to 7 (Saturday)
     */
    public void setActiveOnWeekday(int weekday, boolean active) {
        // An unknown day number falls to default and leaves every flag unchanged without any
        // error.
        switch (weekday) {
            case java.util.Calendar.SUNDAY:
                recSunday = active;
                break;
            case java.util.Calendar.MONDAY:
                recMonday = active;
                break;
            case java.util.Calendar.TUESDAY:
                recTuesday = active;
                break;
            case java.util.Calendar.WEDNESDAY:
                recWednesday = active;
                break;
            case java.util.Calendar.THURSDAY:
                recThursday = active;
                break;
            case java.util.Calendar.FRIDAY:
                recFriday = active;
                break;
            case java.util.Calendar.SATURDAY:
                recSaturday = active;
                break;
            default:
                break;
        }
    }

    public void clearRecDays() {
        // Walks the Calendar constants SUNDAY (1) through SATURDAY (7), which are consecutive, so
        // all seven flags are cleared.
        for (int day = java.util.Calendar.SUNDAY; day <= java.util.Calendar.SATURDAY; day++) {
            setActiveOnWeekday(day, false);
        }
    }

    public int getWeekdaysSelectedCount() {
        int count = 0;
        // Counts the set flags over the same 1..7 walk. For example, Monday and Wednesday set
        // gives 2.
        for (int day = java.util.Calendar.SUNDAY; day <= java.util.Calendar.SATURDAY; day++) {
            if (isActiveOnWeekday(day)) {
                count++;
            }
        }
        return count;
    }

    public boolean isWeekdaySelected() {
        return getWeekdaysSelectedCount() > 0;
    }

    public boolean isAllWeekdaysSelected() {
        // True only when all seven flags are set.
        return getWeekdaysSelectedCount() == 7;
    }

    /**
     * A short description such as "Weekly (every 2): Mon, Wed - Mar 1, 2024": the frequency, the
     * interval above 1, the weekdays, and the end date or the count.
     */
    public String getAsText(ConvertTranslations translations, CalendarData calendarData, boolean withEnd, ResourceBundle bundle) {
        StringBuilder sb = new StringBuilder();
        if (freq != null) {
            // The bundle key is quickaddsc_ plus the lower-cased constant name, so a constant
            // named WEEKLY would give quickaddsc_weekly. Locale.ROOT keeps that lower-casing the
            // same whatever the default locale is.
            String key = "quickaddsc_" + freq.name().toLowerCase(Locale.ROOT);
            // Falls back to the raw constant name when bundle is null or lacks the key, so a
            // missing translation never reaches getString and never throws.
            sb.append(bundle != null && bundle.containsKey(key) ? bundle.getString(key) : freq.name());
        }
        // For example, interval 2 appends " (2)"; 1, 0 and negative values add nothing.
        if (interval > 1) {
            sb.append(" (").append(interval).append(')');
        }
        if (isWeekdaySelected()) {
            // The short weekday names of the default locale. The array is indexed by Calendar day
            // number, so names[day] needs no offset.
            String[] names = new DateFormatSymbols().getShortWeekdays();
            StringBuilder days = new StringBuilder();
            for (int day = java.util.Calendar.SUNDAY; day <= java.util.Calendar.SATURDAY; day++) {
                if (isActiveOnWeekday(day)) {
                    // Joins the names with ", " in Sunday-first order. With Monday and Wednesday
                    // set, an English locale gives "Mon, Wed".
                    days.append(days.length() > 0 ? ", " : "").append(names[day]);
                }
            }
            sb.append(": ").append(days);
        }
        // When both are set, the until date wins over the count. With neither set, no end part is
        // appended.
        if (withEnd) {
            if (untilDatetime != null) {
                // A MEDIUM date in the default locale. The calendar's time zone is applied when
                // calendarData is given, so the printed day follows that calendar rather than the
                // machine's zone.
                DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
                if (calendarData != null) {
                    format.setTimeZone(calendarData.getTimeZone());
                }
                sb.append(" - ").append(format.format(untilDatetime));
            } else if (countlimit > 0) {
                // For example, countlimit 10 appends " - 10x".
                sb.append(" - ").append(countlimit).append('x');
            }
        }
        return sb.toString();
    }

    /**
     * The iCalendar text of this rule for the event, as RecurrenceParser writes and reads it.
     */
    public String createRecurrenceString(SimpleEvent event, CalendarData calendarData) {
        // Pure delegation: the rule, event and calendarData are passed to RecurrenceParser
        // unchanged.
        return RecurrenceParser.format(this, event, calendarData);
    }
}
