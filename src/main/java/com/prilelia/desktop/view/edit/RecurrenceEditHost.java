/*
 * Callbacks a recurrence editor makes on its host. Some are reads (the current rule, the start
 * date, all-day) and some are notices (rule set, rule cleared, rule edited).
 */
package com.prilelia.desktop.view.edit;

import com.prilelia.desktop.model.db.ParsedRecurrence;

import java.util.Date;

/**
 * What a recurrence editor reads from and reports to the editor of the item it belongs to.
 */
public interface RecurrenceEditHost {

    /** The recurrence the item has, or null. */
    ParsedRecurrence getRecurrence();

    void setRecurrence(ParsedRecurrence parsedRecurrence);

    void onRecurrenceCleared();

    /** The date the recurrence starts at (the event's start, the task's due date). */
    Date getDueDate();

    boolean isAutoDueDate();

    boolean accountSupportsRecurrence();

    void setDueDateToday();

    /**
     * RecurrencePane calls this on every edit, including each keystroke in its number fields.
     */
    void onRecurrenceSaved();

    /** True when the item has no time of day, so the rule's dates have none either. */
    default boolean isAllDay() {
        return false;
    }
}
