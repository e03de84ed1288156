/*
 * Holds the task list a header returned when the holder was built.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.TaskList;

final class TaskListHolder {
    final TaskList taskList;

    TaskListHolder(TaskListHeader taskListHeader) {
        this.taskList = taskListHeader.getTaskList();
    }
}
