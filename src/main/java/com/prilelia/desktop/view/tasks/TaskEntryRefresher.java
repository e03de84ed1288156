/*
 * Refreshes each task list entry node matching an updated task: it logs the upload flag, then
 * either drops the node because settings hide it or swaps in a freshly built entry at the same
 * position. View and calendar data come from the owning TaskUpdateListener.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.network.tasks.TaskUtils;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.function.Consumer;
import java.util.logging.Logger;

import javafx.scene.Node;

final class TaskEntryRefresher implements Consumer {
    private Task2 task;
    private boolean showNotes;
    private TaskUpdateListener listener;

    TaskEntryRefresher(TaskUpdateListener taskUpdateListener, Task2 task2, boolean showNotes) {
        this.listener = taskUpdateListener;
        this.task = task2;
        this.showNotes = showNotes;
    }

    @Override
    public final void accept(Object object) {
        Node node = (Node)object;
        // The position is taken first so the replacement lands where the old node sat.
        int index = ((TaskView)this.listener.view).entryContainer.getChildren().indexOf(node);
        Logger logger = Logger.getGlobal();
        StringBuilder stringBuilder = new StringBuilder().append("setNeedsUpload=");
        boolean needsUpload = this.task.isNeedsUpload();
        logger.info(stringBuilder.append(needsUpload).toString());
        // Completed tasks are removed only when both hide-completed and hide-immediately settings
        // are on; either off keeps them.
        if (this.task.isCompleted() && PropertyUtils.getBooleanProperty("taskshidecompleted", false) && PropertyUtils.getBooleanProperty("taskshidecompletedimmediately", false)) {
            ((TaskView)this.listener.view).entryContainer.getChildren().remove(node);
            return;
        }
        // With hide-future on, a task due after the calendar's current time is removed; undated
        // tasks stay.
        if (PropertyUtils.getBooleanProperty("taskshidefuture", false) && this.task.isHasDueDate() && this.task.getDueDateAsDate(this.listener.properties.getTimeZone()).after(this.listener.properties.getNow())) {
            ((TaskView)this.listener.view).entryContainer.getChildren().remove(node);
            return;
        }
        ((TaskView)this.listener.view).entryContainer.getChildren().set(index, new TaskListEntry(this.task, false, this.listener.view.layoutContext, null, this.showNotes, true, false, ((TaskUtils.ViewType)this.listener.view.viewTypeProperty.get()).isIndentTasks(), 0, this.listener.view.layoutContext.getCalendarData().getTaskManager().getAccountForTask(this.task), true));
    }
}
