/*
 * Interface of a task as the calendar and task views use it. On top of the calendar-item contract,
 * it exposes title variants, the due date as text, as a date and with a time, completion with an
 * optional upload, tree position by parent id and indent, reminders, colour and priority. The
 * notification sweep reads isCompleted, isDeleted and isHasPastReminders to decide whether a
 * task's saved reminders stay.
 */
package com.prilelia.desktop.model;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.reminders.ReminderSettings;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DateFormats;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Nullable;

import app.color.ColorUtils;

/**
 * interface for a task.
 */
public interface Task2 extends CalendarItem {
    String getName();
    @Override
    String getDisplayTitle(CalendarData calendarData);
    String getDisplayTitleWithoutPriority(CalendarData calendarData);
    String getDueDate();
    String getNote();
    boolean isNeedsUpload();
    boolean isCompleted();
    boolean isCollapsed();
    void setCollapsed(boolean collapsed);
    String getDueDateLabel(CalendarData calendarData);
    int getIndent();
    void setCompletedAndPerformUpload(boolean on, ColorUtils colorUtils, ConvertTranslations translations, CalendarData calendarData, boolean performupload);
    int getPk();
    int getParentId();
    int getFkTasksList();
    Date getDueDateAsDate(TimeZone timeZone);
    Date getDueDateAndTimeAsDate(TimeZone timeZone);
    /**
     * May return null, so callers must check the result before iterating over the reminder dates.
     */
    @Nullable
    List<Date> getReminders(TimeZone timeZone, ReminderSettings reminderSettings, boolean preferalarmslist, Calendar allDayReminderTime);
    String getIdentifier();
    /**
     * Saved reminders for tasks are looked up by this key through their event key.
     */
    String getIntentPk();
    boolean isHasReminders();
    boolean isHasPastReminders(DateFormats dateFormats);
    String getDisplayNote();
    boolean isHasChildren();
    boolean isOverdueColor(Date date, CalendarData calendarData);
    boolean isHasDueDate();
    boolean isHasDueTime();
    /**
     * Declared so that tasks can be copied through the interface; callers must handle
     * CloneNotSupportedException.
     */
    Object clone() throws CloneNotSupportedException;
    int getColor();
    int getPriority();
    String getDisplayTitleWithPriority(CalendarData calendarData);
    boolean isHasNote();
    boolean isDeleted();
    boolean isSameAs(Task2 intent);
}
