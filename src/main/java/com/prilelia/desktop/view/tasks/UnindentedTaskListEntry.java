/*
 * A task row that always shows notes and due dates, is never in edit mode, takes its account from
 * the task manager and always has zero indent.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.view.modularlayout.ViewContext;

public class UnindentedTaskListEntry extends TaskListEntry {

    public UnindentedTaskListEntry(final Task2 task, final ViewContext layoutContext) {
        super(task, false, layoutContext, null, true, false, false, true, 0,
            layoutContext.settings.getTaskManager().getAccountForTask(task), true);
    }

    @Override
    protected final int getIndentPixels(final Task2 task) {
        // Override to make sure we don't indent.
        return 0;
    }
}
