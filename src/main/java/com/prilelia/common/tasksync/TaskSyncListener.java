/*
 * Callback contract for task synchronization: it hands task updates, changed calendar items and
 * task merge requests to its implementer, looks up a TaskList by an integer value, and asks for a
 * refresh.
 */
package com.prilelia.common.tasksync;

import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;

public interface TaskSyncListener {

    void applyTaskUpdates(TaskUpdate... tasks);

    void applyTaskChanges(CalendarItem2... objects);

    TaskList findTaskList(int integerValue);

    void mergeTask(GTasksTask taskArrayList, GTasksTask task, int calendar, TaskList list, GTasksList gTasksList, boolean merged);

    void refresh();

}
