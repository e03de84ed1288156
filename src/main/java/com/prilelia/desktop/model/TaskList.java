/*
 * Interface of a stored task list. It covers name, sort position and colour, the tasks it holds,
 * whether completed tasks show, counts of tasks, and operations that add, delete or remove tasks.
 * Two getters return Futures, so completed-task data can arrive later.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.model.db.DbEntity;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.network.TaskManager;

import java.util.List;
import java.util.concurrent.Future;

public interface TaskList extends DbEntity {
    String getName();
    @Override
    int getPk();
    void addTasksToTop(List<? extends Task2> gtasksTasks);
    int getSortpos();
    void setSortpos(int sortpos);
    List<? extends Task2> getTasks();
    boolean isMinimized();
    int getFkAccount();
    void setDeleted(boolean deleted);
    void setModified(boolean modified);
    List<GTasksTask> get_tasks();
    boolean isShowCompleted();
    void setShowCompleted(boolean showCompleted);
    /**
     * The result is a Future, so a caller gets the completed tasks only once it is ready, and
     * calling get may block.
     */
    Future<List<GTasksTask>> get_completedMacOSTasks();
    List<GTasksTask> getArrayWithChildrenOf(GTasksTask gtt);
    void deleteTasks(List<GTasksTask> tasks, TaskManager taskManager);

    void setColor(int color);

    int getColor();

    void removeAllTasks(List<GTasksTask> tasks);
    int getNumberOfUncompletedTasks();
    Future<Integer> get_macOSCompletedCount();
}
