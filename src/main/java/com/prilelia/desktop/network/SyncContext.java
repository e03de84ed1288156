/*
 * Holds one task account's lists and tasks in an observable list rebuilt from the database, and
 * declares the sync steps that subclasses implement. reload rebuilds the lists from the database
 * but keeps list objects already in memory, and orders each list's tasks with orderTasks. Local
 * edits (insert, update, move, delete) save to the database at once and set the modified, deleted
 * or needsUpload flags. hasChanges, tasksToUpload and deletedLists read those flags back for
 * uploadChanges, and uploaded clears them afterwards. synchronize and syncTaskList always upload
 * before they download, and finish reloads and then notifies the listener.
 */
package com.prilelia.desktop.network;

import app.color.ColorUtils;
import com.prilelia.android.ConvertTranslations;
import com.prilelia.common.tasksync.TaskSyncListener;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.DateFormats;
import com.prilelia.desktop.persistency.tasks.TaskListAdapter;
import com.prilelia.desktop.persistency.tasks.TasksStore;
import com.prilelia.desktop.persistency.toodledo.ToodledoException;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.annotation.Nullable;

import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException;

import org.apache.commons.lang.StringUtils;

/**
 * The task lists and tasks of one task account, kept in memory and in the database, and the sync
 * of them with the account's server. A sync runs in steps the account types fill in:
 * downloadTaskLists (the lists of the server), uploadChanges (new, changed and deleted lists and
 * tasks), downloadTasks (the tasks of the lists) and deleteCompletedTasks.
 */
public abstract class SyncContext implements TasksStore {

    /**
     * Told through applyTaskChanges after lists change; when it is a TaskManager, insertTasksList
     * takes sort positions from all of that manager's lists.
     */
    protected final TaskSyncListener listener;

    /**
     * The constructor sets this to the same object as listener.
     */
    protected final TaskSyncListener tasksMustBeUpdatedListener;

    /**
     * The server keeps the order of the tasks, so a task that changes its place is uploaded as
     * moved.
     */
    protected final boolean remoteOrder;

    /**
     * Its pk selects the lists that reload reads and the rows the upload queries find.
     */
    protected final TasksAccount tasksAccount;

    /**
     * The constructor sets this to the same account object as tasksAccount.
     */
    protected final TasksAccount syncAccount;

    /**
     * Observable, so setAll, add and remove notify views; readers iterate over copies so that
     * changes during a walk do not break the iteration.
     */
    protected final ObservableList<GTasksList> taskLists = FXCollections.observableArrayList();

    public final Object syncUploadMutex = new Object();

    /**
     * Stays false until the first reload completes.
     */
    private boolean loaded;

    protected SyncContext(TaskSyncListener listener, boolean remoteOrder, TasksAccount account) {
        this.listener = listener;
        this.tasksMustBeUpdatedListener = listener;
        this.remoteOrder = remoteOrder;
        this.tasksAccount = account;
        this.syncAccount = account;
        // A pk of 0 marks an account not yet stored, which no list can refer to, so loading waits
        // for a later reload or loadTasks.
        if (account.getPk() != 0) {
            reload();
        }
    }

    /**
     * synchronize passes its force flag as calendarsMustBeUploaded, and syncTaskList passes
     * afterSyncChange true only when it has no list to download afterwards.
     */
    public abstract void uploadChanges(ColorUtils contentResolver, ConvertTranslations context, TasksAccount account,
                                       boolean calendarsMustBeUploaded, TimeZone userTimeZone, boolean afterSyncChange)
            throws IOException, ToodledoException, AutodiscoverLocalException;

    /**
     * Downloads the tasks of the lists, or of all lists when lists is null.
     */
    public abstract void downloadTasks(CalendarData calendarData, ColorUtils contentResolver, ConvertTranslations context,
                                       @Nullable List<TaskListAdapter> lists, @Nullable SyncListener progressListener)
            throws IOException, ToodledoException, AutodiscoverLocalException;

    /**
     * Marks the completed tasks of the list, or of all lists, as deleted.
     */
    public abstract boolean deleteCompletedTasks(ColorUtils contentResolver, ConvertTranslations context, @Nullable TaskList list);

