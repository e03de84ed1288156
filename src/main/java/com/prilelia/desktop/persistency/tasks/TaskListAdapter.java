/*
 * Pairs a list with the stamp to store once its tasks are downloaded.
 */
package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.db.GTasksList;

/**
 * A task list of a sync run, with the "updated" stamp the server reported for it.
 */
public class TaskListAdapter {

	private final GTasksList taskList;

	public String updated;

	public TaskListAdapter(GTasksList taskList) {
		// Without a server stamp, the list keeps its stored one.
		this(taskList, taskList.getUpdated());
	}

	public TaskListAdapter(GTasksList taskList, String updated) {
		this.taskList = taskList;
		this.updated = updated;
	}

	public GTasksList getTaskList() {
		return taskList;
	}

	/**
	 * Returns the same list as getTaskList.
	 */
	public GTasksList getTasksList() {
		return taskList;
	}
}
