/*
 * Maps the JSON of a Google task list's tasks and converts single tasks to and from the stored
 * GTasksTask. A Task built from a stored task writes the due date through formatDate as a GMT
 * timestamp with milliseconds and sets the status to completed or needsAction. createGTasksTask
 * goes the other way: it reads the due day back with retrieveDueDateAsDateGMT and saves the new
 * record at once. Both directions work in GMT, so a due day does not shift with the local time
 * zone.
 */
package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.network.TasksApiClient;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * The tasks of a Google task list (JSON of lists/{id}/tasks).
 */
public class Tasks {

	public List<Task> items;

	public String nextPageToken;

	static String formatDate(Date date) {
		// The zone is set to GMT so the literal Z written after the time matches the zone the
		// fields are computed in.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	/**
	 * A Google task. The due date is a day at midnight GMT.
	 */
	public static class Task {
		public String id;
		public String title;
		public String notes;
		public String status;
		public String due;
		public String completed;
		public boolean deleted;
		public String parent;
		public String position;
		public List<TaskLink> links;

		public Task() {
		}

		public Task(GTasksTask task, GTasksTask parentTask) {
			id = task.getIdentifier();
			title = task.getName();
			notes = TasksApiClient.prepareNotes(task.getNote());
			status = task.isCompleted() ? "completed" : "needsAction";
			Date dueDate = task.getDueDateAsDate(TimeZone.getTimeZone("GMT"));
			due = dueDate != null ? formatDate(dueDate) : null;
			parent = parentTask != null ? parentTask.getIdentifier() : null;
		}

		public Date retrieveDueDateAsDateGMT() {
			if (StringUtils.isBlank(due)) {
				return null;
			}
			// Only the day part is parsed, because parse(String) stops after yyyy-MM-dd and
			// ignores the rest of the text. A full timestamp from formatDate therefore yields
			// midnight GMT of its day, and unparsable text gives null.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				return format.parse(due);
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * A new stored task with this task's fields; its parent is resolved by the caller.
		 */
		public GTasksTask createGTasksTask(Connection connection) {
			GTasksTask task = new GTasksTask();
			task.setIdentifier(id);
			task.setName(title);
			task.setNote(notes);
			task.setCompleted("completed".equals(status));
			task.setDeleted(deleted);
			task.setDueDateFromGMTDate(retrieveDueDateAsDateGMT());
			task.set_relatedTo(parent);
			DatabaseAccess.getInstance().save(task);
			return task;
		}
	}
}
