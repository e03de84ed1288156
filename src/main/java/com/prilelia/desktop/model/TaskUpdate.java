package com.prilelia.desktop.model;

import com.prilelia.common.tasksync.TaskSyncListener;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.view.tasks.TaskListEntry;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * DTO for task update events
 */
public final class TaskUpdate implements CalendarItem2 {
    public enum Type {
        ADD, DELETE, MODIFY
    }

    /**
     * Depending on the constructor, either task with scheduledDate is set or taskList is set.
     * hasTaskList tells which one.
     */
    public Task2 task;
    public Type type;
    private Date scheduledDate;
    private TaskList taskList;

    public TaskUpdate(final Type type, final Task2 task, final Date scheduledDate) {
        this.type = type;
        this.task = task;
        this.scheduledDate = scheduledDate;
    }

    /**
     * With this constructor task stays null, so every check must ask hasTaskList before touching
     * task.
     */
    public TaskUpdate(final Type type, final TaskList taskList) {
        this.type = type;
        this.taskList = taskList;
    }

    @Override
    public final boolean affectsDate(Date startTime, CalendarData calendarData, boolean includeUndated) {
        // task list change ops always are valid at all points in time
        if (hasTaskList()) {
            return true;
        }
        // Undated tasks affect only today, and only when includeUndated is set.
        if (scheduledDate == null && includeUndated && calendarData.isToday(startTime)) {
            return true;
        }
        boolean overdue = PropertyUtils.getBooleanProperty(
                "tasksoverduetoday", false);
        // With "tasksoverduetoday" on, a task due on or before startTime also affects startTime if
        // that is today. For example, a task due yesterday matches today.
        if (overdue) {
            if (scheduledDate != null) {
                // Overdue tasks today
                if (!scheduledDate.after(startTime)) {
                    if (calendarData.isToday(startTime)) {
                        return true;
                    }
                }
            }
        }
        // Dates must be exactly equal, so another time of day does not match.
        if (scheduledDate != null && scheduledDate.equals(startTime)) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean needsFullReload() {
        // Every task update forces a full reload.
        return true;
    }

    @Override
    public final boolean matchesEntry(TaskListEntry taskListEntry) {
        // task list change ops always are valid at all points in time
        if (hasTaskList()) {
            return true;
        }
        // if a task has a PK, then use that as the identifier...
        if (task.getPk() > 0) {
            if (taskListEntry.getTask().getPk() == task.getPk()) {
                return true;
            }
        } else if (StringUtils.equals(taskListEntry.getTask().getIdentifier(), task.getIdentifier())) {
            return true;
        }
        return false;
    }

    /**
     * Has a TaskList as a change?
     *
     * @return true, if there is a task list
     */
    public final boolean hasTaskList() {
        if (taskList != null) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param tasksync
     * @return resolved task list
     */
    public final TaskList resolveTaskList(TaskSyncListener tasksync) {
        if (hasTaskList()) {
            return taskList;
        } else {
            // Looked up through the task's list key.
            return tasksync.findTaskList(task.getFkTasksList());
        }
    }
}
