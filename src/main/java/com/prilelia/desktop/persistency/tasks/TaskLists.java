/*
 * One page of lists; nextPageToken, when set, identifies the following page.
 */
package com.prilelia.desktop.persistency.tasks;

import java.util.List;

/**
 * The task lists of a Google Tasks account (JSON of users/@me/lists).
 */
public class TaskLists {

	public List<TaskList> items;

	public String nextPageToken;

	public static class TaskList {
		public String id;
		public String title;
		public String updated;

		public TaskList() {
		}

		/**
		 * Only the title is set, so id and updated stay null.
		 */
		public TaskList(String title) {
			this.title = title;
		}
	}
}
