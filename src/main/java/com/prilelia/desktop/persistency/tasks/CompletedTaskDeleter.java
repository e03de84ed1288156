/*
 * Soft-deletes finished tasks. A task is flagged deleted and needing upload, then saved, only if
 * it is completed and every child its list reports for it is also completed. A null list makes the
 * rule apply to tasks of any list.
 */
package com.prilelia.desktop.persistency.tasks;

import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.network.TaskVisitor;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.util.List;

/**
 * Deletes completed tasks.
 *
 */
final class CompletedTaskDeleter implements TaskVisitor {
	private RequestAccount owner;

	private TaskList taskList;

	/**
	 * @param deleteCompletedForList
	 *            Delete completed for list.
	 */
	CompletedTaskDeleter(RequestAccount requestAccount, TaskList deleteCompletedForList) {
		this.owner = requestAccount;
		this.taskList = deleteCompletedForList;
	}

	/**
	 * @param task
	 *            The task.
	 */
	@Override
	public final void process(GTasksTask task) {
		@SuppressWarnings("unchecked")
		List<GTasksTask> childStream;
		if (this.taskList == null || task.getFkTasksList() == this.taskList.getPk()) {
			if (task.isCompleted()) {
				// Children come from the task's own list. A task with no children counts as
				// all-completed and is deleted.
				childStream = task.get_thistaskslist().getArrayWithChildrenOf(task);
				boolean allCompleted = true;
				for (GTasksTask t : childStream) {
					if (!t.isCompleted()) {
						allCompleted = false;
						break;
					}
				}
				if (allCompleted) {
	        		task.setDeleted(true);
	        		task.setNeedsUpload(true);
	        		DatabaseAccess.getInstance().save(task);
	        	}
			}
		}
	}

}
