package com.prilelia.desktop.view.tasks;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.controller.EditTaskListController;
import com.prilelia.desktop.controller.TaskSortOrderController;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.foundation.DragDropContainer;
import com.prilelia.desktop.foundation.DragState;
import com.prilelia.desktop.foundation.ThrottledRunner;
import com.prilelia.desktop.foundation.Utils;
import com.prilelia.desktop.model.CalendarItem2;
import com.prilelia.desktop.model.Task2;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.model.TaskListFilter;
import com.prilelia.desktop.model.db.GTasksList;
import com.prilelia.desktop.model.db.GTasksTask;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.TaskManager;
import com.prilelia.desktop.network.tasks.TaskUtils;
import com.prilelia.desktop.persistency.CalendarData;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.persistency.PropertyUtils;
import com.prilelia.desktop.persistency.Redrawable;
import com.prilelia.desktop.view.DefaultCalendarView;
import com.prilelia.desktop.view.ReorderableListView;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToolBar;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Shape;
import javafx.stage.Stage;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.apache.commons.lang.SystemUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A view that displays the tasks of the task lists and lets the user edit and reorder them.
 */
public class TaskView extends DefaultCalendarView implements TaskEditListener {

    /**
     * The stack pane with the empty view hint.
     */
    public StackPane stackPaneEmptyHint;

    /**
     * The button to filter task lists.
     */
    public Button buttonTaskListFilter;

    /**
     * The resource bundle.
     */
    private ResourceBundle resources;

    /**
     * The view type property.
     */
    ObjectProperty<TaskUtils.ViewType> viewTypeProperty = PropertyUtils.createEnumProperty(TaskUtils.ViewType.values(), "tasksviewtype", PropertyUtils.editReorderViewType);

    /**
     * The "show all lists" property.
     */
    private BooleanProperty showAllListsProperty = PropertyUtils.createBooleanProperty("tasksviewalllists", false, true);

    /**
     * The scroll pane.
     */
    public ScrollPane scrollPane;

    /**
     * The entry container.
     */
    final VBox entryContainer;

    /**
     * The task list that is currently being edited.
     */
    private GTasksList editingTaskList;

    /**
     * Whether reloading is suppressed while a task is being edited.
     */
    private boolean editingSuppressed;

    /**
     * The stage for the task list management window.
     */
    private Stage manageListsStage;

    /**
     * Whether a reload was requested while reloading was not possible.
     */
    private boolean pendingReload;

    /**
     * The layout context.
     */
    ViewContext layoutContext;

    /**
     * Whether to show the "jump to" toolbar.
     */
    private BooleanProperty showJumpToolbarProperty = PropertyUtils.createBooleanProperty("tasksshowjumptoolbar", false, false);

    /**
     * The toolbar with the "jump to" controls.
     */
    public ToolBar topToolBar;

    @Override
    public final String getXMLFilename() {
        return "/com/prilelia/desktop/controller/taskview.fxml";
    }

    /**
     * This does nothing. The view is rebuilt through reloadTaskData instead.
     */
    @Override
    public void reloadData(CalendarItem2... calendarItems) {
    }

    static boolean isShowTasksSetting() {
        // Only the value 1 counts. The default 0 and any other value mean false.
        int showTasks = PropertyUtils.getIntegerProperty("tasksviewshowtasks", 0);
        if (showTasks == 1) {
            return true;
        }
        return false;
    }

    /**
     * Creates the task view.
     * @param layoutContext The layout context.
     */
    public TaskView(ViewContext layoutContext) {
        super(layoutContext.bundle, null);
        this.layoutContext = layoutContext;
        this.resources = layoutContext.bundle;
        getStyleClass().add("taskview");
        entryContainer = new VBox();
        StackPane paneContainer = new StackPane();
        dragOverlay = new AnchorPane();
        // The overlay sits above the entries only to draw the drop marker. Disabled, it receives
        // no mouse events itself.
        dragOverlay.setDisable(true);
        paneContainer.getChildren().add(entryContainer);
        paneContainer.getChildren().add(dragOverlay);
        // scrollPane, topToolBar and stackPaneEmptyHint must already be set when super() returns,
        // because they are used here without a null check.
        scrollPane.setFitToWidth(true);
        scrollPane.setContent(paneContainer);
        showAllListsProperty.addListener((observable, oldValue, newValue) -> {
            reloadTaskData();
        });
        viewTypeProperty.addListener((observable, oldValue, newValue) -> {
            reloadTaskData();
        });
        // Changing any of these settings rebuilds the view. Field initializers run right after
        // super(), so reloadListener is already set at this point.
        PropertyUtils.registerRedrawListener(reloadListener, new String[] { "taskshidecompleted", "tasksshownotestasklist", "taskstasklistnotesmaxlines", "taskslistcoloruseforfont", "tasksfont", "tasksshowcollapsebuttons", "tasksnotesfont", "tasksmaccomabun", "taskshidefuture", "tasksviewshowtasks", "taskslinksnotes", "tasksshowlinkthumbnails" });
        topToolBar.visibleProperty().bind(showJumpToolbarProperty);
        topToolBar.managedProperty().bind(showJumpToolbarProperty);
        // This view doesn't show the task list filter button, and it takes no layout space.
        if (buttonTaskListFilter != null) {
            buttonTaskListFilter.setVisible(false);
            buttonTaskListFilter.setManaged(false);
        }
    }

