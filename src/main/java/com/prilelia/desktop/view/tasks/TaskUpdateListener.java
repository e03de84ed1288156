/*
 * Reacts to calendar item changes for the task view: an empty batch schedules a throttled reload
 * on the FX thread, and a batch of plain task modifications refreshes matching entries in place.
 * Any other item, or a task update carrying a task list, triggers one full reload and ends the
 * batch.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.foundation.Callback3;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.PropertyUtils;

import java.util.List;

import javafx.application.Platform;

final class TaskUpdateListener implements Callback3<CalendarItem2> {
    /**
     * Package-visible so TaskEntryRefresher can reach the view and the calendar data.
     */
    final TaskView view;
    final CalendarData properties;

    TaskUpdateListener(TaskView taskView, CalendarData calendarData) {
        this.view = taskView;
        this.properties = calendarData;
    }

    @Override
    public final void changed(CalendarItem2[] calendarItem2Array) {
        TaskUpdateListener taskUpdateListener;
        if (calendarItem2Array.length == 0) {
            taskUpdateListener = this;
            // Throttled and posted to the FX thread, unlike the direct reloads below.
            this.view.reloadThrottle.schedule(() -> Platform.runLater(() -> taskUpdateListener.view.reloadTaskData()), null);
            return;
        }
        // Read once per batch and handed to every refresher.
        boolean showNotes = PropertyUtils.getBooleanProperty("tasksshownotestasklist", true);
        for (CalendarItem2 calendarItem2 : calendarItem2Array) {
            Task2 task;
            if (calendarItem2 instanceof TaskUpdate && ((TaskUpdate)calendarItem2).hasTaskList()) {
                this.view.reloadTaskData();
                return;
            }
            if (calendarItem2 instanceof TaskUpdate && ((TaskUpdate)calendarItem2).type == TaskUpdate.Type.MODIFY) {
                task = ((TaskUpdate)calendarItem2).task;
                // Every matching entry is refreshed, not just the first.
                List list = this.view.entryContainer.getChildren().filtered(node -> node instanceof TaskListEntry && calendarItem2.matchesEntry((TaskListEntry)node));
                if (TaskView.isShowTasksSetting()) {
                    // A task that gained or lost its due date has to appear or disappear
                    if ((task.isHasDueDate() ? 1 : 0) != (list.isEmpty() ? 1 : 0)) {
                        this.view.reloadTaskData();
                        return;
                    }
                }
                list.forEach(new TaskEntryRefresher(this, task, showNotes));
                continue;
            }
            // After a full reload the remaining items are skipped.
            this.view.reloadTaskData();
            return;
        }
    }
}
