/*
 * A request body whose setters turn a date and a completion flag into the service's text fields.
 */
package com.prilelia.desktop.persistency.tasks;

import java.util.Date;

/**
 * The fields of a Google task that a PATCH sends; null fields are sent as null to clear them.
 */
public class PatchTask {
	public String id;
	public String title;
	public String notes;
	public String status;
	public String due;
	public String completed;

	public void setDueDate(Date date) {
		due = date != null ? Tasks.formatDate(date) : null;
	}

	public void setCompletedFlag(boolean isCompleted) {
		status = isCompleted ? "completed" : "needsAction";
		// Completing a task stamps the current time, and reopening it clears the stamp.
		completed = isCompleted ? Tasks.formatDate(new Date()) : null;
	}
}
