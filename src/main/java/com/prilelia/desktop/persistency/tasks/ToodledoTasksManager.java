/*
 * Syncs a Toodledo account's folders and tasks with the stored task lists, each folder standing
 * for one list. Every entry point first refreshes the access token through the ToodledoSync client
 * and then talks to the server. downloadTaskLists merges the open folders into the stored lists.
 * uploadChanges pushes new, edited and deleted lists and pending tasks while holding
 * syncUploadMutex. downloadTasks fetches all tasks in one request and hands each list the tasks of
 * its folder. Tasks are uploaded with the calendarData given at construction.
 */
package com.prilelia.desktop.persistency.tasks;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.tasksync.TaskSyncListener;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncListener;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.toodledo.ToodledoException;
import com.prilelia.desktop.persistency.toodledo.ToodledoSync;
import com.prilelia.desktop.persistency.toodledo.model.ToodledoFolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.type.TypeFactory;

/**
 * The task lists of a Toodledo account: its folders. All tasks are downloaded together and shared
 * out to their folders' lists.
 */
public class ToodledoTasksManager extends RequestAccount {

	private final ToodledoSync toodledo;

	private final CalendarData calendarData;

	public ToodledoTasksManager(TaskSyncListener listener, TasksAccount account, ColorUtils colorUtils, CalendarData calendarData) {
		super(listener, account);
		this.toodledo = new ToodledoSync(account, colorUtils);
		this.calendarData = calendarData;
	}

	@Override
	public List<TaskListAdapter> downloadTaskLists(ColorUtils colorUtils, ConvertTranslations translations) throws ToodledoException {
		toodledo.refreshToken(false);
		// Insertion order keeps the server's folder order. Archived folders (any nonzero value)
		// are left out, so mergeLists never sees them.
		Map<String, String> names = new LinkedHashMap<>();
		for (ToodledoFolder folder : toodledo.getFolders()) {
			if (folder.archived == 0) {
				names.put(folder.id, folder.name);
			}
		}
		List<TaskListAdapter> result = new ArrayList<>();
		for (GTasksList list : mergeLists(names)) {
			result.add(new TaskListAdapter(list));
		}
		return result;
	}

	@Override
	public void uploadChanges(ColorUtils contentResolver, ConvertTranslations context, TasksAccount account,
							  boolean calendarsMustBeUploaded, TimeZone userTimeZone, boolean afterSyncChange) {
		synchronized (syncUploadMutex) {
			toodledo.refreshToken(false);
			for (GTasksList list : new ArrayList<>(getLists())) {
				// A list without identifier exists only locally, so the folder is created and the
				// returned id is stored. An edited list loses its modified flag only when
				// editFolder reports success, so a failed edit is tried again on the next upload.
				if (StringUtils.isBlank(list.getIdentifier())) {
					list.setIdentifier(toodledo.addFolder(list.getName()));
					list.setModified(false);
					DatabaseAccess.getInstance().save(list);
				} else if (list.isModified() && toodledo.editFolder(list)) {
					list.setModified(false);
					DatabaseAccess.getInstance().save(list);
				}
			}
			for (GTasksTask task : tasksToUpload()) {
				// The list is looked up in memory first, then in the database; tasks whose list is
				// found in neither are skipped.
				GTasksList list = findTaskList(task.getFkTasksList());
				if (list == null) {
					list = DatabaseAccess.getInstance().findByPk(task.getFkTasksList(), GTasksList.class);
				}
				if (list == null) {
					continue;
				}
				toodledo.syncTask(task, list, calendarData);
				// After syncTask, only tasks that are kept and no longer flagged for upload are
				// written back.
				if (!task.isDeleted() && !task.isNeedsUpload()) {
					DatabaseAccess.getInstance().save(task);
				}
			}
			for (GTasksList list : deletedLists()) {
				// A list never sent to the server is removed at once; any other list is removed
				// only after the server deletes its folder. Its tasks are deleted together with
				// it.
				if (StringUtils.isBlank(list.getIdentifier()) || toodledo.deleteFolder(list)) {
					DatabaseAccess.getInstance().delete(list);
					DatabaseAccess.getInstance().deleteWhere("fkTasksList=?", GTasksTask.class, String.valueOf(list.getPk()));
				}
			}
		}
	}

	/**
	 * Downloads the open tasks and those completed in the last weeks, and replaces the tasks of each
	 * list with those of its folder.
	 */
	@Override
	public void downloadTasks(CalendarData calendarData, ColorUtils contentResolver, ConvertTranslations context,
							  @Nullable List<TaskListAdapter> lists, @Nullable SyncListener progressListener) throws ToodledoException {
		toodledo.refreshToken(false);
		List<JsonNode> nodes = toodledo.fetchList("https://api.toodledo.com/3/tasks/get.php?fields=folder,star,priority,duedate,note,parent&",
				TypeFactory.collectionType(ArrayList.class, JsonNode.class));
		Map<String, List<GTasksTask>> byFolder = new HashMap<>();
		for (JsonNode node : nodes) {
			if (node.get("id") == null) {
				continue;
			}
			GTasksTask task = new GTasksTask();
			task.setIdentifier(node.get("id").getValueAsText());
			task.setName(text(node, "title"));
			task.setNote(text(node, "note"));
			task.setCompleted(node.path("completed").getLongValue() > 0);
			int priority = node.path("priority").getIntValue();
			// A server priority p above 0 becomes 4 - p, so 3 turns into 1 and 1 into 3; zero or a
			// negative value means 0.
			task.setPriority(priority <= 0 ? 0 : 4 - priority);
			long due = node.path("duedate").getLongValue();
			// The due date arrives in seconds since the epoch, and 0 means no due date.
			task.setDueDateFromGMTDate(due > 0 ? new Date(due * 1000L) : null);
			String parent = text(node, "parent");
			// A parent of "0" or a blank parent means a top-level task.
			task.set_relatedTo(StringUtils.isBlank(parent) || "0".equals(parent) ? null : parent);
			// Tasks without a folder are grouped under the empty key, which no list reaches
			// because lists with blank identifiers are skipped below.
			byFolder.computeIfAbsent(StringUtils.defaultString(text(node, "folder")), k -> new ArrayList<>()).add(task);
		}
		// When no lists are given, all lists of the account are refreshed.
		List<TaskListAdapter> toDownload = lists != null ? lists : getTaskListEntries(tasksAccount);
		for (TaskListAdapter adapter : toDownload) {
			GTasksList list = adapter.getTaskList();
			if (StringUtils.isBlank(list.getIdentifier())) {
				continue;
			}
			if (progressListener != null) {
				progressListener.syncProgress(list);
			}
			List<GTasksTask> tasks = byFolder.get(list.getIdentifier());
			// A list whose folder has no tasks gets an empty list, never null.
			saveDownloadedTasks(list, tasks != null ? tasks : new ArrayList<>());
		}
		finish();
	}

	private static String text(JsonNode node, String field) {
		// Both a missing field and a JSON null give null.
		JsonNode value = node.get(field);
		return value == null || value.isNull() ? null : value.getValueAsText();
	}
}
