/*
 * A plain JSON holder for one link: its type, description and target.
 */
package com.prilelia.desktop.persistency.tasks;

/**
 * A link of a Google task (JSON).
 */
public class TaskLink {
	public String type;
	public String description;
	public String link;
}
