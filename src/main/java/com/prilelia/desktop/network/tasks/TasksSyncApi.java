/*
 * Defines the operations the client uses to keep local task lists and tasks in step with a remote
 * tasks service. These cover connecting, finding changed lists, background download, list create,
 * rename and delete, saving one task, clearing completed tasks and checking authorization.
 */
package com.prilelia.desktop.network.tasks;

import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.persistency.tasks.TaskListAdapter;

import app.color.ColorUtils;

import java.io.IOException;
import java.util.List;

public interface TasksSyncApi {

	public abstract List<TaskListAdapter> connect(ColorUtils logininterface, TasksAccount account) throws IOException;

	/**
	 * sync a tasks list, shows an alert for errors
	 */
	public abstract Thread downloadInBackground(GTasksList gTasksList);

	/**
	 * Returns the identifier the server assigned to the new list.
	 */
	public abstract String createTaskList(String title);

	public abstract boolean updateTaskList(GTasksList tasklist);

	public abstract boolean deleteTaskList(GTasksList tasklist);

	public abstract boolean saveTask(GTasksTask tempTask, GTasksList fromList);

	public abstract boolean clearCompleted(List<GTasksList> tasklists);

	/**
	 * checks whether Google Tasks is authorized
	 *
	 * @return whether it is authorized
	 */
	public abstract boolean isAuthorized();

	/**
	 * In GoogleTasksSync, returns only lists that are new on the server or whose update stamp
	 * differs from the stored one.
	 */
	public abstract List<TaskListAdapter> getModifiedTaskLists(TasksAccount account) throws IOException;

}
