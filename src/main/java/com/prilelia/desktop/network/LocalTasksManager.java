/*
 * Handles a tasks account that is kept only in the database, through the same SyncContext calls
 * the other task managers answer. Downloading returns the stored list entries and only calls
 * finish. Uploading clears the pending flags without sending anything. Deleted tasks and lists are
 * removed from the database as soon as they are deleted, so nothing waits for a sync.
 */
package com.prilelia.desktop.network;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.tasksync.TaskSyncListener;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.tasks.TaskListAdapter;

import java.util.List;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * The task lists of a local account: they live only in the database, so a sync just settles the
 * local changes.
 */
public class LocalTasksManager extends SyncContext {

    public LocalTasksManager(TaskSyncListener listener, boolean remoteOrder, TasksAccount account,
                             CalendarData calendarData, ConvertTranslations translations) {
        super(listener, remoteOrder, account);
    }

    @Override
    public List<TaskListAdapter> downloadTaskLists(ColorUtils colorUtils, ConvertTranslations translations) {
        // Returns the stored entries; nothing is fetched.
        return getTaskListEntries(tasksAccount);
    }

    /**
     * Deleted lists and tasks are removed from the database; the other changes are kept as they
     * are.
     */
    @Override
    public void uploadChanges(ColorUtils contentResolver, ConvertTranslations context, TasksAccount account,
                              boolean calendarsMustBeUploaded, TimeZone userTimeZone, boolean afterSyncChange) {
        // Holds the same per-context mutex as the synced managers, so two settles never run at the
        // same time.
        synchronized (syncUploadMutex) {
            for (GTasksList list : getLists()) {
                if (list.isModified()) {
                    // Clearing the flag is all a change needs, since no server copy exists.
                    list.setModified(false);
                    DatabaseAccess.getInstance().save(list);
                }
            }
            for (GTasksTask task : tasksToUpload()) {
                // Each pending task is settled with its own lastmodified.
                uploaded(task, task.getLastmodified());
            }
            for (GTasksList list : deletedLists()) {
                // Lists still marked deleted are removed together with their tasks.
                DatabaseAccess.getInstance().delete(list);
                DatabaseAccess.getInstance().deleteWhere("fkTasksList=?", GTasksTask.class, String.valueOf(list.getPk()));
            }
        }
    }

    @Override
    public void downloadTasks(CalendarData calendarData, ColorUtils contentResolver, ConvertTranslations context,
                              @Nullable List<TaskListAdapter> lists, @Nullable SyncListener progressListener) {
        // Only signals the end, since there is nothing to fetch.
        finish();
    }

    @Override
    public boolean deleteCompletedTasks(ColorUtils contentResolver, ConvertTranslations context, @Nullable TaskList list) {
        forEachTask(task -> {
            // A null list means completed tasks in every list are deleted.
            if ((list == null || task.getFkTasksList() == list.getPk()) && task.isCompleted()) {
                task.setDeleted(true);
                DatabaseAccess.getInstance().delete(task);
            }
        });
        // Always reports success.
        return true;
    }

    /**
     * A deleted task leaves the database at once.
     */
    @Override
    public void moveTask(GTasksTask task, GTasksList tasksList) {
        // The base class moves the task first; if the task is then marked deleted, it is removed
        // from the database.
        super.moveTask(task, tasksList);
        if (task.isDeleted()) {
            DatabaseAccess.getInstance().delete(task);
        }
    }

    /**
     * A deleted list leaves the database at once, with its tasks.
     */
    @Override
    public void deleteTasksList(GTasksList tasksList) {
        super.deleteTasksList(tasksList);
        // The list row and every task keyed to it are removed right after the base class has
        // handled the list.
        DatabaseAccess.getInstance().delete(tasksList);
        DatabaseAccess.getInstance().deleteWhere("fkTasksList=?", GTasksTask.class, String.valueOf(tasksList.getPk()));
    }
}
