/*
 * Keeps the task accounts in memory, each with its own task store, and combines their task lists
 * into observable views for the user interface. Account changes rebuild the combined `taskLists`.
 * `visibleTaskLists` keeps only lists of visible accounts, and `sortedTaskLists` orders those by
 * sort position. Any change to the combined lists, and every sync or edit path, ends in
 * `applyTaskChanges`. That method hops to the JavaFX thread and tells the calendar listeners and
 * `taskChangeNotifier`. Sync, reload and upload run per visible account and then post the
 * follow-up work to the FX thread.
 */
package com.prilelia.desktop.network;

import com.prilelia.android.ConvertTranslations;
import app.color.ColorUtils;
import com.prilelia.common.TaskListProvider;
import com.prilelia.common.http.HttpStatusException;
import com.prilelia.common.tasksync.TaskSyncListener;
import com.prilelia.desktop.foundation.CalendarActionsManager;
import com.prilelia.desktop.foundation.ChangeNotifier;
import com.prilelia.desktop.foundation.CombinedObservableList;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.model.SyncException;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.TaskUpdate;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.SnoozedReminder;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.tasks.TaskUtils;
import com.prilelia.desktop.persistency.BaseEntityStore;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.CalendarDataListener;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.ObservableEntityList;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.tasks.TaskListAdapter;
import com.prilelia.desktop.persistency.tasks.TasksStore;
import com.prilelia.desktop.persistency.toodledo.ToodledoException;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;

import javax.annotation.Nullable;

import kotlin.Unit;

import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

import unnamed.StageWindow;

/**
 * Task manager.
 */
@SuppressWarnings({"unchecked", "ResultOfMethodCallIgnored", "UnusedReturnValue"})
public final class TaskManager implements TaskListProvider, TaskSyncListener {

    // Built once in the constructor and handed to every account's `initTasksManager`, both at
    // start-up and when a new account is saved.
    private final ViewContext modularLayout;
    private CalendarData dataStore;
    // Passed to each account's task store at initialisation, and used by `applyTaskUpdates` when
    // it syncs single lists.
    private ColorUtils syncContext;
    private ResourceBundle resources;

    /**
     * The {@link CalendarDataListener}s that have registered.
     */
    private Set<CalendarDataListener> calendarListeners = new HashSet<>();

    // Receives the changed items at the end of every `applyTaskChanges` call, whether or not the
    // calendar listeners were told.
    public ChangeNotifier<CalendarItem2> taskChangeNotifier = new ChangeNotifier<>();

    /**
     * Available task lists.
     */
    public final CombinedObservableList<GTasksList> taskLists = new CombinedObservableList<>(true);

    /**
     * Available task lists, filtered to only have lists in visible accounts.
     */
    private final FilteredList<GTasksList> visibleTaskLists = new FilteredList<>(taskLists, taskList -> {
        // The account is looked up in the in-memory account list. A list whose account is missing
        // (null) or not visible is filtered out.
        TasksAccount account = findAccountByPk(taskList.getFkAccount());
        if (account != null && account.isVisible()) {
            return true;
        } else {
            return false;
        }
    });

    // Sorts ascending by sort position. For equal positions the comparator returns 1 rather than
    // 0, so `renumberSortPositions` is what keeps positions distinct. The raw cast exposes the
    // `GTasksList` view as a `TaskList` list.
    public final ObservableList<TaskList> sortedTaskLists = (ObservableList) new SortedList<>(visibleTaskLists, (o1, o2) -> {
        if (o1.getSortpos() < o2.getSortpos()) {
            return -1;
        } else {
            return 1;
        }
    });

    /**
     * The accounts.
     */
    public final BaseEntityStore<TasksAccount> accounts = new BaseEntityStore<>(TasksAccount.class, null, account -> {
        // Saving goes through `saveAccount`, which also creates the account's task store when it
        // has none. The Kotlin callback must return `Unit`.
        saveAccount(account);
        return Unit.INSTANCE;
    }, account -> {
        // The order matters: the account row goes first, then lists whose account no longer
        // exists, then tasks whose list no longer exists. Each step finds its orphans only after
        // the step before has run.
        DatabaseAccess.getInstance().deleteWhere("pk=" + account.getPk(), TasksAccount.class, (List<?>) null);
        DatabaseAccess.getInstance().deleteWhere("fkAccount NOT IN (SELECT pk FROM TasksAccount)", GTasksList.class, (List<?>) null);
        DatabaseAccess.getInstance().deleteWhere("fkTasksList NOT IN (SELECT pk FROM GTasksList)", GTasksTask.class, (List<?>) null);
        return Unit.INSTANCE;
    }, account -> {
        // This callback also goes through `saveAccount`, like the first one.
        saveAccount(account);
        return Unit.INSTANCE;
    });