    /**
     * Reloads the task data when one of the watched settings changes.
     */
    private final Redrawable reloadListener = this::reloadTaskData;

    /**
     * Used when dragging tasks over a drop target.
     * It is set to the task list entry when the cursor is on top of it.
     */
    private TaskListEntry dragOverEntry;

    /**
     * The indent for the current drag operation.
     */
    private int dragIndent;

    /**
     * An overlay over the scroll pane where we can draw lines and circles.
     */
    private AnchorPane dragOverlay;

    /**
     * A list of shapes that are currently displayed in the overlay.
     */
    private List<Shape> overlayShapes = new ArrayList<>();

    /**
     * A throttled runner.
     */
    ThrottledRunner reloadThrottle = new ThrottledRunner(1000, false, true);

    /**
     * Reloads the task data that is displayed in the view.
     */
    public void reloadTaskData() {
        // A non-null dragOverEntry means a drag is over the view, and rebuilding would destroy the
        // entries the drag refers to. The skipped reload only runs again when
        // isEditingSuppressRefresh(false) is called.
        if (dragOverEntry != null || editingSuppressed) {
            // A drag is in progress or reloading is suppressed - don't touch the view!
            // Instead, set the pending reload flag so that it is reloaded when editing ends.
            pendingReload = true;
            return;
        }

        // Every old entry has its edit mode cleared before all children are replaced.
        for (Node node : entryContainer.getChildren()) {
            if (node instanceof TaskListEntry) {
                TaskListEntry entry = (TaskListEntry) node;
                entry.setTaskViewEditMode(null);
            }
        }

        // Delete all.
        entryContainer.getChildren().setAll(new ArrayList<>());

        boolean notesTaskListView = PropertyUtils.getBooleanProperty("tasksshownotestasklist", true);
        boolean coloredFontHighlight = PropertyUtils.getBooleanProperty("taskslistcoloruseforfont", false);
        boolean hideFuture = PropertyUtils.getBooleanProperty("taskshidefuture", false);

        boolean showTasks = isShowTasksSetting();

        // Without "show all lists", the tasks of all visible, non-minimized lists are merged and
        // sorted as one list, with no headers, new-task entries or completed-task loading.
        if (!showAllListsProperty.get()) {
            List<Task2> tasks = new ArrayList<Task2>();
            for (TaskList tl : calendarData.getTaskManager().getTaskLists()) {
                if (!isListMinimized(tl) && !isListHidden(tl)) {
                    TasksAccount account = calendarData.getTaskManager().findAccountByPk(tl.getFkAccount());
                    if (account.isVisible()) {
                        for (Task2 t : tl.get_tasks()) {
                            tasks.add(t);
                        }
                    }
                }
            }

            TaskUtils.ViewType viewType = viewTypeProperty.get();

            TaskUtils.sortTasks(tasks, viewType, calendarData, PropertyUtils.getBooleanProperty("taskshidecompleted", false), hideFuture);
            // With this setting, tasks that have a due date are left out in every path, including
            // the completed tasks loaded later.
            if (showTasks) {
                tasks.removeIf(t -> t.isHasDueDate());
            }
            for (Task2 t : tasks) {
                entryContainer.getChildren().add(new TaskListEntry(t, false, new ViewContext(resources, calendarData, calendarActionsManager), null, notesTaskListView, true, coloredFontHighlight, viewType.isIndentTasks(), 0, layoutContext.settings.getTaskManager().getAccountForTask(t), true));
            }
        }
        else {
            TaskUtils.ViewType viewType = viewTypeProperty.get();

            for (TaskList tl : calendarData.getTaskManager().getTaskLists()) {
                TasksAccount account = calendarData.getTaskManager().findAccountByPk(tl.getFkAccount());
                if (account.isVisible() && !isListHidden(tl)) {
                    // The last flag is true only for the header added as the first child.
                    entryContainer.getChildren().add(new TaskListHeader(tl, calendarActionsManager, resources, calendarData, entryContainer.getChildren().size() == 0, layoutContext, new TaskViewCallback(this), getCollapseHandler()));
                    if (!isListMinimized(tl)) {
                        boolean completedBefore = PropertyUtils.getBooleanProperty("tasksmaccomabun", true);
                        HBox loadStatus = null;
                        if (tl.isShowCompleted()) {
                            ProgressIndicator i = new ProgressIndicator();
                            i.setMaxWidth(20);
                            i.setMaxHeight(20);
                            HBox.setMargin(i, new Insets(4));

                            Label l = new Label(resources.getString("loadingcompletedtasks"));
                            loadStatus = new HBox(5, i, l);
                            HBox.setHgrow(l, Priority.ALWAYS);
                            loadStatus.setAlignment(Pos.CENTER_LEFT);
                            // With tasksmaccomabun true, the completed tasks go above the open
                            // tasks. Otherwise the placeholder is added after them, just before
                            // the new-task entry.
                            if (completedBefore) {
                                entryContainer.getChildren().add(loadStatus);
                            }
                        }

                        // Deleted tasks are dropped before sorting in the per-list view.
                        List<Task2> tasks = new ArrayList(tl.get_tasks().stream().filter(task -> { if (task.isDeleted()) return false; else return true; }).collect(Collectors.toList()));

                        TaskUtils.sortTasks(tasks, viewTypeProperty.get(), calendarData, PropertyUtils.getBooleanProperty("taskshidecompleted", false), hideFuture);

                        // Hide collapsed tasks.
                        ViewContext context = new ViewContext(resources, calendarData, calendarActionsManager);
                        for (Iterator<Task2> iterator = tasks.iterator(); iterator.hasNext(); ) {
                            Task2 t = iterator.next();
                            // The loop hides the descendants of a collapsed task. It relies on the
                            // sort placing descendants directly after their parent: every
                            // following task whose parent pk is in removePks is removed, and its
                            // own pk is added so grandchildren go too. The first task that doesn't
                            // match ends the run and is re-checked here, so a collapsed task right
                            // after a collapsed subtree is handled as well.
                            while (t.isCollapsed()) {
                                Set<Object> removePks = new HashSet<>();
                                removePks.add(t.getPk());
                                while (iterator.hasNext()) {
                                    t = iterator.next();
                                    removePks.add(t.getPk());
                                    if (removePks.contains(t.getParentId())) {
                                        // Remove it.
                                        iterator.remove();
                                    }
                                    else {
                                        break;
                                    }
                                }
                                // Without this break, a collapsed task that is the last in the
                                // list would keep the outer while spinning forever, because the
                                // inner loop never advances.
                                if (!iterator.hasNext()) {
                                    break;
                                }
                            }
                        }

                        if (showTasks) {
                            tasks.removeIf(t -> t.isHasDueDate());
                        }
                        for (Task2 t : tasks) {
                            entryContainer.getChildren().add(new TaskListEntry(t, false, context, null, notesTaskListView, true, coloredFontHighlight, viewType.isIndentTasks(), 0, context.settings.getTaskManager().getAccountForTask(t), true));
                        }

                        // Add the placeholder below the tasks if requested and load the completed tasks.
                        if (loadStatus != null) {
                            if (!completedBefore) {
                                entryContainer.getChildren().add(loadStatus);
                            }
                            HBox finalLoadStatus = loadStatus;
                            // get() blocks, so the completed tasks are fetched off the FX thread.
                            // Every node change is passed back through Platform.runLater. One
                            // thread is started per list and per reload.
                            Thread loadCompleted = new Thread(() -> {
                                try {
                                    List<Task2> completedTasks = new ArrayList<>(tl.get_completedMacOSTasks().get());
                                    // Sorting with both hide flags false keeps every fetched
                                    // completed task.
                                    TaskUtils.sortTasks(completedTasks, viewTypeProperty.get(), calendarData, false, false);

                                    // Add all the entries.
                                    Platform.runLater(() -> {
                                        // indexOf gives -1 if a reload has already removed the
                                        // placeholder, so pos is 0 and no stale entries are added.
                                        // Completed tasks are inserted where the placeholder
                                        // stood, in sorted order, and the placeholder is then
                                        // removed.
                                        int pos = entryContainer.getChildren().indexOf(finalLoadStatus) + 1;
                                        if (pos > 0) {
                                            for (Task2 t : completedTasks) {
                                                if (showTasks && t.isHasDueDate()) {
                                                    continue;
                                                }
                                                entryContainer.getChildren().add(pos, new TaskListEntry(t, false, layoutContext, null, notesTaskListView, true, coloredFontHighlight, viewType.isIndentTasks(), 0, layoutContext.settings.getTaskManager().getAccountForTask(t), true));
                                                pos++;
                                            }
                                        }

                                        // Remove the load status.
                                        entryContainer.getChildren().remove(finalLoadStatus);
                                    });
                                }
                                catch (Exception e) {
                                    e.printStackTrace();
                                    Platform.runLater(() -> {
                                        // On failure the placeholder stays and shows the error
                                        // text instead of the spinner.
                                        finalLoadStatus.getChildren().setAll(new Label(e.getLocalizedMessage()));
                                    });
                                }
                            });
                            loadCompleted.start();
                        }

                        // Each visible, non-minimized list ends with a blank entry for adding a
                        // task.
                        TaskListEntry newTaskEntry = createNewTaskEntry(tl, context);
                        entryContainer.getChildren().add(newTaskEntry);
                    }
                }
            }
        }

        // These handlers are set again on every reload, and each call replaces the previous
        // handler.
        setOnDragOver(event -> {
            event.acceptTransferModes(TransferMode.ANY);

            // The scroll offset.
            double scrollOffset = scrollPane.getVvalue() * (entryContainer.getHeight() - scrollPane.getHeight());

            // Find out which task this belongs to.
            // Remark: the location is the WHOLE scroll pane height, not the height in the window!
            Node child = Utils.findChildAt(entryContainer, event.getX(), event.getY() + scrollOffset);
            if (child instanceof TaskListEntry) {
                clearDragVisualization();
                TaskListEntry entry = (TaskListEntry) child;
                TaskListEntry otherEntry;
                Object src = event.getGestureSource();
                if (src instanceof TaskListEntry) {
                    otherEntry = (TaskListEntry) src;
                }
                else {
                    otherEntry = null;
                }
                // Indent levels are counted from 125 px left of the pointer.
                double x = event.getX() - 125.0;
                // Zones: the top 8 px of an entry, or hovering over the dragged entry itself, mean
                // ABOVE_TASK. The bottom 8 px mean BELOW_TASK, and anything in between means
                // AS_SUBTASK.
                if (event.getY() + scrollOffset > child.getLayoutY() + 8 && entry != otherEntry) {
                    if (event.getY() + scrollOffset < child.getLayoutY() + ((TaskListEntry) child).getHeight() - 8) {
                        // Pointer is over the middle of the task.
                        entry.setDragOverVisualization(TaskListEntry.DragOverVisualizationType.AS_SUBTASK);
                    }
                    else {
                        // Pointer is near the bottom edge of the task.
                        entry.setDragOverVisualization(TaskListEntry.DragOverVisualizationType.BELOW_TASK);

                        TaskListEntry prevEntry = entry;
                        if (entry == otherEntry) {
                            // Keep the indent of the dragged task.
                            dragIndent = prevEntry.getTask().getIndent();
                            // Accounts without subtask support always get indent 0.
                            if (!calendarData.getTaskManager().getAccountForTask(entry.getTask()).getAccountType().isSupportsSubTasks()) {
                                dragIndent = 0;
                            }
                        }
                        else {
                            // Find the entry below.
                            TaskListEntry afterEntry = null;
                            int nextIndex = entryContainer.getChildren().indexOf(prevEntry) + 1;
                            Node nextChild = nextIndex < entryContainer.getChildren().size() ? entryContainer.getChildren().get(nextIndex) : null;
                            if (nextChild instanceof TaskListEntry) {
                                afterEntry = (TaskListEntry) nextChild;
                                // When the entry below is the dragged one, it and its deeper
                                // subtasks are skipped. The search starts two rows down and takes
                                // the first entry no deeper than the dragged task.
                                if (afterEntry == otherEntry) {
                                    afterEntry = findEntryAtIndent(entryContainer.getChildren().indexOf(prevEntry) + 2, afterEntry.getTask().getIndent());
                                }
                            }

                            double y = child.getLayoutY() + ((TaskListEntry) child).getHeight();
                            if (afterEntry != null) {
                                dragIndent = computeIndent(x, prevEntry.getTask().getIndent(), afterEntry.getTask().getIndent());
                            }
                            else {
                                dragIndent = 0;
                            }
                            if (!calendarData.getTaskManager().getAccountForTask(entry.getTask()).getAccountType().isSupportsSubTasks()) {
                                dragIndent = 0;
                            }
                            showDropLine(dragIndent * 24, y);
                        }
                    }
                }
                else {
                    // Pointer is near the top edge of the task or over the dragged task.
                    entry.setDragOverVisualization(TaskListEntry.DragOverVisualizationType.ABOVE_TASK);

                    TaskListEntry afterEntry = entry;
                    TaskListEntry beforeEntry = null;
                    int prevIndex = entryContainer.getChildren().indexOf(afterEntry) - 1;
                    Node prevChild = prevIndex >= 0 ? entryContainer.getChildren().get(prevIndex) : null;
                    if (prevChild instanceof TaskListEntry) {
                        beforeEntry = (TaskListEntry) prevChild;
                    }
                    if (afterEntry == otherEntry) {
                        afterEntry = findEntryAtIndent(entryContainer.getChildren().indexOf(beforeEntry) + 2, afterEntry.getTask().getIndent());
                    }
                    // When the entry above is the dragged task, the row before it serves as the
                    // predecessor, since the dragged task leaves that place.
                    if (beforeEntry != null && beforeEntry == otherEntry) {
                        int beforeIndex = entryContainer.getChildren().indexOf(beforeEntry) - 1;
                        Node beforeChild = beforeIndex >= 0 ? entryContainer.getChildren().get(beforeIndex) : null;
                        beforeEntry = beforeChild instanceof TaskListEntry ? (TaskListEntry) beforeChild : null;
                    }
                    double y = child.getLayoutY();
                    if (afterEntry != null) {
                        dragIndent = computeIndent(x, beforeEntry != null ? beforeEntry.getTask().getIndent() : 0, afterEntry.getTask().getIndent());
                    }
                    else {
                        dragIndent = 0;
                    }
                    if (!calendarData.getTaskManager().getAccountForTask(entry.getTask()).getAccountType().isSupportsSubTasks()) {
                        dragIndent = 0;
                    }
                    showDropLine(dragIndent * 24, y);
                }
                dragOverEntry = entry;
            }

            double max = scrollPane.getVvalue() * (entryContainer.getHeight() - scrollPane.getHeight());
            // Scroll up.
            if (event.getY() < 50) {
                max = Math.max(0, max - 10);
                scrollPane.setVvalue(max / (entryContainer.getHeight() - scrollPane.getHeight()));
            }
            // Scroll down.
            if (event.getY() > scrollPane.getHeight() - 50) {
                max = max + 10;
                scrollPane.setVvalue(Math.min(1, max / (entryContainer.getHeight() - scrollPane.getHeight())));
            }
            event.consume();
        });
        setOnDragDropped(event -> {
            TaskListEntry draggingEntry = null;
            // A drag is treated as a copy only on Windows with a COPY transfer mode. Everywhere
            // else it is a move.
            boolean copyMode = SystemUtils.IS_OS_WINDOWS && event.getTransferMode() == TransferMode.COPY;

            // Depending on the type of the drag & drop object, act accordingly.
            GTasksTask droppedTask;
            Object src = event.getGestureSource();
            if (src instanceof TaskListEntry) {
                draggingEntry = (TaskListEntry) src;
                droppedTask = (GTasksTask) draggingEntry.getTask();
            }
            else {
                // A drag from outside this view becomes a new task filled from
                // DragDropContainer.current.
                droppedTask = new GTasksTask();
                DragDropContainer.current.fillTask(droppedTask, resources);
            }

            // The source list has to be looked up before setFkTasksList below reassigns the task,
            // because mergeTask needs the list the task comes from.
            GTasksList taskList = calendarData.getTaskManager().findTaskListByPk(droppedTask.getFkTasksList());

            if (droppedTask != null && dragOverEntry != null) {
                Node child;
                switch (dragOverEntry.getDragOverVisualizationType()) {
                    // Dropping above an entry means placing the task after the row before it. If
                    // that row is a header, the task goes to the top of that list with no task
                    // above it. If it is any other node, such as the load placeholder, nothing
                    // happens.
                    case ABOVE_TASK:
                        int pos = entryContainer.getChildren().indexOf(dragOverEntry);
                        if (pos > 0) {
                            child = entryContainer.getChildren().get(pos - 1);
                        }
                        else {
                            child = null;
                        }
                        if (child instanceof TaskListEntry) {
                            TaskListEntry prevEntry = (TaskListEntry) child;
                            if (draggingEntry == prevEntry) {
                                // Dropped onto its own position.
                            }
                            else {
                                GTasksList taskListOfTaskBelow = calendarData.getTaskManager().findTaskListByPk(prevEntry.getTask().getFkTasksList());

                                droppedTask.setFkTasksList(prevEntry.getTask().getFkTasksList(), taskListOfTaskBelow);
                                TasksAccount account = calendarData.getTaskManager().findAccountByPk(taskListOfTaskBelow.getFkAccount());
                                moveTask(taskList, droppedTask,(GTasksTask) prevEntry.getTask(), account.getAccountType().isSupportsSubTasks() ? dragIndent : 0, copyMode, calendarData.getTaskManager());
                            }
                        }
                        else if (child instanceof TaskListHeader) {
                            TaskListHeader taskHeader = (TaskListHeader) child;
                            droppedTask.setFkTasksList(taskHeader.getTaskList().getPk(), (GTasksList) taskHeader.getTaskList());
                            calendarData.getTaskManager().mergeTask(droppedTask, null, dragIndent, taskList, (GTasksList) taskHeader.getTaskList(), copyMode);
                        }
                        break;
                    case BELOW_TASK:
                        if (draggingEntry == dragOverEntry) {
                            // Do not move it!
                        }
                        else {
                            GTasksList taskListOfTaskBelow = calendarData.getTaskManager().findTaskListByPk(dragOverEntry.getTask().getFkTasksList());

                            droppedTask.setFkTasksList(dragOverEntry.getTask().getFkTasksList(), taskListOfTaskBelow);
                            TasksAccount account = calendarData.getTaskManager().findAccountByPk(taskListOfTaskBelow.getFkAccount());
                            moveTask(taskList, droppedTask,(GTasksTask) dragOverEntry.getTask(), account.getAccountType().isSupportsSubTasks() ? dragIndent : 0, copyMode, calendarData.getTaskManager());
                        }
                        break;
                    case AS_SUBTASK:
                        if (draggingEntry == dragOverEntry) {
                            // Do not do anything.
                        }
                        else {
                            GTasksList taskListOfTaskBelow = calendarData.getTaskManager().findTaskListByPk(dragOverEntry.getTask().getFkTasksList());
                            TasksAccount account = calendarData.getTaskManager().findAccountByPk(taskListOfTaskBelow.getFkAccount());
                            if (account.getAccountType().isSupportsSubTasks()) {
                                droppedTask.setFkTasksList(dragOverEntry.getTask().getFkTasksList(), taskListOfTaskBelow);
                                // A subtask is placed after the target task, one level deeper.
                                moveTask(taskList, droppedTask, (GTasksTask) dragOverEntry.getTask(), dragOverEntry.getTask().getIndent() + 1, copyMode, calendarData.getTaskManager());
                            }
                            else {
                                // The account does not support subtasks, so the task is placed after the other task with the current indent instead.
                                droppedTask.setFkTasksList(dragOverEntry.getTask().getFkTasksList(), calendarData.getTaskManager().findTaskListByPk(dragOverEntry.getTask().getFkTasksList()));
                                moveTask(taskList, droppedTask, (GTasksTask) dragOverEntry.getTask(), dragIndent, copyMode, calendarData.getTaskManager());
                            }
                        }
                    default:
                        break;
                }

                calendarActionsManager.refreshViews();
                calendarData.getTaskManager().refreshAccounts();
                new ConvertTranslations();
                calendarData.getTaskManager().applyTaskUpdates();
            }
        });
        setOnDragDone(event -> {
            clearDragVisualization();
            DragState.draggedTask = null;
        });
        // Clearing also resets dragOverEntry to null, which lets reloadTaskData rebuild the view
        // again.
        setOnDragExited(event -> {
            clearDragVisualization();
        });
        // The hint shows only when nothing at all was added, including the flat view with no
        // tasks.
        stackPaneEmptyHint.setVisible(entryContainer.getChildren().isEmpty());
        if (entryContainer.getChildren().isEmpty()) {
            stackPaneEmptyHint.getChildren().setAll(new Node[] { DialogUtils.createPlaceholder(resources.getString("notasklists"), 200) });
        }
    }

