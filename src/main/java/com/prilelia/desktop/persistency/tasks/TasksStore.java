/*
 * Contract for a task backend. It holds task lists, loads and syncs their tasks, and answers date
 * queries for the calendar. It also edits lists and moves or reorders tasks. The network-facing
 * methods declare IO, Toodledo and Exchange autodiscover exceptions, which callers must handle.
 */
package com.prilelia.desktop.persistency.tasks;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncListener;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DateFormats;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import com.prilelia.desktop.persistency.toodledo.ToodledoException;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javafx.collections.ObservableList;

import javax.annotation.Nullable;

import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException;

public interface TasksStore {

	GTasksList getTasksList(int pk);

	ObservableList<GTasksList> getTasksLists();

	void reload();

	void loadTasks(ColorUtils colorUtils, ConvertTranslations translations, TimeZone timeZone);

	/**
	 * Unlike getTaskItemsForDate, this also takes CalendarData and may return any Task2 subtype.
	 */
	List<? extends Task2> getTasksForDate(Date date, TimeZone timeZone, CalendarData calendarData);

	boolean syncTaskList(ColorUtils colorUtils, ConvertTranslations translations, TaskList taskList);

	List<Task2> getTaskItemsForDate(Date date, TimeZone timeZone);

	void updateTasksList(GTasksList tasksList);

	void insertTasksList(GTasksList tasksList);

	GTasksTask getTaskByIdentifier(String taskId);

	/**
	 * The returned adapters have the type that synchronize takes as its entries.
	 */
	List<TaskListAdapter> downloadTaskLists(ColorUtils colorUtils, ConvertTranslations translations)
			throws IOException, ToodledoException, AutodiscoverLocalException;

	boolean isLoaded();

	/**
	 * The listener is marked nullable, so implementations must cope with no listener; force is
	 * passed through as given.
	 */
	void synchronize(ColorUtils colorUtils, ConvertTranslations translations, DateFormats dateFormats,
			List<TaskListAdapter> entries, boolean force, @Nullable SyncListener listener, ViewContext viewContext)
			throws IOException, ToodledoException, AutodiscoverLocalException;

	void clear();

	void moveTask(GTasksTask task, GTasksList tasksList);

	void reorderTask(GTasksTask task, List<GTasksTask> tasks);

	/**
	 * Takes an account and returns adapters of the same type as downloadTaskLists.
	 */
	List<TaskListAdapter> getTaskListEntries(TasksAccount account);

	void deleteTasksList(GTasksList tasksList);

	void clearTasksList(GTasksList tasksList);

	/**
	 * True while tasks or lists wait for upload.
	 */
	boolean hasChanges();

	void closeConnections();

}
