/*
 * Manages a Google Tasks account by driving the GoogleTasksSync it owns, using the lists, pending
 * tasks and upload lock kept by SyncContext. Every entry point connects first when the sync is not
 * authorized. Uploads run under syncUploadMutex in three passes: lists, then tasks, then deleted
 * lists, so a list exists on the server before its tasks are sent. Downloads fetch one list at a
 * time and record its updated stamp. Clearing completed tasks deletes them locally at once and
 * clears the server in the background.
 */
package com.prilelia.desktop.network;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.tasksync.TaskSyncListener;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.tasks.GoogleTasksSync;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.tasks.TaskListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

/**
 * The task lists of a Google Tasks account, synced through GoogleTasksSync.
 */
public class GoogleTasksManager extends SyncContext {

    /**
     * Built with this manager as its context.
     */
    private final GoogleTasksSync sync = new GoogleTasksSync(this);

    public GoogleTasksManager(TaskSyncListener listener, boolean remoteOrder, TasksAccount account) {
        super(listener, remoteOrder, account);
    }

    /**
     * Signs in, merges the server's lists into the local ones and returns the lists whose tasks
     * changed on the server.
     */
    @Override
    public List<TaskListAdapter> downloadTaskLists(ColorUtils colorUtils, ConvertTranslations translations) throws IOException {
        return sync.connect(colorUtils, tasksAccount);
    }

    @Override
    public void uploadChanges(ColorUtils contentResolver, ConvertTranslations context, TasksAccount account,
                              boolean calendarsMustBeUploaded, TimeZone userTimeZone, boolean afterSyncChange) throws IOException {
        // Holding the mutex keeps two uploads from sending the same pending items at the same
        // time.
        synchronized (syncUploadMutex) {
            if (!sync.isAuthorized()) {
                sync.connect(contentResolver, account);
            }
            for (GTasksList list : new ArrayList<>(taskLists)) {
                if (StringUtils.isBlank(list.getIdentifier())) {
                    // A list with no server id was made locally, so it is created on the server
                    // and takes the id returned.
                    list.setIdentifier(sync.createTaskList(list.getName()));
                    list.setModified(false);
                    DatabaseAccess.getInstance().save(list);
                } else if (list.isModified() && sync.updateTaskList(list)) {
                    list.setModified(false);
                    DatabaseAccess.getInstance().save(list);
                }
            }
            for (GTasksTask task : tasksToUpload()) {
                // Read before the server call and passed to uploaded together with the task.
                String lastmodified = task.getLastmodified();
                // The list is looked up first from the task's own reference, then among the loaded
                // lists by key, then in the database.
                GTasksList list = task.get_thistaskslist() != null ? task.get_thistaskslist() : findTaskList(task.getFkTasksList());
                if (list == null) {
                    list = DatabaseAccess.getInstance().findByPk(task.getFkTasksList(), GTasksList.class);
                }
                // A task with no list, or one deleted before it ever reached the server, needs no
                // call and is settled locally.
                if (list == null || (task.isDeleted() && task.getIdentifier() == null)) {
                    uploaded(task, lastmodified);
                    continue;
                }
                // When saveTask returns false, the task stays pending.
                if (sync.saveTask(task, list)) {
                    uploaded(task, lastmodified);
                }
            }
            for (GTasksList list : deletedLists()) {
                // A list never sent to the server is only deleted locally, and its tasks are
                // deleted with it.
                if (!StringUtils.isBlank(list.getIdentifier())) {
                    sync.deleteTaskList(list);
                }
                DatabaseAccess.getInstance().delete(list);
                DatabaseAccess.getInstance().deleteWhere("fkTasksList=?", GTasksTask.class, String.valueOf(list.getPk()));
            }
        }
    }

    /**
     * Downloads each list and keeps the server's "updated" stamp, so an unchanged list is not
     * downloaded again.
     */
    @Override
    public void downloadTasks(CalendarData calendarData, ColorUtils contentResolver, ConvertTranslations context,
                              @Nullable List<TaskListAdapter> lists, @Nullable SyncListener progressListener) {
        if (!sync.isAuthorized()) {
            try {
                sync.connect(contentResolver, tasksAccount);
            } catch (IOException e) {
                e.printStackTrace();
                // Without a connection, nothing is downloaded and finish is not called.
                return;
            }
        }
        List<TaskListAdapter> toDownload = lists;
        if (toDownload == null) {
            // When no lists are given, every list of the account is downloaded.
            toDownload = getTaskListEntries(tasksAccount);
        }
        for (TaskListAdapter adapter : toDownload) {
            GTasksList list = adapter.getTaskList();
            if (StringUtils.isBlank(list.getIdentifier())) {
                // A list not yet on the server has nothing to download.
                continue;
            }
            if (progressListener != null) {
                progressListener.syncProgress(list);
            }
            try {
                // Waits for each list's download to end before starting the next.
                sync.downloadInBackground(list).join();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops, again without calling finish.
                Thread.currentThread().interrupt();
                return;
            }
            // The stamp is stored only after the list's download has ended.
            list.setUpdated(adapter.updated);
            DatabaseAccess.getInstance().save(list);
        }
        finish();
    }

    /**
     * Removes the completed tasks here and clears them on the server.
     */
    @Override
    public boolean deleteCompletedTasks(ColorUtils contentResolver, ConvertTranslations context, @Nullable TaskList list) {
        List<GTasksList> cleared = new ArrayList<>();
        for (GTasksList l : new ArrayList<>(taskLists)) {
            // A null list clears every list of the account.
            if (list == null || l.getPk() == list.getPk()) {
                cleared.add(l);
                for (GTasksTask task : new ArrayList<>(l.get_tasks())) {
                    if (task.isCompleted()) {
                        task.setDeleted(true);
                        DatabaseAccess.getInstance().delete(task);
                    }
                }
            }
        }
        // The server clear runs on the shared tasks executor, so this call returns true before the
        // clear is done. A failure there is only printed.
        CalendarData.tasksExecutor.submit(() -> {
            try {
                if (!sync.isAuthorized()) {
                    sync.connect(contentResolver, tasksAccount);
                }
                sync.clearCompleted(cleared);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        return true;
    }
}