    /**
     * Returns the handler that is passed to the task list headers.
     * @return A callback function that accepts a boolean and the task list, or null if there isn't one.
     */
    protected Function2<? super Boolean, ? super GTasksList, Unit> getCollapseHandler() {
        // Subclasses return a handler here. This class passes null to every header.
        return null;
    }

    /**
     * Returns whether the task list is minimized.
     * That can be changed in subclasses.
     * @param tasklist The task list.
     * @return Whether it is "minimized".
     */
    protected boolean isListMinimized(TaskList tasklist) {
        return tasklist.isMinimized();
    }

    /**
     * Returns whether a task list is hidden.
     * That means it isn't shown at all.
     * @param tasklist The task list.
     * @return Whether it is hidden.
     */
    protected boolean isListHidden(TaskList tasklist) {
        // This base view never hides a list. Subclasses can override this.
        return false;
    }

    /**
     * Moves a task.
     * @param taskList The task list the task comes from.
     * @param droppedTask The task that is being moved.
     * @param aboveTask The task after which the moved task is placed.
     * @param indent The desired indent.
     * @param copyMode Whether the task is copied instead of moved.
     * @param taskManager The task manager.
     */
    private static void moveTask(GTasksList taskList, GTasksTask droppedTask, GTasksTask aboveTask, int indent, boolean copyMode, TaskManager taskManager) {
        // The target list is always the list of the task the dropped one is placed after.
        GTasksList targetList = taskManager.findTaskListByPk(aboveTask.getFkTasksList());
        taskManager.mergeTask(droppedTask, aboveTask, indent, taskList, targetList, copyMode);
    }

