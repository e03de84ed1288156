/*
 * Calendar filter for one task list. It decides which dates and task entries a change to that list
 * touches, and whether views must reload fully. It reads the display settings from properties on
 * every call, so a changed setting applies at once.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import java.util.Date;
import java.util.TimeZone;

public final class TaskListFilter implements CalendarItem2 {
    private TaskList taskList;

    public TaskListFilter(TaskList taskList) {
        this.taskList = taskList;
    }

    @Override
    public final boolean affectsDate(Date startDate, CalendarData calendarData, boolean includeUndated) {
        // Today always matches, whatever the settings.
        if (calendarData.isToday(startDate)) {
            return true;
        }
        if (!PropertyUtils.getBooleanProperty("tasksshowcollcal", true)) {
            // if the setting is not active, then only match if a task of the list is due on that date
            TimeZone timeZone = calendarData.getTimeZone();
            // Uses equals, so a task matches only when its due date in the calendar's time zone is
            // the same instant as startDate. A due date at 00:00 does not match a startDate of
            // 09:00 on that day, and null due dates never match.
            return this.taskList.getTasks().parallelStream().anyMatch((t)-> {
                Date date = t.getDueDateAsDate(timeZone);
                if (date != null && date.equals(startDate)) {
                    return true;
                } else {
                    return false;
                }
            });
        } else {
            // With tasksshowcollcal on (the default), only today matches.
            return false;
        }
    }

    @Override
    public final boolean matchesEntry(TaskListEntry taskListEntry) {
        // An entry matches when its task's list key equals this list's key.
        if (taskListEntry.getTask().getFkTasksList() == this.taskList.getPk()) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean needsFullReload() {
        // No full reload happens only when tasksshowcollcal is on and none of the four
        // without-due-date flags is set. The defaults (true, all false) give false; turning on
        // tasksweekwithoutduedate gives true.
        if (PropertyUtils.getBooleanProperty("tasksshowcollcal", true) &&
                !(PropertyUtils.getBooleanProperty("tasksagendawithoutduedate", false) ||
                        PropertyUtils.getBooleanProperty("tasksdaywithoutduedate", false) ||
                        PropertyUtils.getBooleanProperty("tasksweekwithoutduedate", false) ||
                        PropertyUtils.getBooleanProperty("tasksmonthwithoutduedate", false))) {
            return false;
        }
        return true;

    }
}
