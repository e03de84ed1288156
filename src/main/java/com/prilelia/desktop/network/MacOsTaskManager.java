/*
 * Keeps a macOS Reminders account's task lists as they are stored in the database, with
 * remoteOrder always false. initialize reloads the lists. Downloading returns the stored entries
 * and calls finish, uploading sends nothing, and clearing completed tasks reports false.
 */
package com.prilelia.desktop.network;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.tasksync.TaskSyncListener;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.tasks.TaskListAdapter;

import java.util.List;
import java.util.TimeZone;

import javax.annotation.Nullable;

/**
 * Stand-in for the task store of a macOS Reminders account. The reminders live in the native
 * EventKit store of macOS, which no machine here has: this store keeps the account's lists as
 * stored locally and exchanges nothing with a reminders store.
 */
public class MacOsTaskManager extends SyncContext {

    public MacOsTaskManager(TaskSyncListener listener, TasksAccount account, TaskSyncListener changeListener,
                            CalendarData calendarData) {
        super(listener, false, account);
    }

    public void initialize() {
        // Loads the lists through the inherited reload.
        reload();
    }

    /**
     * The completed reminders of a list, which EventKit hands out on request.
     */
    public void loadCompletedTasks(GTasksList list) {
    }

    @Override
    public List<TaskListAdapter> downloadTaskLists(ColorUtils colorUtils, ConvertTranslations translations) {
        // Returns the stored entries; nothing is fetched.
        return getTaskListEntries(tasksAccount);
    }

    @Override
    public void uploadChanges(ColorUtils contentResolver, ConvertTranslations context, TasksAccount account,
                              boolean calendarsMustBeUploaded, TimeZone userTimeZone, boolean afterSyncChange) {
    }

    @Override
    public void downloadTasks(CalendarData calendarData, ColorUtils contentResolver, ConvertTranslations context,
                              @Nullable List<TaskListAdapter> lists, @Nullable SyncListener progressListener) {
        // Only signals the end of the download.
        finish();
    }

    @Override
    public boolean deleteCompletedTasks(ColorUtils contentResolver, ConvertTranslations context, @Nullable TaskList list) {
        // Reports that nothing was cleared, since no task is removed here.
        return false;
    }
}