    /**
     * Creates a new task list entry.
     * @param tl The task list.
     * @param context The layout context.
     * @return The new task entry.
     */
    @NotNull
    private TaskListEntry createNewTaskEntry(TaskList tl, ViewContext context) {
        GTasksTask t = new GTasksTask();
        t.setFkTasksList(tl.getPk(), (GTasksList) tl);
        // Passing this as the listener makes the entry report editing and finishing back to this
        // view.
        TaskListEntry newTaskEntry = new TaskListEntry(t, true, context, this, true, true, false, true, 0, context.settings.getTaskManager().getAccountForTask(t), true);
        // When a reload recreates the entry for the list being edited, focus goes back to it so
        // typing can continue.
        if (editingTaskList != null && editingTaskList.isSameAs((GTasksList) tl)) {
            newTaskEntry.focusTextField();
        }
        return newTaskEntry;
    }

    /**
     * Finds the task list entry that is at the specified index, and at an indent at most the specified indent.
     * @param index The index to start at.
     * @param maxIndent The maximum indent.
     * @return The task list entry, or null, if none can be found.
     */
    private TaskListEntry findEntryAtIndent(int index, int maxIndent) {
        // The search stops at the first row that isn't a task entry, such as a header, so it never
        // crosses into another list.
        while (index < entryContainer.getChildren().size()) {
            Node child = entryContainer.getChildren().get(index);
            if (child instanceof TaskListEntry) {
                TaskListEntry entry = (TaskListEntry) child;
                if (entry.getTask().getIndent() <= maxIndent) {
                    return entry;
                }
                index++;
            }
            else {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the indent that is appropriate for a horizontal pixel coordinate, between two given indents.
     * @param x The relative x coordinate in the list.
     * @param indent1 The first desired indent.
     * @param indent2 The second desired indent.
     * @return The appropriate indent.
     */
    private static int computeIndent(double x, int indent1, int indent2) {
        int min = Math.min(indent1, indent2);
        int max;
        if (indent2 > indent1) {
            max = indent2;
        }
        else {
            // When the next task is not deeper, the dropped task may go at most one level deeper
            // than the task above, which makes it that task's first subtask.
            max = indent1 + 1;
        }

        // One indent level is 24 px, the same step showDropLine uses. For example, indent1=1,
        // indent2=0 and x=60 gives min 0, max 2 and relIndent 2, so the result is 2. A negative x
        // truncates toward zero and is then raised to min.
        int relIndent = (int) (x / 24.0);

        return Math.max(min, Math.min(max, relIndent));
    }

    /**
     * Shows the drop marker: a circle and a line to its right.
     * @param x The pixel X coordinate of the drop circle.
     * @param y The pixel Y coordinate of the line and the circle.
     */
    private void showDropLine(double x, double y) {
        final Color color = Color.BLUE;
        // The line starts at the circle's edge (radius 4) and ends 3 px short of the overlay's
        // right edge.
        Line line = new Line(x + 4.0, y, dragOverlay.getWidth() - 2 - 1, y);
        line.setStroke(color);
        line.setStrokeWidth(2);
        dragOverlay.getChildren().add(line);
        // The shapes are tracked so that clearing removes only the drop marker from the overlay.
        overlayShapes.add(line);

        Circle circle = new Circle(x, y, 4.0);
        circle.setStrokeWidth(2);
        circle.setStroke(color);
        circle.setFill(Color.TRANSPARENT);
        dragOverlay.getChildren().add(circle);
        overlayShapes.add(circle);
    }

    /**
     * Clears the drag visualization elements.
     */
    private void clearDragVisualization() {
        if (dragOverEntry != null) {
            dragOverEntry.setDragOverVisualization(TaskListEntry.DragOverVisualizationType.NONE);
            dragOverEntry = null;
        }
        dragOverlay.getChildren().removeAll(overlayShapes);
        overlayShapes.clear();
    }

    @Override
    public void setCalendarData(CalendarData calendarData) {
        super.setCalendarData(calendarData);
        calendarData.getTaskManager().taskChangeNotifier.addListener(new TaskUpdateListener(this, calendarData));
        // The view is first built once the data is available.
        reloadTaskData();
    }

    /**
     * Displays a dialog window that lets the user choose the sort order.
     * @param event The event.
     */
    public void onSort(ActionEvent event) {
        Stage stage = new Stage();
        stage.setTitle(resources.getString("sort"));

        TaskSortOrderController controller = new TaskSortOrderController(resources, showAllListsProperty, viewTypeProperty);
        Scene scene = new Scene(controller, controller.getPrefWidth(), controller.getPrefHeight());
        DialogUtils.styleScene(scene);
        stage.setScene(scene);
        stage.show();
    }

    /**
     * Clear the completed tasks.
     * @param event The event.
     */
    public void onClearCompleted(ActionEvent event) {
        DialogUtils.clearCompletedTasks(resources, calendarData, null);
    }

    public void onManageLists(ActionEvent event) {
        // Only one management window is kept open at a time. Opening it again brings that window
        // to the front.
        if (manageListsStage != null && manageListsStage.isShowing()) {
            manageListsStage.toFront();
            return;
        }

        // Get all task lists.
        ObservableList<GTasksList> lists = FXCollections.observableList((List<GTasksList>) (List<?>) calendarData.getTaskManager().getTaskLists());
        lists.sort((o1, o2) -> {
            if (o1.getSortpos() < o2.getSortpos()) {
                return -1;
            }
            else {
                return 1;
            }
        });

        // Add task lists button.
        Button buttonAddList = new Button(layoutContext.bundle.getString("newlist"));
        buttonAddList.setOnAction(event1 -> {
            DialogUtils.openDialog("New list", "/com/prilelia/desktop/controller/edittasklist.fxml", layoutContext, (EditTaskListController controller) -> {
                // We'll create a new task list.
                GTasksList list = new GTasksList();
                Utils.applyPaletteColorToTasks(list, calendarData.getTaskManager().getTaskLists().size());
                controller.setTaskList(list);
            }, true);
        });

        TaskManager taskManager = calendarData.getTaskManager();
        ObservableList<GTasksList> currentTaskLists = taskManager.taskLists;
        // The window's list follows the task manager. Lists added under a visible account are
        // added once, removed lists are dropped, and the list is then re-sorted by sort position.
        ListChangeListener<GTasksList> changeListener = change -> {
            while (change.next()) {
                // Removed first: a list that a change replaces is among both its removed and its added lists.
                if (change.wasRemoved()) {
                    lists.removeAll(change.getRemoved());
                }
                if (change.wasAdded()) {
                    for (GTasksList g : change.getAddedSubList()) {
                        TasksAccount account = taskManager.findAccountByPk(g.getFkAccount());
                        if (account != null && account.isVisible() && !lists.contains(g)) {
                            lists.add(g);
                        }
                    }
                }
            }
            // Sort by sort position
            lists.sort((o1, o2) -> Integer.compare(o1.getSortpos(), o2.getSortpos()));
        };
        currentTaskLists.addListener(changeListener);
        manageListsStage = DialogUtils.showInStage(resources.getString("tasklists"), new BorderPane(new StackPane(new ReorderableListView<>(lists, taskList -> {
            return new TaskListManageView(taskList, layoutContext);
        }, () -> {
            // After the user reorders the lists, their sort positions are renumbered to match.
            TaskManager.renumberSortPositions(lists);
        })), null, null, new ToolBar(buttonAddList), null), 600, 400, true, null, null);
        // Hiding the window detaches the listener, so the closed window's list stops following
        // changes.
        manageListsStage.setOnHidden(event1 -> {
            currentTaskLists.removeListener(changeListener);
        });
    }

    /**
     * Jumps to another task list.
     */
    public void onJumpTo() {
        // Find all visible task lists.
        List<TaskListHolder> holders = new ArrayList<>();
        // Only lists shown with a header count, so the flat view always ends in the "no lists"
        // alert.
        for (Node child : entryContainer.getChildren()) {
            if (child instanceof TaskListHeader) {
                TaskListHeader header = (TaskListHeader) child;
                holders.add(new TaskListHolder(header));
            }
        }

        // No task lists? Inform the user.
        if (holders.isEmpty()) {
            Alert noLists = new Alert(Alert.AlertType.INFORMATION);
            noLists.setTitle(resources.getString("jumpto"));
            noLists.setContentText(resources.getString("notasklistsvisible"));
            noLists.showAndWait();
            return;
        }

        // Present dialog.
        List<Label> nodes = new ArrayList<>();
        for (TaskListHolder holder : holders) {
            Label label = new Label(holder.taskList.getName());
            label.setTextFill(DialogUtils.toColor(holder.taskList.getColor()));
            nodes.add(label);
        }

        DialogUtils.showSelectionPopup(nodes, new LabelSelectionListener(this, nodes, holders), getScene().getWindow());
    }

    /**
     * Called when a filter button is clicked for a task list.
     * @param actionEvent The action event.
     */
    public void onTaskListFilter(ActionEvent actionEvent) {
    }

    /**
     * Scrolls to the task list.
     * @param taskList The task list.
     */
    final void scrollToList(TaskList taskList) {
        // Laying out first makes layoutY current for headers that were just added.
        entryContainer.layout();
        for (Node node : entryContainer.getChildren()) {
            if (node instanceof TaskListHeader) {
                TaskListHeader header = (TaskListHeader) node;
                if (header.getTaskList().getPk() == taskList.getPk()) {
                    double y = node.getLayoutY();
                    Utils.scrollToPosition(scrollPane, (int) y, true);
                    return;
                }
            }
        }
    }

    @Override
    public void editingTaskForList(GTasksList task) {
        this.editingTaskList = task;
    }

    @Override
    public void stoppedEditing() {
        this.editingTaskList = null;
    }

    @Override
    public void isEditingSuppressRefresh(boolean isEditingTask) {
        this.editingSuppressed = isEditingTask;
        // Editing has ended and a reload was skipped in the meantime, so it runs now.
        if (!isEditingTask && pendingReload) {
            // Reload everything!
            pendingReload = false;
            reloadTaskData();
        }
    }

    @Override
    public void finishedEditingWithTaskListEntry(TaskListEntry entry) {
        // Re-create the editing entry.
        TaskList tasklist = calendarData.getTaskManager().findTaskListByPk(entry.getTask().getFkTasksList());
        TaskListEntry newTaskEntry = createNewTaskEntry(tasklist, layoutContext);
        // pos stays 0 when no entry matches, and nothing is inserted then. Otherwise the new blank
        // entry goes directly after the finished one.
        int pos = 0;
        for (int i = 0; i < entryContainer.getChildren().size(); i++) {
            Node node = entryContainer.getChildren().get(i);
            if (node instanceof TaskListEntry) {
                TaskListEntry taskListEntry = (TaskListEntry) node;
                if (taskListEntry.getTask().isSameAs(entry.getTask())) {
                    pos = i;
                    break;
                }
            }
        }
        if (pos > 0) {
            entryContainer.getChildren().add(pos + 1, newTaskEntry);
        }
    }

    /**
     * Jumps to a task list. A minimized list is expanded and saved first.
     * @param holder The list.
     */
    void scrollToHolder(TaskListHolder holder) {
        // A minimized list has no rows to scroll to, so it is first expanded, saved and announced.
        if (holder.taskList.isMinimized()) {
            GTasksList taskList = (GTasksList) holder.taskList;
            taskList.setMinimized(false);
            DatabaseAccess.getInstance().save(taskList);
            calendarData.getTaskManager().applyTaskChanges(new CalendarItem2[] { new TaskListFilter(taskList) });
            // The scroll runs on a later FX pulse so the change can be applied before the header
            // position is read.
            Platform.runLater(() -> scrollToList(holder.taskList));
            return;
        }
        scrollToList(holder.taskList);
    }
}