    /**
     * Constructs a new task manager.
     *
     * @param dataStore   the data store
     * @param syncContext the sync context
     */
    public TaskManager(CalendarData dataStore, ColorUtils syncContext, ResourceBundle resources,
                       CalendarActionsManager actions) {
        super();

        this.dataStore = dataStore;
        this.syncContext = syncContext;
        this.resources = resources;

        // One view context shares the resources, data store and actions given here, and is reused
        // for every account.
        modularLayout = new ViewContext(resources, dataStore, actions);

        // Any add, remove or replace in the account list rebuilds the combined task lists from
        // every account's store.
        accounts.getItems().addListener((ListChangeListener<? super TasksAccount>) c -> refreshTaskLists());

        // A change to the combined lists notifies all listeners with no specific items.
        taskLists.addListener((ListChangeListener<? super GTasksList>) c -> applyTaskChanges());

        // Runs last, so both listeners above and all the fields it uses are already set when
        // accounts are initialised.
        initAccounts();
    }

    /**
     * Synchronizes the task accounts.
     */
    public final synchronized void syncAccounts(ColorUtils context, boolean refreshTasksAfterEverything, ConvertTranslations translations,
                                                @Nullable SyncListener syncListener, ViewContext layout, @NotNull SyncType syncType) {
        // Manual, startup and other non-timed syncs always run. A timed sync runs only when
        // `Utils.isSyncDue` reports that the "lastgsynct" interval has passed.
        boolean syncDue = syncType != SyncType.SYNC_TIMED || Utils.isSyncDue("lastgsynct", false);
        for (TasksAccount account : new ArrayList<>(accounts.getItems())) {
            if (account.isVisible()) {
                if (syncDue) {
                    // The timestamp is written before each account's sync starts, so a failing
                    // sync still counts as the last sync time.
                    PropertyUtils.setDateProperty("lastgsynct", new Date());
                    try {
                        TasksStore tasksManager = account.get_tasksManager();
                        StageWindow.printAndLog("Tasks: checking lists started");
                        List<TaskListAdapter> newLists = null;
                        // With no pending local changes the lists are downloaded from the server;
                        // otherwise the store's local list entries are used, so local edits are
                        // not replaced before they are synchronized.
                        if (!tasksManager.hasChanges()) {
                            newLists = tasksManager.downloadTaskLists(context, translations);
                        } else {
                            newLists = tasksManager.getTaskListEntries(account);
                        }
                        // For GOOGLE_TASKS_NEW accounts on a manual or startup sync, `synchronize`
                        // receives null instead of a list.
                        if (account.getAccountType() == TasksAccount.TasksAccountType.GOOGLE_TASKS_NEW &&
                                (syncType == SyncType.SYNC_MANUAL || syncType == SyncType.SYNC_ON_STARTUP)) {
                            newLists = null;
                        }
                        StageWindow.printAndLog("Tasks: sync");
                        // A copy of the list is passed, so `synchronize` works on its own list
                        // rather than the store's.
                        tasksManager.synchronize(context, translations, dataStore, newLists != null ? new ArrayList<>(newLists) : null, true,
                                syncListener, layout);
                    } catch (IOException ioe) {
                        // An I/O failure is reported for this account only; the loop goes on with
                        // the next account.
                        ioe.printStackTrace();

                        if (syncListener != null) {
                            syncListener.syncProgressMsg("Error: " + ioe.getLocalizedMessage());
                        }

                        // An HTTP 401 is treated as bad credentials and reported through
                        // `wrongPassword` as well as the progress message.
                        if (ioe instanceof HttpStatusException && ((HttpStatusException) ioe).statusCode == 401) {
                            if (syncListener != null)
                                syncListener.wrongPassword(account);
                        }
                    } catch (SyncException | AutodiscoverLocalException | ToodledoException se) {
                        // These sync, autodiscover and Toodledo errors are all reported as a wrong
                        // password for the account.
                        if (syncListener != null)
                            syncListener.wrongPassword(account);
                    }
                }
            }
        }
        // Posted to the FX thread after every account is done. The lists are rebuilt first, then
        // `applyTaskUpdates` with no updates reloads the accounts and notifies listeners.
        Platform.runLater(() -> {
            refreshTaskLists();

            new ConvertTranslations();

            applyTaskUpdates();
        });
    }

    @Override
    public final void refreshAccounts() {
        // The loop walks a copy, so the account list may change while stores reload. Accounts
        // without a task store are skipped.
        for (TasksAccount account : new ArrayList<>(accounts.getItems())) {
            if (account.isVisible() && account.get_tasksManager() != null) {
                account.get_tasksManager().reload();
            }
        }
    }

