/*
 * Pairs a subtask with its parent task, so the parent is at hand wherever the subtask is passed.
 */
package com.prilelia.desktop.network;

import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.db.GTasksTask;

/**
 * A subtask shown under its parent task.
 */
public final class TaskWithParent {
    public final Task2 parent;
    public final GTasksTask task;

    public TaskWithParent(Task2 parent, GTasksTask task) {
        this.parent = parent;
        this.task = task;
    }
}
