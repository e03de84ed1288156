/*
 * Synchronizes an account's task lists and tasks with the Google Tasks REST service through
 * TasksApiClient. connect authorizes and calls getModifiedTaskLists, which reconciles server lists
 * with local ones in the database and returns the new or changed lists. downloadInBackground then
 * passes one list to TaskListDownloader, which uses collectChildren and the shared apiClient to
 * rebuild the local tasks. saveTask sends one local task change as an insert, delete or patch, and
 * calls moveTask when the task was moved. List create, rename, delete and clear-completed each map
 * to single requests.
 */
package com.prilelia.desktop.network.tasks;

import com.prilelia.desktop.foundation.BadRequestException;
import com.prilelia.desktop.foundation.TimeZones;
import com.prilelia.desktop.foundation.UnauthorizedException;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncContext;
import com.prilelia.desktop.network.TasksApiClient;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.tasks.PatchTask;
import com.prilelia.desktop.persistency.tasks.TaskListAdapter;
import com.prilelia.desktop.persistency.tasks.TaskLists;
import com.prilelia.desktop.persistency.tasks.Tasks;
import com.prilelia.common.tasksync.TasksSyncException;
import com.prilelia.common.http.NotFoundException;

import app.color.ColorUtils;

import unnamed.StageWindow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * class that gets the tasks lists from the server and updates the database
 */
public final class GoogleTasksSync implements TasksSyncApi {

	/**
	 * Given to new GTasksList objects and used by moveTask to find the list a task came from.
	 */
	private SyncContext context;

	/**
	 * Package-visible so TaskListDownloader loads tasks through the same authorized client.
	 */
	TasksApiClient apiClient;

	public GoogleTasksSync(SyncContext context) {
		apiClient = new TasksApiClient();
    	this.context = context;
	}

	@Override
	public final List<TaskListAdapter> connect(ColorUtils logininterface, TasksAccount account) throws IOException {
		StageWindow.logInfo("PrileLiaTasks", "Connect");
		StageWindow.printAndLog("Tasks connect token "+account.getName());
		// authorize is first called with false and, only after an UnauthorizedException, with true
		// before one retry; a second failure propagates to the caller.
		apiClient.authorize(account, logininterface, false);
		try {
		  return getModifiedTaskLists(account);
		} catch (UnauthorizedException e) {
			e.printStackTrace();
			e.printStackTrace();
			// Try again with a new token.
			apiClient.authorize(account, logininterface, true);
		  return getModifiedTaskLists(account);
		}
	}