    /**
     * Returns a list of tasks for the given day.
     *
     * @param day            the day
     * @param showOverdue    true if the overdue logic should be used (might be
     *                       overridden from the settings)
     * @param noMarkComplete true to not show completed tasks.
     * @return the tasks, with their {@link Task2}.
     */
    public final List<Task2> getTasksForDay(Date day, boolean showOverdue, boolean noMarkComplete, boolean completedTimedResorted) {
        System.currentTimeMillis();

        List<Task2> tasks = new ArrayList<>();

        for (TasksAccount account : new ArrayList<>(accounts.getItems())) {
            if (account.isVisible()) {
                // Each visible account's store supplies its tasks for this date in the data
                // store's time zone.
                List<? extends Task2> accountTasks = account.get_tasksManager().getTasksForDate(day, dataStore.getTimeZone(), dataStore);
                // The overdue handling applies only when the caller asks for it and the
                // "tasksoverduetoday" setting is on.
                if (showOverdue && PropertyUtils.getBooleanProperty("tasksoverduetoday", false)) {
                    // When "tasksoverdueoriginal" is false, overdue tasks do not stay on their own
                    // due day. Tasks due before now and not completed are dropped from this day's
                    // list. The copy keeps the store's list untouched.
                    if (!PropertyUtils.getBooleanProperty("tasksoverdueoriginal", true)) {
                        accountTasks = new ArrayList<>(accountTasks);
                        for (Iterator<? extends Task2> iterator = accountTasks.iterator(); iterator
                                .hasNext(); ) {
                            Task2 task = iterator.next();
                            Date d = task.getDueDateAsDate(dataStore.getTimeZone());
                            if (d != null && d.before(dataStore.getNow())
                                    && !task.isCompleted()) {
                                iterator.remove();
                            }
                        }
                    }

                    // Only for today, the store's `getTaskItemsForDate` items are added as well,
                    // ahead of the account's regular tasks.
                    if (dataStore.isToday(day)) {
                        tasks.addAll(account.get_tasksManager().getTaskItemsForDate(day, dataStore.getTimeZone()));
                    }
                }
                tasks.addAll(accountTasks);
            }
        }

        if (noMarkComplete) {
            // Applies after all accounts are merged, so completed items from either source are
            // removed.
            tasks.removeIf(Task2::isCompleted);
        }

        // When "tasksshowcollcal" is off, tasks from minimized lists are hidden. Only `GTasksTask`
        // entries carry a list to check.
        if (!PropertyUtils.getBooleanProperty("tasksshowcollcal", true)) {
            for (Iterator<Task2> iterator = tasks.iterator(); iterator.hasNext(); ) {
                Task2 next = iterator.next();
                if (next instanceof GTasksTask) {
                    GTasksTask gTasksTask = (GTasksTask) next;
                    if (gTasksTask.get_thistaskslist().isMinimized()) {
                        iterator.remove();
                    }
                }
            }
        }

        // Sorts by the type chosen in the "taskssortcalendarviews" setting.
        TaskUtils.sortTasks(tasks, getViewType(), dataStore, false, false);

        if (getViewType() == TaskUtils.ViewType.VIEW) {
            // With the default VIEW type, a second pass reorders the tasks with
            // `TaskViewComparator`.
            Collections.sort(tasks, new TaskViewComparator(this));
        }

        return tasks;
    }

    private static TaskUtils.ViewType getViewType() {
        // The setting defaults to 0, which maps to VIEW.
        return viewTypeForIndex(PropertyUtils.getIntegerProperty("taskssortcalendarviews", 0));
    }

    // This maps the "taskssortcalendarviews" index to a sort type, in the order of the settings'
    // choices. For example, 4 gives SORT_PRIORITY, and 0 or any unknown value gives VIEW.
    private static TaskUtils.ViewType viewTypeForIndex(int index) {
        switch (index) {
            case 1:
                return TaskUtils.ViewType.SORT_DUEDATE;
            case 2:
                return TaskUtils.ViewType.SORT_DUEDATE_REVERSE;
            case 3:
                return TaskUtils.ViewType.SORT_ALPHABETICALLY;
            case 4:
                return TaskUtils.ViewType.SORT_PRIORITY;
            case 5:
                return TaskUtils.ViewType.SORT_COMPLETED;
            case 6:
                return TaskUtils.ViewType.SORT_COMPLETED_DUE;
            case 7:
                return TaskUtils.ViewType.SORT_COMPLETED_DUE_REVERSE;
            case 8:
                return TaskUtils.ViewType.SORT_COMPLETED_DUE_PRIORITY;
            case 9:
                return TaskUtils.ViewType.SORT_COMPLETED_DUE_REVERSE_PRIORITY;
            case 10:
                return TaskUtils.ViewType.SORT_COMPLETED_DUEDATE_REMINDER;
            case 11:
                return TaskUtils.ViewType.SORT_DUEDATE_REMINDER;
            case 12:
                return TaskUtils.ViewType.SORT_PRIORITY_DUE;
            case 13:
                return TaskUtils.ViewType.SORT_DUEDATE_REMINDER_PRIORITY;
            case 14:
                return TaskUtils.ViewType.SORT_COMPLETED_NODUEDATE;
            default:
                return TaskUtils.ViewType.VIEW;
        }
    }

    /**
     * @return Returns true if there's an account that's visible.
     */
    public final boolean hasVisibleAccount() {
        // Stops at the first visible account; with no accounts the result is false.
        boolean visible = false;
        for (TasksAccount a : new ArrayList<>(accounts.getItems())) {
            if (a.isVisible()) {
                visible = true;
                break;
            }
        }
        return visible;
    }

    public final void reloadAccounts(ColorUtils context, ConvertTranslations translations) {
        for (TasksAccount a : new ArrayList<>(accounts.getItems())) {
            if (a.isVisible()) {
                // Reloads every visible account's tasks in the data store's time zone. Unlike
                // `refreshAccounts`, it does not check for a missing store.
                a.get_tasksManager().loadTasks(context, translations, dataStore.getTimeZone());
            }
        }
    }

