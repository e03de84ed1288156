/*
 * A shared base for list-based task accounts: subclasses call mergeLists to align their local
 * lists with the server's, then saveDownloadedTasks for each list they fetch. Deleting completed
 * tasks walks every task with a CompletedTaskDeleter, and removeStaleTask drops a single task from
 * memory and from the database.
 */
package com.prilelia.desktop.persistency.tasks;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.tasksync.TaskSyncListener;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncContext;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * A task store whose server hands out whole lists of tasks: each download replaces the tasks of a
 * list.
 */
public abstract class RequestAccount extends SyncContext {

	protected RequestAccount(TaskSyncListener listener, TasksAccount account) {
		super(listener, false, account);
	}

	/**
	 * The list may be missing from memory; the database row is deleted either way.
	 */
	static void removeStaleTask(RequestAccount owner, GTasksTask task) {
		GTasksList list = owner.findTaskList(task.getFkTasksList());
		if (list != null) {
			list.get_tasks().remove(task);
		}
		DatabaseAccess.getInstance().delete(task);
	}

	@Override
	public boolean deleteCompletedTasks(ColorUtils contentResolver, ConvertTranslations context, @Nullable TaskList list) {
		forEachTask(new CompletedTaskDeleter(this, list));
		// Always reports success, whatever the deleter did.
		return true;
	}

	/**
	 * Replaces the tasks of the list with the downloaded tasks, in one transaction.
	 */
	protected void saveDownloadedTasks(GTasksList list, List<GTasksTask> downloadedTasks) {
		// Each download starts with a new, empty set.
		DatabaseAccess.getInstance().runInTransaction(new TaskListDownloader(this, list, downloadedTasks, new HashSet<String>()));
	}

	/**
	 * Makes the local lists of the account those of the server: new server lists are added,
	 * renamed ones take the server's name, and lists the server no longer has are removed.
	 *
	 * @param serverLists the server's lists by identifier, with their names
	 * @return the local lists in the order of the server's
	 */
	protected List<GTasksList> mergeLists(Map<String, String> serverLists) {
		Map<String, GTasksList> local = new HashMap<>();
		// A copy is iterated because lists are removed from getLists() inside the loop.
		for (GTasksList list : new ArrayList<>(getLists())) {
			// Lists without an identifier exist only locally; they are kept but left out of the
			// result.
			if (!StringUtils.isBlank(list.getIdentifier())) {
				if (serverLists.containsKey(list.getIdentifier())) {
					local.put(list.getIdentifier(), list);
				} else {
					getLists().remove(list);
					DatabaseAccess.getInstance().delete(list);
					// The list's tasks are deleted by its key along with it.
					DatabaseAccess.getInstance().deleteWhere("fkTasksList=?", GTasksTask.class, String.valueOf(list.getPk()));
				}
			}
		}
		List<GTasksList> result = new ArrayList<>();
		for (Map.Entry<String, String> entry : serverLists.entrySet()) {
			GTasksList list = local.get(entry.getKey());
			if (list == null) {
				list = new GTasksList(entry.getValue(), entry.getKey(), this, tasksAccount.getPk(), null);
				insertTasksList(list);
			} else if (!StringUtils.equals(list.getName(), entry.getValue()) && !list.isModified()) {
				list.setName(entry.getValue());
				DatabaseAccess.getInstance().save(list);
			}
			result.add(list);
		}
		return result;
	}
}