    public boolean isSupported() {
        return true;
    }

    public ObservableList<GTasksList> getLists() {
        return taskLists;
    }

    /**
     * Same linear search as getTasksList: null when no list in memory has the pk.
     */
    public GTasksList findTaskList(int pk) {
        return getTasksList(pk);
    }

    /**
     * Both loops walk copies, so the visitor may add or remove lists or tasks without a
     * ConcurrentModificationException.
     */
    public void forEachTask(TaskVisitor visitor) {
        for (GTasksList list : new ArrayList<>(taskLists)) {
            for (GTasksTask task : new ArrayList<>(list.get_tasks())) {
                visitor.process(task);
            }
        }
    }

    public void forEachTask(TasksAccount account, TaskVisitor visitor) {
        forEachTaskOfAccount(account, visitor);
    }

    /**
     * Tasks are visited whatever their deleted flag; callers such as tasksToUpload and
     * getTasksForDate do their own filtering.
     */
    public void forEachTaskOfAccount(TasksAccount account, TaskVisitor visitor) {
        for (GTasksList list : new ArrayList<>(taskLists)) {
            if (list.getFkAccount() == account.getPk()) {
                for (GTasksTask task : new ArrayList<>(list.get_tasks())) {
                    visitor.process(task);
                }
            }
        }
    }

    /**
     * Ends a download: the lists are read again and the listener is told.
     */
    public void finish() {
        // Reloading first means the listener sees the state the download left in the database.
        reload();
        listener.applyTaskChanges();
    }

    // ---------------------------------------------------------------- TasksStore

    @Override
    public GTasksList getTasksList(int pk) {
        // Returns the first list with the pk, or null when none is in memory.
        for (GTasksList list : new ArrayList<>(taskLists)) {
            if (list.getPk() == pk) {
                return list;
            }
        }
        return null;
    }

    @Override
    public ObservableList<GTasksList> getTasksLists() {
        return taskLists;
    }

    /**
     * Reads the lists and tasks of the account from the database. Lists already in memory stay the
     * same objects and get the stored values and tasks.
     */
    @Override
    public synchronized void reload() {
        List<GTasksList> result = new ArrayList<>();
        // The query also returns lists marked deleted; they are skipped here, and deletedLists
        // finds them for the upload.
        for (GTasksList stored : DatabaseAccess.getInstance().findWhere(GTasksList.class, "fkAccount=?", tasksAccount.getPk())) {
            if (stored.isDeleted()) {
                continue;
            }
            // An existing object gets the stored values copied in, so tasks and callers that hold
            // it still point at the list shown.
            GTasksList list = getTasksList(stored.getPk());
            if (list == null) {
                list = stored;
            } else {
                list.setName(stored.getName());
                list.setIdentifier(stored.getIdentifier());
                list.setUpdated(stored.getUpdated());
                list.setColor(stored.getColor());
                list.setSortpos(stored.getSortpos());
                list.setModified(stored.isModified());
                list.setMinimized(stored.isMinimized());
                list.setShowCompleted(stored.isShowCompleted());
            }
            // Lists loaded fresh and reused ones alike get this context.
            list._context = this;
            List<GTasksTask> tasks = new ArrayList<>();
            // Tasks are always new copies read from the database: unsaved changes to the old task
            // objects are lost, and those objects no longer belong to the list.
            for (GTasksTask task : DatabaseAccess.getInstance().findWhere(GTasksTask.class, "fkTasksList=?", list.getPk())) {
                if (!task.isDeleted()) {
                    task.set_thistaskslist(list);
                    tasks.add(task);
                }
            }
            List<GTasksTask> ordered = orderTasks(tasks);
            // Locking the task list makes the clear and the refill one step for other code that
            // locks the same list.
            synchronized (list.get_tasks()) {
                list.get_tasks().clear();
                list.get_tasks().addAll(ordered);
            }
            result.add(list);
        }
        // setAll swaps the content in one change; lists no longer stored or now deleted drop out.
        taskLists.setAll(result);
        loaded = true;
    }