    @Override
    public final void applyTaskUpdates(TaskUpdate... updates) {
        // All the work runs on `CalendarData.executor`, so list syncs never block the caller.
        CalendarData.executor.submit(() -> {
            if (updates.length == 0) {
                // With no updates, every account is reloaded on the FX thread. That reload is
                // queued before the notification posted below.
                Platform.runLater(this::refreshAccounts);
            } else {
                for (TaskUpdate update : updates) {
                    // Each update names its list. Only that list is synced, through the owning
                    // account's store, and only if the account is visible and has a store.
                    TaskList tl = update.resolveTaskList(this);
                    TasksAccount account = findAccountByPk(tl.getFkAccount());
                    if (account.isVisible() && account.get_tasksManager() != null) {
                        account.get_tasksManager().syncTaskList(syncContext, new ConvertTranslations(), tl);
                    }
                }
            }
            // Runs after every list sync has finished, and hands the same updates to the listeners
            // on the FX thread.
            Platform.runLater(() -> applyTaskChanges((CalendarItem2[]) updates));
        });
    }

    /**
     * Adds a listener.
     *
     * @param listener the listener to add
     */
    public final void addCalendarListener(CalendarDataListener listener) {
        // Listeners are kept in a set, so registering the same listener twice has no effect.
        calendarListeners.add(listener);
    }

    @Override
    public final void applyTaskChanges(CalendarItem2... updates) {
        // The listeners are views; a sync thread's call tells them on the FX thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> applyTaskChanges(updates));
            return;
        }
        // Proxy to other calendar listeners.
        if (DialogUtils.isRelevantChange(updates)) {
            // Iterating a copy lets a listener register another listener during the callback.
            for (CalendarDataListener listener : new ArrayList<>(calendarListeners)) {
                listener.calendarDataChanged();
            }
        }