	@Override
	public final List<TaskListAdapter> getModifiedTaskLists(TasksAccount account) throws IOException {
		StageWindow.printAndLog("getModifiedListsByDownloadingLists");
		List<TaskListAdapter> modifiedTasklists = new ArrayList<TaskListAdapter>();
		// A copy of the local lists, so matched entries can be removed without touching the
		// manager's list; whatever is left after the loop exists only locally.
		List<GTasksList> tasklists = new ArrayList<GTasksList>(account.get_tasksManager().getTasksLists());
		List<TaskLists.TaskList> taskListsOnServer = apiClient.getTaskLists();
		// Compare the IDs from the server against our database.
		// Marks changed lists for downloading
		for (TaskLists.TaskList taskList : taskListsOnServer) {
			boolean found = false;
			for (GTasksList gTasksListLocal : tasklists) {
				// A list counts as modified when it has no stored update stamp or the stamp
				// differs from the server's, e.g. stored null or a stamp that differs by one
				// second.
				if (taskList.id.equals(gTasksListLocal.getIdentifier())) {
					// GTasksList with matching identifier was found.
					if (gTasksListLocal.getUpdated()==null ||
							!StringUtils.equals(gTasksListLocal.getUpdated(), taskList.updated)) {
						// The task list was modified, so update it later.
						modifiedTasklists.add(new TaskListAdapter(gTasksListLocal, taskList.updated));
					}
					// The name is refreshed and saved even for unchanged lists so server renames
					// appear locally; removing from the copy here is fine because the loop breaks
					// right after.
					found = true;
					gTasksListLocal.setName(taskList.title);
			    DatabaseAccess.getInstance().save(gTasksListLocal);
					tasklists.remove(gTasksListLocal);
					break;
				}
			}
			// A server list with no local match is stored, registered with the manager and always
			// reported as modified so its tasks get downloaded.
			if (!found) {
				// New TasksList found on server
				GTasksList gTasksListNew = new GTasksList(
						taskList.title, taskList.id,
						this.context, account.getPk(), taskList.updated);
				DatabaseAccess.getInstance().save(gTasksListNew);
		    account.get_tasksManager().insertTasksList(gTasksListNew);
		    modifiedTasklists.add(new TaskListAdapter(gTasksListNew, taskList.updated));
			}
		}
		// Whatever we found on the device but not on the server, this is removed.
		for (GTasksList gTasksListRemoved : tasklists) {
			// Lists with a blank identifier were never uploaded, so they are kept instead of being
			// treated as removed on the server.
			if (!StringUtils.isBlank(gTasksListRemoved.getIdentifier())) {
				account.get_tasksManager().getTasksLists().remove(gTasksListRemoved);
		    DatabaseAccess.getInstance().delete(gTasksListRemoved);
			}
		}
		// Delete tasks whose list no longer exists.
		DatabaseAccess.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask.class, (List<?>) null);
		return modifiedTasklists;
	}

	/**
	 * downloads the given tasks list in a background thread
	 */
	public final Thread downloadInBackground(GTasksList tasklist) {
	  Thread syncthread = new Thread(
	      new TaskListDownloader(this, tasklist));
		syncthread.start();
		return syncthread;
	}


	/**
	 * Appends to collectedChildren, in depth-first pre-order, every task below parent (top-level
	 * tasks when parent is null), with siblings ordered by position. For example, A (position 2),
	 * B (position 1) and C (child of B) yield B, C, A. Positions compare as strings with null
	 * treated as empty, so a null position sorts first. Each call scans the whole list, and a task
	 * whose parent id matches no task is never collected.
	 */
	final void collectChildren(Tasks.Task parent, List<Tasks.Task> collectedChildren, List<Tasks.Task> list) {
		// Collect sub tasks
		List<Tasks.Task> children = new ArrayList<Tasks.Task>();
		for (Tasks.Task task : list) {
			boolean sameParent = (parent == null && task.parent == null)
					|| (parent != null && (StringUtils.equals(parent.id, task.parent)));
			if (sameParent) {
				children.add(task);
			}
		}
		// Sort the children by their position

		Collections.sort(children, (task1, task2) -> StringUtils.defaultString(task1.position).compareTo(StringUtils.defaultString(task2.position)));


		for (Tasks.Task child : children) {
			collectedChildren.add(child);
			collectChildren(child, collectedChildren, list);
		}
	}

	@Override
	public final String createTaskList(String tasklistname) {
		// Returns the identifier the server assigned to the new list.
		TaskLists.TaskList taskList = apiClient.insertTaskList(new TaskLists.TaskList(tasklistname));
  	return taskList.id;
	}

	/**
	 * updates the given list
	 */
	@Override
	@SneakyThrows
	public final boolean updateTaskList(GTasksList tasklist) {
		// Only title and id are set, and with NON_NULL inclusion the null fields are left out of
		// the patch body.
		TaskLists.TaskList taskList = new TaskLists.TaskList(tasklist.getName());
		taskList.id = tasklist.getIdentifier();
		StageWindow.logInfo("PrileLiaTasks", "updateTasklist");
		ObjectMapper mapper = new ObjectMapper();
		mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		String json = mapper.writeValueAsString(taskList);
		JsonNode node = mapper.readTree(apiClient.patch("https://www.googleapis.com/tasks/v1/users/@me/lists/"+taskList.id, json));
		// The reply is parsed with unknown properties ignored and the result discarded, so this
		// only requires the reply to read as a task list; a parse failure escapes through
		// SneakyThrows.
		mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		mapper.readValue(node, TaskLists.TaskList.class);
  	return true;
	}

	/**
	 * deletes the given list with its identifier
	 */
	@Override
	public final boolean deleteTaskList(GTasksList tasklist) {
		// Returns true whenever the delete call completes without throwing.
		apiClient.delete("https://www.googleapis.com/tasks/v1/users/@me/lists/"+tasklist.getIdentifier());
  	return true;
	}

	@Override
	@SneakyThrows
	public final boolean saveTask(GTasksTask tempTask, GTasksList fromList) {
		Logger.getGlobal().info("Started save");
		// Get last parent, if any
		GTasksTask lastParent = null;
		// A parent id of 0 means a top-level task; otherwise the parent is looked up in fromList
		// and used when building the new server task.
		if (tempTask.getParentId()!=0) {
			lastParent=fromList.getTaskWithPk(tempTask.getParentId());
		}

		boolean isInsert = false;
		// Create task on server.
		Tasks.Task createdTask = null;
		// No identifier and not deleted means a new task; a deleted task without an identifier was
		// never uploaded, so the next branch sends nothing for it.
		if (tempTask.getIdentifier() == null && !tempTask.isDeleted()) {
			// Save new task
			isInsert = true;
			tempTask.getIntentPk();
			createdTask = apiClient.insertTask(fromList.getIdentifier(), new Tasks.Task(tempTask, lastParent));
			tempTask.setIdentifier(createdTask.id);
			// Update database identifier.
			List<String> args = new ArrayList<String>();
			args.add(createdTask.id);
			args.add(String.valueOf(tempTask.getPk()));
	    // The assigned identifier goes straight into the database row, which moveTask and
	    // TaskListDownloader read back when the in-memory copy lacks it.
	    DatabaseAccess.getInstance().executeUpdate("UPDATE GTasksTask SET identifier=? WHERE pk=?", args);
			tempTask.getIntentPk();
			tempTask.getIntentPk();
		} else if (tempTask.isDeleted()) {
	    // Deleted task
			if (tempTask.getIdentifier() != null)
				apiClient.deleteTask(fromList.getIdentifier(), tempTask.getIdentifier());
		} else {
			// Patch an existing task.
			java.util.Date DueDate_as = tempTask.getDueDateAsDate(TimeZones.forId("gmt"));
	  	PatchTask patchTask = new PatchTask();
	  	patchTask.id = tempTask.getIdentifier();
	  	patchTask.title = tempTask.getName();
	  	patchTask.notes = tempTask.getNote();
	  	patchTask.setDueDate(DueDate_as);
	  	patchTask.setCompletedFlag(tempTask.isCompleted());
	  	StageWindow.logInfo("PrileLiaTasks", "updateTask patch");
	  	patchTask.notes = TasksApiClient.prepareNotes(patchTask.notes);
	  	ObjectMapper mapper = new ObjectMapper();
	  	// ALWAYS inclusion sends null fields too, so a cleared note or due date reaches the server
	  	// as an explicit null rather than being left out.
	  	mapper.getSerializationConfig().setSerializationInclusion(JsonSerialize.Inclusion.ALWAYS);
	  	String json = mapper.writeValueAsString(patchTask);
	  	JsonNode node = mapper.readTree(apiClient.patch("https://www.googleapis.com/tasks/v1/lists/"+fromList.getIdentifier()+"/tasks/"+patchTask.id, json));
	  	mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
	    createdTask = mapper.readValue(node, Tasks.Task.class);
		}

		// In case anything was changed on the server, the task is now completely replaced.
		if (createdTask!=null && !tempTask.isDeleted()) {
	  	// If the task was moved, apply that.
	  	if (tempTask.isMoved() && !tempTask.isDeleted()
	  			&& (!isInsert || tempTask.getParentId()!=0 || tempTask.getPrevTaskPk()!=0)) {
		  		// A freshly inserted top-level task with no previous task gets no move request
		  		// under this condition; every other moved task does.
		  		boolean moveSuccess = moveTask(tempTask, fromList);
		  		if (moveSuccess) {
		  			// The moved flag is cleared and the source list recorded only after a
		  			// successful move, so a failed move leaves the task marked as moved.
		  			tempTask.clearMoved();
		  			tempTask.setSourcelist(fromList.getIdentifier());
			    }
	  	} else {
	  		// Set the source list.
	  		if (tempTask.getSourcelist()==null || !tempTask.getSourcelist().equals(fromList.getIdentifier())) {
	  				// The recorded source list is what moveTask falls back on to delete the old
	  				// server copy when the task later changes lists.
	  				tempTask.setSourcelist(fromList.getIdentifier());
	  		}
		  	}
		  }
	  Logger.getGlobal().info("Finished save");
  	return true;
	}


	@SneakyThrows
	private boolean moveTask(GTasksTask tempTask, GTasksList fromList) {
		// Figure out the previous tasks identifier.
		int tasksIndex = fromList.indexOfTaskObjectWithPk(tempTask.getPk());
		String taskPreviousIdentifier = null;
		if (tasksIndex>0) {
			for (int i=tasksIndex-1; i>=0; i--) {
				GTasksTask previousTask = fromList.get_tasks().get(i);
				if (previousTask.getParentId()==tempTask.getParentId()) {
					// Previous task is at the same level
					taskPreviousIdentifier = previousTask.getIdentifier();
					if  (taskPreviousIdentifier==null) {
						// If the in-memory copy has no identifier yet, the database row is read,
						// since saveTask writes new identifiers there directly.
						GTasksTask previousTaskNew = DatabaseAccess.getInstance().findByPk(previousTask.getPk(), GTasksTask.class);
						if (previousTaskNew!=null)
							taskPreviousIdentifier = previousTaskNew.getIdentifier();
					}
					break;
				}
			}
		}
		// Find the new parent identifier.
		String parentIdentifier = null;
		if (tempTask.getParentId()>0) {
			GTasksTask parentTask = fromList.getTaskWithPk(tempTask.getParentId());
			if (parentTask==null) {
				StageWindow.logWarning("PrileLia","Task parent not found!");
				// A missing parent ends the move and reports success, so saveTask clears the moved
				// flag.
				return true;
			}
			parentIdentifier = parentTask.getIdentifier();
			if  (parentIdentifier==null) {
				GTasksTask parentTaskNew = DatabaseAccess.getInstance().findByPk(parentTask.getPk(), GTasksTask.class);
				if (parentTaskNew!=null)
					parentIdentifier = parentTaskNew.getIdentifier();
			}
		}

		// A nonzero old list key that differs from the current one is a move across lists. The
		// task is re-created in fromList with no parent or identifier. The old server copy is then
		// deleted from the old list, or from the recorded source list if the old list is no longer
		// known. Finally the new identifier replaces the old one.
		if (tempTask.getOldfkTasksList()!=0 && tempTask.getOldfkTasksList()!=tempTask.getFkTasksList()) {
			// The task is moved to a new task list.
  		StageWindow.logInfo("PrileLia", "Move task to new list "+tempTask.getName());
			Tasks.Task newTask = new Tasks.Task(tempTask, null);
			newTask.id = null;
			Tasks.Task createdTask = apiClient.insertTask(fromList.getIdentifier(), newTask);
			GTasksList oldList = context.findTaskList(tempTask.getOldfkTasksList());
			apiClient.deleteTask(oldList != null ? oldList.getIdentifier() : tempTask.getSourcelist(), tempTask.getIdentifier());
			tempTask.setIdentifier(createdTask.id);
			return true;
		 }

		StageWindow.logInfo("PrileLia", "Move task "+tempTask.getName());

		try {
			StageWindow.logInfo("PrileLiaTasks", "moveTask");
			Map<String, String> parameters = new TreeMap<String, String>();
			if (parentIdentifier != null) {
				parameters.put("parent", parentIdentifier);
			}
			if (taskPreviousIdentifier != null) {
				parameters.put("previous", taskPreviousIdentifier);
			}
			// Parent and previous are sent only when known; the reply is parsed as a task to
			// confirm the move.
			String response = apiClient.postParameters("https://www.googleapis.com/tasks/v1/lists/"+fromList.getIdentifier()
					+"/tasks/"+tempTask.getIdentifier()+"/move", parameters);
			ObjectMapper mapper = new ObjectMapper();
			JsonNode node = mapper.readTree(response);
			mapper.getDeserializationConfig().disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
			Tasks.Task task = mapper.readValue(node, Tasks.Task.class);
			if (task!=null)
				return true;
		} catch (BadRequestException e) {
			e.printStackTrace();
			e.printStackTrace();
			// Treat a bad request as a successful move.
			return true;
		}

		// Reached only when the reply parses to null.
		return false;
	}

	/**
	 * clears the completed tasks from the tasks list from Google
	 * */
	@Override
	public final boolean clearCompleted(List<GTasksList> tasklists) {
		// A failure on one list is printed and skipped so the remaining lists are still cleared;
		// the result is true either way.
		for (GTasksList gTasksList : tasklists) {
			StageWindow.logInfo("PrileLiaTasks", "clearCompleted");
			try {
  			apiClient.post("https://www.googleapis.com/tasks/v1/lists/"+gTasksList.getIdentifier()+"/clear", "");
			} catch (TasksSyncException | NotFoundException e) {
				e.printStackTrace();
			}
		}
  	return true;
	}

	@Override
	public final boolean isAuthorized() {
		// Authorized means the client holds an account whose token expiry lies after the current
		// time; a missing account or expiry counts as not authorized.
		return apiClient.account != null && apiClient.account.getOauth2expireson() != null
				&& new Date().before(apiClient.account.getOauth2expireson());
	}

}