    /**
     * The tasks in display order: every task after its parent, siblings in the order of their
     * prevTaskPk links.
     */
    public static List<GTasksTask> orderTasks(List<GTasksTask> tasks) {
        // If two tasks share a pk, the later one wins here, and the seen and placed sets keep only
        // one of them in the result.
        Map<Integer, GTasksTask> byPk = new HashMap<>();
        for (GTasksTask task : tasks) {
            byPk.put(task.getPk(), task);
        }
        // The chain of prevTaskPk links gives one sequence.
        Map<Integer, List<GTasksTask>> next = new HashMap<>();
        List<GTasksTask> heads = new ArrayList<>();
        for (GTasksTask task : tasks) {
            // A link counts only if it is nonzero, not the task's own pk and points into the
            // input; otherwise the task starts a chain of its own.
            if (task.getPrevTaskPk() != 0 && task.getPrevTaskPk() != task.getPk() && byPk.containsKey(task.getPrevTaskPk())) {
                next.computeIfAbsent(task.getPrevTaskPk(), k -> new ArrayList<>()).add(task);
            } else {
                heads.add(task);
            }
        }
        List<GTasksTask> sequence = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (GTasksTask head : heads) {
            appendChain(head, next, sequence, seen);
        }
        // Picks up tasks that no head reaches, which happens when prevTaskPk links form a loop;
        // for X (pk 5, prev 6) and Y (pk 6, prev 5) both are followers, and this pass yields X, Y.
        // Tasks already placed are skipped through seen.
        for (GTasksTask task : tasks) {
            appendChain(task, next, sequence, seen);
        }
        // Parents before their children, children in sequence order.
        Map<Integer, List<GTasksTask>> children = new LinkedHashMap<>();
        List<GTasksTask> roots = new ArrayList<>();
        for (GTasksTask task : sequence) {
            // Parent links are valid under the same rule as predecessor links; tasks with an
            // invalid parent become roots.
            if (task.getParentId() != 0 && task.getParentId() != task.getPk() && byPk.containsKey(task.getParentId())) {
                children.computeIfAbsent(task.getParentId(), k -> new ArrayList<>()).add(task);
            } else {
                roots.add(task);
            }
        }
        List<GTasksTask> result = new ArrayList<>();
        Set<Integer> placed = new HashSet<>();
        // Depth first: each root is followed by its whole subtree. For A (pk 1), B (pk 2, prev 1)
        // and C (pk 3, prev 2, parent 1) the sequence is A, B, C and the result is A, C, B.
        for (GTasksTask root : roots) {
            appendTree(root, children, result, placed);
        }
        // Places tasks that only a loop of parent links reaches, and places each task at most
        // once, so the result holds every distinct pk of the input.
        for (GTasksTask task : sequence) {
            appendTree(task, children, result, placed);
        }
        return result;
    }

    private static void appendChain(GTasksTask task, Map<Integer, List<GTasksTask>> next, List<GTasksTask> sequence, Set<Integer> seen) {
        // seen.add fails for a pk already placed, which ends the chain and stops loops.
        while (task != null && seen.add(task.getPk())) {
            sequence.add(task);
            List<GTasksTask> following = next.get(task.getPk());
            GTasksTask first = null;
            if (following != null) {
                // When several tasks name the same predecessor, the first continues this chain and
                // each later one's chain is put in right after the current task. For followers B,
                // then C, of A the sequence is A, C, then B.
                for (GTasksTask candidate : following) {
                    if (first == null) {
                        first = candidate;
                    } else {
                        appendChain(candidate, next, sequence, seen);
                    }
                }
            }
            task = first;
        }
    }

    private static void appendTree(GTasksTask task, Map<Integer, List<GTasksTask>> children, List<GTasksTask> result, Set<Integer> placed) {
        // A task already placed is skipped, which stops parent loops and repeats.
        if (!placed.add(task.getPk())) {
            return;
        }
        result.add(task);
        List<GTasksTask> list = children.get(task.getPk());
        if (list != null) {
            for (GTasksTask child : list) {
                appendTree(child, children, result, placed);
            }
        }
    }