        taskChangeNotifier.notifyListeners(updates);
    }

    /**
     * Refresh the task lists.
     */
    private void refreshTaskLists() {
        // Every account contributes its lists here, visible or not; hiding happens in
        // `visibleTaskLists`. Each account's lists become one part of the combined list.
        taskLists.setLists(accounts.getItems().stream()
                .map(a -> a.get_tasksManager().getTasksLists()).collect(Collectors.toList()));
    }

    /**
     * Returns the available task lists.
     *
     * @return the available task lists
     */
    public final List<TaskList> getTaskLists() {
        // Builds a fresh list on each call from visible accounts that have a store and lists.
        // `TaskListComparator` then orders it.
        List<TaskList> ret = new ArrayList<>();
        for (TasksAccount a : new ArrayList<>(accounts.getItems())) {
            if (a.isVisible() && a.get_tasksManager() != null && a.get_tasksManager().getTasksLists() != null) {
                ret.addAll(a.get_tasksManager().getTasksLists());
            }
        }
        sortTaskLists(ret);
        return ret;
    }

    /**
     * @param tl If non-null, only refresh this task list. Otherwise, use all visible task lists.
     */
    public final boolean syncTaskList(ColorUtils context, ConvertTranslations translations, @Nullable TaskList tl) {
        // With a null list every visible account syncs all of its lists; otherwise only the owning
        // account is asked. The result is true only if no account reports failure.
        boolean failed = false;
        for (TasksAccount a : new ArrayList<>(accounts.getItems())) {
            if (a.isVisible() && (tl == null || tl.getFkAccount() == a.getPk())) {
                if (!a.get_tasksManager().syncTaskList(context, translations, tl)) {
                    failed = true;
                }
            }
        }
        // Listeners are notified even when a sync failed, so the views show whatever state was
        // reached.
        applyTaskChanges();
        return !failed;
    }

    public final Task2 findTaskByIntentPk(String intentPk) {
        // Scans the visible lists in sorted order and returns the first task whose intent pk
        // matches, or null.
        for (TaskList tl : getTaskLists()) {
            for (Task2 t2 : tl.getTasks()) {
                if (t2.getIntentPk().equals(intentPk)) {
                    return t2;
                }
            }
        }
        return null;
    }

    private void sortTaskLists(List<TaskList> ret) {
        Collections.sort(ret, new TaskListComparator(this));
    }

    @Override
    public final void refresh() {
        // Uses the sorted visible lists, so renumbering follows the order users see.
        renumberSortPositions(getTaskLists());
    }

    /**
     * Renumber sort positions to be always unique.
     */
    public static void renumberSortPositions(List<? extends TaskList> taskLists) {
        // First checks whether positions strictly increase. For example, 0, 5, 9 is left as it is,
        // while 0, 3, 3 becomes 0, 1, 2.
        boolean renumber = false;
        TaskList lastList = null;
        for (TaskList tl : taskLists) {
            if (lastList != null && tl.getSortpos() <= lastList.getSortpos()) {
                renumber = true;
                break;
            }
            lastList = tl;
        }
        if (renumber) {
            for (int ix = 0; ix < taskLists.size(); ix++) {
                TaskList sfl = taskLists.get(ix);
                sfl.setSortpos(ix);
                // Once renumbering is needed, every list in the given list gets its index as
                // position and is saved, not only the out-of-order ones.
                DatabaseAccess.getInstance().save(sfl);
            }
        }
    }

    public final ObservableEntityList<TasksAccount> getAccountList() {
        return accounts.getItems();
    }

    private void initAccounts() {
        Iterator<TasksAccount> iterator = getAccountList().iterator();
        boolean readdMacOS = false;
        while (iterator.hasNext()) {
            TasksAccount account = iterator.next();

            // Only one macOS account is kept.
            if (account.getAccountType() == TasksAccount.TasksAccountType.MACOS) {
                // Only the first MACOS account found is kept; each later one is removed from the
                // account list and skipped.
                if (readdMacOS) {
                    iterator.remove();
                    account = null;
                } else {
                    readdMacOS = true;
                }
            }

            if (account != null) {
                try {
                    // Creates the account's task store. An `UnsatisfiedLinkError` from missing
                    // native code removes the account instead of stopping start-up.
                    account.initTasksManager(this, syncContext, dataStore, modularLayout);
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    iterator.remove();
                }
            }
        }

        // `DialogUtils.initialize` runs off the FX thread and may also hit a missing native
        // library. The task lists are rebuilt on the FX thread afterwards in either case.
        DialogUtils.runInBackground(() -> {
            try {
                DialogUtils.initialize();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }

            Platform.runLater(this::refreshTaskLists);
        });
    }

    /**
     * Returns the corresponding account. No SQL involved.
     *
     * @param fkAccount the FK account
     * @return the account, or null
     */
    @Nullable
    public final TasksAccount findAccountByPk(int fkAccount) {
        TasksAccount found = null;
        // Searches the in-memory accounts, hidden ones included, and returns the first with this
        // pk, or null.
        for (TasksAccount account : new ArrayList<>(getAccountList())) {
            if (account.getPk() == fkAccount) {
                found = account;
                break;
            }
        }
        return found;
    }

    @Override
    public final GTasksList findTaskListByPk(int fkTasksList) {
        GTasksList ret = null;
        // Only visible accounts are asked, in list order. The first account whose store knows the
        // pk wins, so a list of a hidden account yields null.
        for (TasksAccount accountTasksManager : getAccountList()) {
            if (accountTasksManager.isVisible()) {
                ret = accountTasksManager.get_tasksManager().getTasksList(fkTasksList);
                if (ret != null) {
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Moves a task.
     */
    public final void moveTask(TaskList todoList, GTasksTask movedTask, @Nullable GTasksTask before, int indent) {
        // The target list is the one the task's own list pk currently points to, and the task is
        // moved, not copied.
        mergeTask(movedTask, before, indent, todoList, findTaskListByPk(movedTask.getFkTasksList()), false);
    }

    @Override
    public final void mergeTask(GTasksTask newTask, @Nullable GTasksTask before, int indent, TaskList oldTodoList,
                                GTasksList newTodoList, boolean copyInsteadOfMove) {
        // Without an old list there is no source account; the task is then only inserted into the
        // new list.
        TasksAccount oldTasksAccount = oldTodoList != null ? findAccountByPk(oldTodoList.getFkAccount()) : null;
        TasksAccount newTasksAccount = findAccountByPk(newTodoList.getFkAccount());

        // True only when both lists exist and have different pks, which takes the copy-and-delete
        // path below.
        boolean differentTodoList = oldTodoList != null && oldTodoList.getPk() != newTodoList.getPk();

        // List of new tasks to add.
        List<GTasksTask> newTasks = oldTodoList != null ? oldTodoList.getArrayWithChildrenOf(newTask) : new ArrayList<>();
        // Nothing to do if the target position lies within the moved tasks.
        if (!newTasks.contains(before)) {
            // `newTasks` starts as the task's children from the old list. With the task placed
            // first it holds the whole moved subtree, for example [task, child1, child2].
            newTasks.add(0, newTask);

            if (oldTodoList != null) {
                // Moving within the same list only takes the subtree out of it. It is re-inserted
                // at its new position further down.
                if (!differentTodoList && !copyInsteadOfMove) {
                    oldTodoList.removeAllTasks(newTasks);
                } else {
                    // A move to another list, or any copy, builds new tasks in the target list
                    // instead of reassigning the originals.
                    List<GTasksTask> copiedTasks = new ArrayList<>();
                    Map<GTasksTask, GTasksTask> newToOriginalTasks = new HashMap<>();
                    Map<Integer, GTasksTask> pkToNewTasks = new HashMap<>();
                    // Create copies of the tasks in the new list.
                    for (GTasksTask oldTask : newTasks) {
                        // Each copy gets the target list as both current and old list pk. It is
                        // saved now because its pk is read below when links are remapped.
                        GTasksTask newTaskInNewList = GTasksTask.newTaskWithUserDataOf(oldTask);
                        newTaskInNewList.setFkTasksList(newTodoList.getPk(), newTodoList);
                        newTaskInNewList.setOldfkTasksList(newTodoList.getPk());
                        DatabaseAccess.getInstance().save(newTaskInNewList);

                        // The first map leads from a copy to its original, the second from an
                        // original's pk to its copy. The second is used to remap links and
                        // reminders.
                        newToOriginalTasks.put(newTaskInNewList, oldTask);
                        pkToNewTasks.put(oldTask.getPk(), newTaskInNewList);
                        copiedTasks.add(newTaskInNewList);
                    }

                    // Copy dependencies
                    synchronized (oldTodoList.get_tasks()) {
                        // Both lists' task collections are locked, old list first, while links
                        // between the copies are rebuilt.
                        synchronized (newTodoList.get_tasks()) {
                            for (GTasksTask newTaskInNewList : copiedTasks) {
                                GTasksTask oldTask = newToOriginalTasks.get(newTaskInNewList);
                                // A predecessor link is moved to the predecessor's copy only if
                                // that task was copied too; otherwise this step leaves the link as
                                // it is.
                                if (oldTask.getPrevTaskPk() != 0) {
                                    GTasksTask prevTaskInNewList = pkToNewTasks.get(oldTask.getPrevTaskPk());
                                    // Set previous task, unless not copied.
                                    if (prevTaskInNewList != null) {
                                        newTaskInNewList.setPrevTaskPk(prevTaskInNewList.getPk());
                                    }
                                }

                                // Parent links follow the same rule: they point at the parent's
                                // copy only when the parent was part of the subtree.
                                if (oldTask.getParentId() != 0) {
                                    GTasksTask parentTaskInNewList = pkToNewTasks.get(oldTask.getParentId());
                                    // Set parent, unless not copied.
                                    if (parentTaskInNewList != null) {
                                        newTaskInNewList.setParentId(parentTaskInNewList.getPk());
                                    }
                                }
                            }
                        }
                    }

                    // For a move, the originals are deleted from the old list after their list
                    // reference is reset to it. They stay only as copies in the new list.
                    if (!copyInsteadOfMove) {
                        // Copy + delete instead of update: Delete old tasks from old task list.
                        for (GTasksTask oldTask : newTasks) {
                            oldTask.setFkTasksList(oldTodoList.getPk(), (GTasksList) oldTodoList);
                        }
                        oldTodoList.deleteTasks(newTasks, this);

                        // The originals are also taken out of the target list, and its predecessor
                        // links are repaired after that removal.
                        newTodoList.removeAllTasks(newTasks);
                        newTodoList.fixPrevTaskConnections(true, true);

                        // Also move any reminders for tasks.
                        List<SnoozedReminder> reminders = DatabaseAccess.getInstance()
                                .findWhere(SnoozedReminder.class, "1=1", (List<?>) null);
                        // Every snoozed reminder is checked against every original. A match has
                        // its event pk changed to the copy's intent pk, so the reminder follows
                        // the moved task.
                        for (SnoozedReminder sr : reminders) {
                            for (GTasksTask oldTask : newTasks) {
                                if (oldTask.getIntentPk().equals(sr.getEventPk())) {
                                    sr.setEventPk(pkToNewTasks.get(oldTask.getPk()).getIntentPk());
                                    DatabaseAccess.getInstance().save(sr);
                                }
                            }
                        }
                    }

                    // From here on the copies are placed and uploaded, with the copied top task as
                    // the one given a parent.
                    newTasks = copiedTasks;
                    newTask = copiedTasks.get(0);
                }
            }

            // Set parents & save
            if (before != null) {
                GTasksTask parent = null;
                // A deeper indent than `before` makes the task its child; for example, indent 2
                // after a task at indent 1 gives parent = before.
                if (indent > before.getIndent()) {
                    parent = before;
                } else if (indent == before.getIndent()) {
                    // Make sibling: same parent
                    parent = before.getParent();

                    // Insert after the last child of the task
                    List<GTasksTask> tasks = before.get_thistaskslist().getArrayWithChildrenOf(before);
                    // As a sibling, the task goes after the last task that `before`'s list returns
                    // for it, not directly after `before`.
                    if (tasks.size() > 0) {
                        before = tasks.get(tasks.size() - 1);
                    }
                } else {
                    // Remove indent levels until we get to the desired indentation.
                    int remove = before.getIndent() - indent;
                    // Walks up from `before`'s parent once per removed level. For example, before
                    // at indent 3 and target indent 1 remove 2 levels, reaching the ancestor at
                    // indent 0 as parent.
                    parent = before.getParent();
                    for (int ix = 0; ix < remove; ix++) {
                        parent = parent.getParent();
                    }
                }

                // The previous parent is stored before it is overwritten, and the change is
                // flagged for upload.
                newTask.setOldparentId(newTask.getParentId());
                newTask.setParentId(parent != null ? parent.getPk() : 0);
                newTask.setNeedsUpload(true);

                // The whole subtree is inserted after `before`, keeping its internal order.
                newTodoList.addTasksAfterTask(before, newTasks);
            } else {
                // Without a `before` task, the subtree goes to the top of the list at root level.
                newTask.setParentId(0);

                newTodoList.get_tasks().addAll(0, newTasks);

                // Sort position
                if (newTodoList.get_tasks().size() > newTasks.size()) {
                    // If other tasks follow the inserted subtree, the first of them is reordered
                    // against the moved tasks by the target account's store and saved.
                    synchronized (newTodoList.get_tasks()) {
                        GTasksTask afterTask = newTodoList.get_tasks().get(newTasks.size());
                        newTasksAccount.get_tasksManager().reorderTask(afterTask, newTasks);
                        DatabaseAccess.getInstance().save(afterTask);
                    }
                }
            }

            // Every account's store closes its connections before the per-task moves below.
            for (TasksAccount ac : getAccountList()) {
                ac.get_tasksManager().closeConnections();
            }

            for (GTasksTask moveTask : newTasks) {
                // Each moved task is assigned to the target list, flagged for upload and handed to
                // the target account's store, so the whole subtree is stored and uploaded.
                moveTask.setFkTasksList(newTodoList.getPk(), newTodoList);
                moveTask.setNeedsUpload(true);

                TasksAccount acPk = findAccountByPk(newTodoList.getFkAccount());
                acPk.get_tasksManager().moveTask(moveTask, newTodoList);
            }
        }
    }

    private void saveAccount(TasksAccount account) {
        Logger.getGlobal().log(Level.INFO, "Saving task account pk=" + account.getPk() + ".");

        // A new account (pk 0) or one without a task store is saved first and then gets its store.
        // Otherwise only the row is saved.
        if (account.getPk() == 0 || account.get_tasksManager() == null) {
            DatabaseAccess.getInstance().save(account);
            account.initTasksManager(this, syncContext, dataStore, modularLayout);
        } else {
            DatabaseAccess.getInstance().save(account);
        }
        // macOS accounts are initialised again on every save, through their `MacOsTaskManager`
        // store.
        if (account.getAccountType() == TasksAccount.TasksAccountType.MACOS) {
            ((MacOsTaskManager) account.get_tasksManager()).initialize();
        }

        Logger.getGlobal().log(Level.INFO, "Task account saved.");
    }

    /**
     * Searches all task lists for tasks.
     */
    public final List<Task2> searchTasks(CharSequence query) {
        List<Task2> ret = new ArrayList<>();

        // Splitting on single spaces means every word must occur, case-insensitively, in the name
        // or the note. For example, "buy milk" matches name "Buy bread" with note "milk". An empty
        // query yields one empty word, which matches any task with a non-null name or note.
        String[] words = query.toString().split(" ");
        for (TaskList tl : getTaskLists()) {
            for (Task2 task : tl.getTasks()) {
                boolean match = true;
                for (String word : words) {
                    if (!StringUtils.containsIgnoreCase(task.getName(), word)
                            && !StringUtils.containsIgnoreCase(task.getNote(), word)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    ret.add(task);
                }
            }
        }

        return ret;
    }

    /**
     * Finds child tasks of tasks that are currently in an array.
     *
     * @param hideCompleted If true, completed child tasks are skipped.
     */
    public final List<TaskWithParent> flattenWithChildren(List<CalendarItem> array, boolean hideCompleted) {
        // Changes `array` in place. Matching children are inserted right after their task, and the
        // returned pairs record each inserted child with the task it was found under.
        List<TaskWithParent> completedTasks = new ArrayList<>();
        // Insert children in place...
        for (int ix = 0; ix < array.size(); ix++) {
            CalendarItem eventDetails = array.get(ix);
            if (eventDetails instanceof Task2) {
                Task2 task = (Task2) eventDetails;
                GTasksList tl = findTaskListByPk(task.getFkTasksList());
                for (GTasksTask child : tl.getArrayWithChildrenOf((GTasksTask) task)) {
                    // Only children without a due date are inserted. Completed ones are left out
                    // when `hideCompleted` is true.
                    if (!child.isHasDueDate() && (!hideCompleted || !child.isCompleted())) {
                        array.add(ix + 1, child);
                        completedTasks.add(new TaskWithParent(task, child));
                        // Skips past the inserted child, so children added here are not expanded
                        // again by this loop.
                        ix++;
                    }
                }
            }
        }
        return completedTasks;
    }

    public final void saveTask(GTasksTask task) {
        // Saving goes through the account store's `moveTask` with the task's own list, the same
        // path used after a move.
        TasksAccount ac = dataStore.getTaskManager().findAccountByPk(task.get_thistaskslist().getFkAccount());
        ac.get_tasksManager().moveTask(task, task.get_thistaskslist());
    }

    public final void uploadTaskList(TaskList tasksList) {
        List<TaskUpdate> updates = new ArrayList<>();
        // Every completed task is reopened, flagged for upload, recorded as a MODIFY update with
        // its due date, and saved.
        for (GTasksTask t : tasksList.get_tasks()) {
            if (t.isCompleted()) {
                t.setCompleted(false);
                t.setNeedsUpload(true);
                updates.add(new TaskUpdate(TaskUpdate.Type.MODIFY, t, t.getDueDateAsDate(dataStore.getTimeZone())));
                DatabaseAccess.getInstance().save(t);
            }
        }
        // Only `GTasksList` lists are uploaded and the collected updates applied; for other list
        // types the tasks stay changed only locally.
        if (tasksList instanceof GTasksList) {
            ((GTasksList) tasksList).performUpload(new ColorUtils(), new ConvertTranslations(), dataStore.getTimeZone());
            new ConvertTranslations();
            applyTaskUpdates(updates.toArray(new TaskUpdate[updates.size()]));
        }
    }

    /**
     * Propagates the call to the task account.
     *
     * @param todoList the list to delete
     */
    public final void deleteTaskList(GTasksList todoList) {
        TasksAccount ac = findAccountByPk(todoList.getFkAccount());
        // The owning account's store deletes the list, then all listeners are notified.
        ac.get_tasksManager().deleteTasksList(todoList);
        applyTaskChanges();
    }

    public final void deleteTask(GTasksTask task) {
        // A task is not removed here; it is flagged deleted and for upload, and then saved like
        // any other change.
        task.setDeleted(true);
        task.setNeedsUpload(true);
        dataStore.getTaskManager().saveTask(task);
    }

    /**
     * @param date The date to match.
     * @return A list of tasks that have a reminder scheduled for the given date.
     */
    public final List<GTasksTask> getRemindersForDate(Date date, boolean equalValue) {
        // This calendar uses the JVM default time zone, while the reminders themselves are
        // computed in the data store's time zone.
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);

        TimeZone timezone = dataStore.getTimeZone();
        List<GTasksTask> ret = new ArrayList<>();
        forEachTask((a, tl, t) -> {
            List<Date> reminders = t.getReminders(timezone, dataStore, false, null);
            if (reminders != null) {
                if (reminders.stream().anyMatch(d -> {
                    // A quick check first: only reminders within 26 hours (93,600,000 ms) of the
                    // date are compared by day, month and year.
                    if (Math.abs(d.getTime() - gc.getTimeInMillis()) < 26 * 3600 * 1000) {
                        GregorianCalendar gc2 = new GregorianCalendar();
                        gc2.setTime(d);
                        return gc.get(GregorianCalendar.DAY_OF_MONTH) == gc2.get(GregorianCalendar.DAY_OF_MONTH) &&
                                gc.get(GregorianCalendar.MONTH) == gc2.get(GregorianCalendar.MONTH) &&
                                gc.get(GregorianCalendar.YEAR) == gc2.get(GregorianCalendar.YEAR);
                    } else {
                        return false;
                    }
                })) {
                    // With `equalValue` true completed tasks are included; otherwise only tasks
                    // still open are returned.
                    if (equalValue || !t.isCompleted()) {
                        ret.add((GTasksTask) t);
                    }
                }
            }
        });
        return ret;
    }

    /**
     * Iterate through all tasks and associated task accounts.
     *
     * @param p the task processor to execute
     */
    public final void forEachTask(TaskProcessor p) {
        // Visits the sorted visible lists and skips any list whose account is missing or hidden.
        // Tasks are read from a snapshot, so the processor does not iterate a list that is
        // changing.
        List<TaskList> lists = dataStore.getTaskManager().getTaskLists();
        for (TaskList tl : lists) {
            TasksAccount ac = dataStore.getTaskManager().findAccountByPk(tl.getFkAccount());

            if (ac == null || !ac.isVisible())
                continue;

            for (Task2 t : TaskManager.getTasksSafely(tl)) {
                p.processTask(ac, tl, t);
            }
        }
    }

    @NotNull
    private static List<GTasksTask> getTasksSafely(TaskList tl) {
        // Up to five copies are tried, waiting 100 ms after each concurrent change. After five
        // failures the live list itself is returned.
        for (int retry = 5; retry > 0; retry--) {
            try {
                return new ArrayList<>(tl.get_tasks());
            } catch (ConcurrentModificationException e) {
                // Catch any updates that took place.
                Utils.sleepMillis(100L);
            }
        }
        return tl.get_tasks();
    }

    /**
     * @return List of child tasks.
     */
    public final List<Task2> getChildTasks(GTasksTask parent) {
        List<Task2> children = new ArrayList<>();
        // Collects only direct children, found by parent pk across all visible lists.
        for (TaskList tl : getTaskLists()) {
            try {
                // A concurrent change can only interrupt the copy made before any child is added,
                // so the single retry adds no duplicates.
                collectChildren(parent, tl, children);
            } catch (ConcurrentModificationException e) {
                // Catch any updates that took place.
                collectChildren(parent, tl, children);
            }
        }
        return children;
    }

    private static void collectChildren(GTasksTask parent, TaskList tl, List<Task2> children) {
        for (Task2 t2 : new ArrayList<>(tl.getTasks())) {
            // Root tasks with parent id 0 never count as children.
            if (t2.getParentId() > 0 && t2.getParentId() == parent.getPk()) {
                children.add(t2);
            }
        }
    }

    /**
     * Queries the task account for this task.
     *
     * @param task the task to query for
     * @return the task account, or null
     */
    @Nullable
    public final TasksAccount getAccountForTask(Task2 task) {
        // Returns null when the task's list belongs to no visible account.
        TaskList todolist = findTaskListByPk(task.getFkTasksList());
        if (todolist != null) {
            return findAccountByPk(todolist.getFkAccount());
        }
        return null;
    }

    @Override
    public final TaskList findTaskList(int fkTasksList) {
        // Delegates to `findTaskListByPk`, so only lists of visible accounts are found.
        return findTaskListByPk(fkTasksList);
    }
}
