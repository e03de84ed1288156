/*
 * Lets a change describe its scope through three default methods; an implementation that overrides
 * none of them affects every date, asks for no full reload and matches no task list entry.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import java.util.Date;

/**
 * A change handed to the views (reloadData, task change listeners): which days and task list
 * entries it touches. With no scope of its own it touches every day.
 */
public interface CalendarItem2 {

    default boolean affectsDate(Date date, CalendarData calendarData, boolean includeUndated) {
        return true;
    }

    default boolean needsFullReload() {
        return false;
    }

    default boolean matchesEntry(TaskListEntry taskListEntry) {
        return false;
    }
}