    @Override
    public void loadTasks(ColorUtils colorUtils, ConvertTranslations translations, TimeZone timeZone) {
        reload();
    }

    /**
     * The tasks due on the day.
     */
    @Override
    public List<? extends Task2> getTasksForDate(Date date, TimeZone timeZone, CalendarData calendarData) {
        // Due dates are compared as yyyyMMdd strings; the day is taken in timeZone, so one instant
        // can fall on different days in different zones.
        String day = formatDay(date, timeZone);
        List<Task2> result = new ArrayList<>();
        forEachTask(task -> {
            if (!task.isDeleted() && day.equals(task.getDueDate())) {
                result.add(task);
            }
        });
        return result;
    }

    /**
     * The open tasks due before the day.
     */
    @Override
    public List<Task2> getTaskItemsForDate(Date date, TimeZone timeZone) {
        String day = formatDay(date, timeZone);
        List<Task2> result = new ArrayList<>();
        forEachTask(task -> {
            // The hasDueDate check comes before the due date is read. Fixed-width yyyyMMdd strings
            // sort in date order, so a string comparison works, and tasks due on the day itself
            // are left out.
            if (!task.isDeleted() && !task.isCompleted() && task.isHasDueDate() && task.getDueDate().compareTo(day) < 0) {
                result.add(task);
            }
        });
        return result;
    }

    private static String formatDay(Date date, TimeZone timeZone) {
        // SimpleDateFormat instances hold mutable state, so one is made for each call.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        // A null zone falls back to the JVM default.
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        return format.format(date);
    }

