/*
 * Callback that forEachTask calls once for each task.
 */
package com.prilelia.desktop.network;

import com.prilelia.desktop.model.db.GTasksTask;

/**
 * Called for each task of a task store.
 */
public interface TaskVisitor {
    void process(GTasksTask task);
}
