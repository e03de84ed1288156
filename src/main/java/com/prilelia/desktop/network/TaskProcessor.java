/*
 * Callback for a walk over the tasks of the visible accounts, given each task's account and list.
 */
package com.prilelia.desktop.network;

import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.TasksAccount;

/**
 * Called for each task of the visible accounts with its account and list.
 */
public interface TaskProcessor {
    void processTask(TasksAccount account, TaskList taskList, Task2 task);
}