    /**
     * Uploads the changes of the account; with a list, downloads that list afterwards.
     *
     * @return false when the server could not be reached
     */
    @Override
    public boolean syncTaskList(ColorUtils colorUtils, ConvertTranslations translations, TaskList taskList) {
        try {
            // afterSyncChange is true only when no list is given.
            uploadChanges(colorUtils, translations, tasksAccount, false, TimeZone.getDefault(), taskList == null);
            // Only a stored GTasksList still held in memory is downloaded again; other TaskList
            // types are only uploaded.
            if (taskList instanceof GTasksList && ((GTasksList) taskList).getPk() != 0 && getTasksList(taskList.getPk()) != null) {
                List<TaskListAdapter> lists = new ArrayList<>();
                lists.add(new TaskListAdapter((GTasksList) taskList));
                downloadTasks(CalendarData.instance, colorUtils, translations, lists, null);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Saves a changed list; a renamed list is uploaded with the next sync.
     */
    @Override
    public void updateTasksList(GTasksList tasksList) {
        // A pk of 0 marks a list never stored, so it is inserted instead.
        if (tasksList.getPk() == 0) {
            insertTasksList(tasksList);
            return;
        }
        // The modified flag makes hasChanges report the list and carries the change to the next
        // upload.
        tasksList.setModified(true);
        DatabaseAccess.getInstance().save(tasksList);
        listener.applyTaskChanges();
    }

    /**
     * Adds a list to the account; a list without identifier is created on the server with the next
     * sync.
     */
    @Override
    public void insertTasksList(GTasksList tasksList) {
        // The list always joins this context's account, whatever account it had before.
        tasksList.setFkAccount(tasksAccount.getPk());
        tasksList._context = this;
        // Only a list not yet in memory gets a new position, one past the highest in use:
        // positions 0 and 3 give 4, and no lists give 0.
        if (getTasksList(tasksList.getPk()) == null) {
            int sortpos = 0;
            for (TaskList list : listener instanceof TaskManager ? ((TaskManager) listener).getTaskLists() : new ArrayList<TaskList>(taskLists)) {
                sortpos = Math.max(sortpos, list.getSortpos() + 1);
            }
            tasksList.setSortpos(sortpos);
        }
        DatabaseAccess.getInstance().save(tasksList);
        // Looked up again after the save, so saving a list already in memory does not add it
        // twice.
        if (getTasksList(tasksList.getPk()) == null) {
            taskLists.add(tasksList);
        }
        listener.applyTaskChanges();
    }

    @Override
    public GTasksTask getTaskByIdentifier(String taskId) {
        for (GTasksList list : new ArrayList<>(taskLists)) {
            for (GTasksTask task : new ArrayList<>(list.get_tasks())) {
                if (StringUtils.equals(task.getIdentifier(), taskId)) {
                    return task;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Uploads the local changes, then downloads the tasks of the lists (all lists when lists is
     * null).
     */
    @Override
    public void synchronize(ColorUtils colorUtils, ConvertTranslations translations, DateFormats dateFormats,
                            List<TaskListAdapter> lists, boolean force, @Nullable SyncListener syncListener, ViewContext viewContext)
            throws IOException, ToodledoException, AutodiscoverLocalException {
        // The force flag reaches uploadChanges as calendarsMustBeUploaded, and the time zone comes
        // from dateFormats.
        uploadChanges(colorUtils, translations, tasksAccount, force, dateFormats.getTimeZone(), false);
        // Any DateFormats that is not a CalendarData falls back to the shared instance.
        downloadTasks(dateFormats instanceof CalendarData ? (CalendarData) dateFormats : CalendarData.instance,
                colorUtils, translations, lists, syncListener);
    }

    @Override
    public void clear() {
        taskLists.clear();
    }

    /**
     * Saves the task in the list at its place there. A deleted task leaves the list; it is deleted
     * on the server with the next upload.
     */
    @Override
    public void moveTask(GTasksTask task, GTasksList tasksList) {
        // The old list is taken before setFkTasksList points the task at its new list.
        GTasksList oldList = task.get_thistaskslist();
        task.setFkTasksList(tasksList.getPk(), tasksList);
        task.setLastmodified(String.valueOf(System.currentTimeMillis()));
        // Leaving a list removes the task there and repairs that list's links.
        if (oldList != null && oldList != tasksList) {
            oldList.get_tasks().remove(task);
            oldList.fixPrevTaskConnections(false, true);
        }
        // A deleted task is saved with its flag and kept out of the list; after that only the
        // database holds it.
        if (task.isDeleted()) {
            tasksList.get_tasks().remove(task);
            DatabaseAccess.getInstance().save(task);
            tasksList.fixPrevTaskConnections(false, true);
            return;
        }
        // A task new to the list goes to the top.
        if (!tasksList.get_tasks().contains(task)) {
            tasksList.get_tasks().add(0, task);
        }
        // The stored copy is read before the save so the old parent and predecessor can be
        // compared.
        GTasksTask stored = task.getPk() != 0 ? DatabaseAccess.getInstance().findByPk(task.getPk(), GTasksTask.class) : null;
        if (stored == null) {
            // A task stored for the first time is not on the server yet.
            task.setNeedsUpload(true);
        }
        DatabaseAccess.getInstance().save(task);
        // Links are repaired after the save, so the check below compares the task's new parent and
        // predecessor with the stored ones.
        tasksList.fixPrevTaskConnections(false, true);
        // Only on servers that keep the order: a new task counts as moved if it has a parent or a
        // predecessor, and a stored one if either changed. A new top-level task at the top has 0
        // for both, so it only gets needsUpload.
        if (remoteOrder && (stored == null ? task.getParentId() != 0 || task.getPrevTaskPk() != 0
                : stored.getParentId() != task.getParentId() || stored.getPrevTaskPk() != task.getPrevTaskPk())) {
            task.moved = true;
            task.setNeedsUpload(true);
            DatabaseAccess.getInstance().save(task);
        }
    }

    /**
     * The tasks were put before task at the top of its list: the links of the list follow the new
     * order.
     */
    @Override
    public void reorderTask(GTasksTask task, List<GTasksTask> tasks) {
        // A task outside any list has no links to repair.
        GTasksList list = task.get_thistaskslist();
        if (list == null) {
            return;
        }
        list.fixPrevTaskConnections(false, true);
        // Both the first reordered task and task are flagged in memory; nothing here saves the
        // flags.
        if (remoteOrder && !tasks.isEmpty()) {
            GTasksTask moved = tasks.get(0);
            moved.moved = true;
            moved.setNeedsUpload(true);
            task.moved = true;
            task.setNeedsUpload(true);
        }
    }

    @Override
    public List<TaskListAdapter> getTaskListEntries(TasksAccount account) {
        List<TaskListAdapter> result = new ArrayList<>();
        for (GTasksList list : new ArrayList<>(taskLists)) {
            if (list.getFkAccount() == account.getPk()) {
                // Only lists whose fkAccount matches the account's pk are included.
                result.add(new TaskListAdapter(list));
            }
        }
        return result;
    }

    /**
     * Marks the list deleted; the next upload deletes it on the server with its tasks.
     */
    @Override
    public void deleteTasksList(GTasksList tasksList) {
        // Saved as deleted and taken out of memory; deletedLists and hasChanges then find it in
        // the database.
        tasksList.setDeleted(true);
        DatabaseAccess.getInstance().save(tasksList);
        taskLists.remove(tasksList);
    }

    /**
     * Removes the completed tasks of the list, or of all lists.
     */
    @Override
    public void clearTasksList(GTasksList tasksList) {
        // After the completed tasks are marked deleted, deleted tasks are dropped from every list
        // in memory, not only from tasksList.
        deleteCompletedTasks(new ColorUtils(), new ConvertTranslations(), tasksList);
        for (GTasksList list : new ArrayList<>(taskLists)) {
            list.get_tasks().removeIf(GTasksTask::isDeleted);
        }
        listener.applyTaskChanges();
    }

    @Override
    public boolean hasChanges() {
        for (GTasksList list : new ArrayList<>(taskLists)) {
            // A blank identifier marks a list never sent to the server.
            if (StringUtils.isBlank(list.getIdentifier()) || list.isModified()) {
                return true;
            }
            for (GTasksTask task : new ArrayList<>(list.get_tasks())) {
                if (task.isNeedsUpload()) {
                    return true;
                }
            }
        }
        // Deleted lists and deleted tasks awaiting upload exist only in the database, so they are
        // counted there.
        return !DatabaseAccess.getInstance().findWhere(GTasksList.class, "fkAccount=? AND deleted=true", tasksAccount.getPk()).isEmpty()
                || !DatabaseAccess.getInstance().findWhere(GTasksTask.class, "deleted=true AND needsUpload=true AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)", tasksAccount.getPk()).isEmpty();
    }

    @Override
    public void closeConnections() {
    }

    /**
     * The tasks of the account waiting for upload: those in memory and the deleted ones, which
     * only the database still holds.
     */
    protected List<GTasksTask> tasksToUpload() {
        List<GTasksTask> result = new ArrayList<>();
        // Tasks in memory come first, then the deleted ones from the database.
        forEachTaskOfAccount(tasksAccount, task -> {
            if (task.isNeedsUpload()) {
                result.add(task);
            }
        });
        result.addAll(DatabaseAccess.getInstance().findWhere(GTasksTask.class,
                "deleted=true AND needsUpload=true AND fkTasksList IN (SELECT pk FROM GTasksList WHERE fkAccount=?)", tasksAccount.getPk()));
        return result;
    }

    /**
     * The lists of the account the user deleted, waiting for upload.
     */
    protected List<GTasksList> deletedLists() {
        return DatabaseAccess.getInstance().findWhere(GTasksList.class, "fkAccount=? AND deleted=true", tasksAccount.getPk());
    }

    /**
     * Clears the upload flag of an uploaded task, unless it was changed while it was uploaded.
     */
    protected void uploaded(GTasksTask task, String lastmodified) {
        // The lastmodified passed in is the one the task had when its upload began. If that was
        // 1000 and moveTask saved 1500 during the upload, the values differ and needsUpload stays
        // set for the next sync. A task missing from the database is left as it is.
        GTasksTask stored = DatabaseAccess.getInstance().findByPk(task.getPk(), GTasksTask.class);
        if (stored != null && StringUtils.equals(stored.getLastmodified(), lastmodified)) {
            task.setNeedsUpload(false);
            // An uploaded deletion removes the row for good; any other task is saved with the flag
            // cleared.
            if (task.isDeleted()) {
                DatabaseAccess.getInstance().delete(task);
            } else {
                DatabaseAccess.getInstance().save(task);
            }
        }
    }
}
