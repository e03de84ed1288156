/*
 * Syncs a CalDAV account's task lists through a ParseContext built anew from the account's
 * settings on each call. downloadTaskLists aligns the local lists with the server's collections
 * and returns those whose tag changed. downloadTasks then replaces their tasks and only afterwards
 * stores the new tag. uploadChanges pushes new and renamed lists first, then changed tasks, then
 * deletes removed lists.
 */
package com.prilelia.desktop.persistency.tasks;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.tasksync.TaskSyncListener;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncListener;
import com.prilelia.desktop.network.tasks.CalendarEntry2;
import com.prilelia.desktop.network.tasks.ParseContext;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * The task lists of a CalDAV account: calendar collections of VTODOs. A list is downloaded again
 * when its ctag changed.
 */
public class CalDAVTasksManager extends RequestAccount {

	private final ColorUtils colorUtils;

	private final CalendarData calendarData;

	public CalDAVTasksManager(TaskSyncListener listener, TasksAccount account, ColorUtils colorUtils, CalendarData calendarData) {
		super(listener, account);
		this.colorUtils = colorUtils;
		this.calendarData = calendarData;
	}

	private ParseContext connection() {
		return new ParseContext(tasksAccount.getUsername(), tasksAccount.getPassword(colorUtils), tasksAccount.getUrl(),
				tasksAccount.getAccountSubType(), tasksAccount.isIgnoreSSLHostProblems(), calendarData);
	}

	@Override
	public List<TaskListAdapter> downloadTaskLists(ColorUtils colorUtils, ConvertTranslations translations) throws IOException {
		// A depth of 0 or less is raised to 1.
		List<CalendarEntry2> entries = connection().load(Math.max(1, tasksAccount.getCalDAVDepth()));
		Map<String, String> names = new LinkedHashMap<>();
		Map<String, String> ctags = new HashMap<>();
		for (CalendarEntry2 entry : entries) {
			names.put(entry.href, StringUtils.defaultIfBlank(entry.displayName, entry.href));
			// The sync token is used when the server sends no ctag; both may be null.
			ctags.put(entry.href, entry.ctag != null ? entry.ctag : entry.syncToken);
		}
		List<TaskListAdapter> changed = new ArrayList<>();
		// mergeLists returns the lists in the server's order, because the names map keeps
		// insertion order.
		for (GTasksList list : mergeLists(names)) {
			String ctag = ctags.get(list.getIdentifier());
			// A list is fetched when it has no stored tag or its tag differs, for example stored
			// "7" against the server's "8"; a list with no stored tag is fetched on every sync.
			if (list.getUpdated() == null || !StringUtils.equals(list.getUpdated(), ctag)) {
				changed.add(new TaskListAdapter(list, ctag));
			}
		}
		return changed;
	}

	@Override
	public void uploadChanges(ColorUtils contentResolver, ConvertTranslations context, TasksAccount account,
							  boolean calendarsMustBeUploaded, TimeZone userTimeZone, boolean afterSyncChange) throws IOException {
		// The whole upload runs under syncUploadMutex, so two uploads that share that mutex cannot
		// interleave.
		synchronized (syncUploadMutex) {
			ParseContext connection = connection();
			// The loop iterates a copy of the lists. A list without an identifier is created on
			// the server first, so the tasks uploaded below can name it.
			for (GTasksList list : new ArrayList<>(getLists())) {
				if (StringUtils.isBlank(list.getIdentifier())) {
					list.setIdentifier(connection.createTaskList(list.getName()));
					list.setModified(false);
					DatabaseAccess.getInstance().save(list);
				} else if (list.isModified()) {
					connection.renameTaskList(list.getIdentifier(), list.getName());
					list.setModified(false);
					DatabaseAccess.getInstance().save(list);
				}
			}
			for (GTasksTask task : tasksToUpload()) {
				String lastmodified = task.getLastmodified();
				if (task.isDeleted()) {
					// A task deleted before it ever reached the server has no URL, so it only goes
					// through uploaded.
					if (StringUtils.isNotBlank(task.getUrl())) {
						connection.delete(task.getUrl());
					}
				} else {
					GTasksList list = findTaskList(task.getFkTasksList());
					if (list == null) {
						// A task whose list is gone is skipped, and uploaded is not called for it.
						continue;
					}
					if (task.isMoved() && StringUtils.isNotBlank(task.getUrl())) {
						// A moved task is removed at its old URL and put again, so the server
						// receives it under its new list.
						connection.delete(task.getUrl());
						task.setUrl(null);
					}
					connection.putTask(list.getIdentifier(), task, task.getParent());
					task.clearMoved();
				}
				uploaded(task, lastmodified);
			}
			for (GTasksList list : deletedLists()) {
				if (StringUtils.isNotBlank(list.getIdentifier())) {
					connection.delete(list.getIdentifier());
				}
				// The local list and its tasks are removed even when the list was never on the
				// server.
				DatabaseAccess.getInstance().delete(list);
				DatabaseAccess.getInstance().deleteWhere("fkTasksList=?", GTasksTask.class, String.valueOf(list.getPk()));
			}
		}
	}

	@Override
	public void downloadTasks(CalendarData calendarData, ColorUtils contentResolver, ConvertTranslations context,
							  @Nullable List<TaskListAdapter> lists, @Nullable SyncListener progressListener) throws IOException {
		ParseContext connection = connection();
		// A null argument means every list of the account.
		List<TaskListAdapter> toDownload = lists != null ? lists : getTaskListEntries(tasksAccount);
		for (TaskListAdapter adapter : toDownload) {
			GTasksList list = adapter.getTaskList();
			if (StringUtils.isBlank(list.getIdentifier())) {
				// A list not yet created on the server has nothing to fetch.
				continue;
			}
			if (progressListener != null) {
				progressListener.syncProgress(list);
			}
			saveDownloadedTasks(list, connection.loadTasks(list.getIdentifier()));
			// The new tag is stored only after the tasks are saved, so a failed download keeps the
			// old tag and the list is fetched again next time.
			list.setUpdated(adapter.updated);
			DatabaseAccess.getInstance().save(list);
		}
		finish();
	}
}
