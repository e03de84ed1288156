/*
 * Builds the coloured header row shown above one task list: a collapse toggle, a title with task
 * counts, a show/hide-completed selector for macOS accounts, an add-task button and a right-click
 * menu. The init block creates the controls and wires their events. The companion object holds the
 * handlers, and each one takes the header as host and works on its taskList, calendarData and
 * programSettings. The title is rebuilt by updateTitle whenever the task-count setting changes or
 * the task manager reports a change. Choice dialogs return an index that selects the export, print
 * or send variant, while toggles save the list and then call applyTaskChanges with a
 * TaskListFilter for this list.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.controller.PrintHtmlUtilsHolder
import com.prilelia.desktop.controller.EditTaskListController
import com.prilelia.desktop.foundation.Callback3
import com.prilelia.desktop.foundation.CalendarActionsManager
import com.prilelia.desktop.foundation.ChoiceCallback
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.FoundationException
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.model.CalendarItem2
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.TaskListFilter
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.model.db.TasksAccount
import com.prilelia.desktop.model.db.TasksAccount.TasksAccountType
import com.prilelia.desktop.network.MacOsTaskManager
import com.prilelia.desktop.network.tasks.TaskUtils
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.IcsConverter
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.io.FileWriter
import java.io.IOException
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.MouseEvent
import javafx.scene.layout.Background
import javafx.scene.layout.BackgroundFill
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color
import javafx.scene.text.Font
import javafx.stage.FileChooser
import javafx.beans.value.ObservableValue
import org.apache.commons.csv.CSVFormat

/**
 * Header row for a single task list in the tasks view.
 */
class TaskListHeader(
    val taskList: TaskList,
    calendarActionsManager: CalendarActionsManager,
    private val resources: ResourceBundle,
    private val calendarData: CalendarData,
    applyMargin: Boolean,
    private val programSettings: ViewContext,
    private val minimizedPredicate: ((GTasksList) -> Boolean)? = null,
    private val minimizedChangeHandler: ((Boolean, GTasksList) -> Unit)? = null
) : HBox(5.0) {
    /**
     * Registered in init under the "tasksdisplaynumberoftasks" property, so switching the count
     * display on or off rebuilds the title through refreshTitle.
     */
    private val refresher = Redrawable { refreshTitle(this) }
    /**
     * Holds the title label. Every title update replaces its children with setAll, so it keeps a
     * single label and old labels never pile up.
     */
    private val titleContainer = StackPane()
    /**
     * Added to the task manager's change notifier in init. It rebuilds the title for any reported
     * change, whichever items are passed in.
     */
    private val dataChangeListener = Callback3<CalendarItem2> { items ->
        refreshOnDataChange(this, items)
    }

    init {
        styleClass.add("tasklist-header")
        alignment = Pos.CENTER_LEFT
        // The list colour sets the header background, and isLight on the same colour later chooses
        // dark or light icon tint, title text and button text so they stay readable.
        val fillColor = DialogUtils.toColor(taskList.color)
        background = Background(BackgroundFill(fillColor, null, null))
        maxWidth = Double.MAX_VALUE
        if (!applyMargin) {
            VBox.setMargin(this, Insets(2.0, 0.0, 0.0, 0.0))
        }

        PropertyUtils.registerRedrawListener(
            refresher,
            "tasksdisplaynumberoftasks"
        )
        calendarData.taskManager.taskChangeNotifier.addListener(dataChangeListener)

        // A minimizedPredicate supplied by the caller takes precedence over the list's own
        // isMinimized flag. Only the predicate path casts the list to GTasksList. The result
        // decides whether the expand or the collapse icon is shown first.
        val isMinimized = minimizedPredicate?.invoke(taskList as GTasksList) ?: taskList.isMinimized
        val expandIcon = EventFormatter.createIcon(
            if (isMinimized) "ic_action_expand.png" else "ic_action_collapse.png",
            if (DialogUtils.isLight(fillColor)) DialogUtils.iconTint else null
        )
        val toggleButton = Button().apply {
            graphic = expandIcon
            style = "-fx-background-color: transparent; -fx-padding: 0; -fx-effect: null;"
            // The click is handled by toggleMinimized. The icon shown here is not swapped in this
            // method after a toggle.
            onMouseClicked = EventHandler { toggleMinimized(this@TaskListHeader, it) }
        }
        // createIcon may return null, so the safe calls skip sizing and the button then has no
        // graphic.
        expandIcon?.fitWidth = 16.0
        expandIcon?.fitHeight = 16.0
        children.add(toggleButton)
        children.add(titleContainer)
        // The title container takes all spare width, which pushes the selector and the "+" button
        // to the right edge.
        HBox.setHgrow(titleContainer, Priority.ALWAYS)
        titleContainer.maxHeight = Double.MAX_VALUE
        titleContainer.maxWidth = Double.MAX_VALUE
        // Called once the title container is in the row, so the first label is placed immediately.
        updateTitle()

        // The account lookup decides whether the macOS-only completed selector is added. A null
        // account simply skips it.
        val account = calendarData.taskManager.findAccountByPk(taskList.fkAccount)
        if (account != null && account.accountType == TasksAccountType.MACOS) {
            // Index 0 of this selector means show completed tasks and index 1 means hide them;
            // onShowCompletedChanged relies on that order.
            val completedCheckbox = ComboBox<String>(
                FXCollections.observableArrayList(
                    programSettings.bundle.getString("showcompleted"),
                    programSettings.bundle.getString("hidecompleted")
                )
            ).apply {
                // The initial selection is made before the listener is attached, so building the
                // header does not trigger a save or a load of completed tasks.
                selectionModel.select(if (taskList.isShowCompleted) 0 else 1)
            }
            // Every value change is forwarded to onShowCompletedChanged. That handler reads the
            // selected index, not the passed old or new strings.
            completedCheckbox.valueProperty().addListener { observable, oldValue, newValue ->
                onShowCompletedChanged(
                    completedCheckbox,
                    this@TaskListHeader,
                    account,
                    observable,
                    oldValue,
                    newValue
                )
            }
            DialogUtils.applyTint(completedCheckbox, fillColor)
            completedCheckbox.styleClass.add("comboBoxWhiteText")
            children.add(completedCheckbox)
        }

        val addTaskButton = Button("+").apply {
            // Black text on light fills and white text on dark fills, matching the title colour
            // rule.
            style = "-fx-text-fill: ${if (DialogUtils.isLight(fillColor)) "#000000" else "#ffffff"}"
            styleClass.add("newtaskHeaderButton")
            alignment = Pos.CENTER
        }
        children.add(addTaskButton)
        HBox.setHgrow(addTaskButton, Priority.NEVER)
        // The handler receives the header itself, because "this" inside an EventHandler lambda
        // still refers to the enclosing TaskListHeader.
        addTaskButton.onMouseClicked = EventHandler { onAddTaskClicked(calendarActionsManager, this, it) }
        // Right-clicking anywhere on the row builds a new menu each time, so its items reflect the
        // account as it is at that moment.
        onContextMenuRequested = EventHandler { showContextMenu(this, it) }
    }

    /**
     * Updates the title label text based on task counts.
     */
    private fun updateTitle() {
        // The display setting defaults to true, so counts appear unless the property is explicitly
        // false.
        val text = if (PropertyUtils.getBooleanProperty(
                "tasksdisplaynumberoftasks",
                true
            )
        ) {
            val uncompleted = taskList.numberOfUncompletedTasks
            // Completed is derived as the total minus uncompleted. For example, with 5 tasks of
            // which 3 are open, the list "Work" shows "Work (◻3 / ✔2)".
            val completed = taskList._tasks.size - uncompleted
            val account = calendarData.taskManager.findAccountByPk(taskList.fkAccount)
            // For macOS accounts the completed count is not derived from _tasks. A placeholder
            // "✔?" label is shown first and then replaced when the background load finishes.
            if (account?.accountType == TasksAccountType.MACOS) {
                val fillColor = DialogUtils.toColor(taskList.color)
                val textColor = if (DialogUtils.isLight(fillColor)) Color.BLACK else Color.WHITE
                val text = "${taskList.name} (◻$uncompleted / ✔?)"
                val label = DialogUtils.createLabel(text, Font.getDefault(), textColor, false, true)
                titleContainer.children.setAll(label)
                StackPane.setAlignment(label, Pos.CENTER_LEFT)
                // The early return skips the shared label code below, since this branch has
                // already placed its placeholder label.
                Thread { loadMacOsCompletedCount(this) }.start()
                return
            }
            "${taskList.name} (◻$uncompleted / ✔$completed)"
        } else {
            // With counts turned off the title is just the list name, for example "Work".
            taskList.name
        }

        // Both count-free and non-macOS titles reach here and get the same colour rule as the
        // macOS placeholder.
        val fillColor = DialogUtils.toColor(taskList.color)
        val textColor = if (DialogUtils.isLight(fillColor)) Color.BLACK else Color.WHITE
        val label = DialogUtils.createLabel(text, Font.getDefault(), textColor, false, true)
        titleContainer.children.setAll(label)
        StackPane.setAlignment(label, Pos.CENTER_LEFT)
    }

    companion object {
        /**
         * Reacts to calendar data changes and refreshes the title.
         */
        private fun refreshOnDataChange(host: TaskListHeader, unused: Array<CalendarItem2>) {
            // The changed items are ignored, and the whole title is recomputed from the current
            // taskList.
            host.updateTitle()
        }

        /**
         * Handles the selection of an export action.
         */
        private fun handleExportAction(host: TaskListHeader, index: Int) {
            // The index comes from the choice dialog built in exportTasks: 0 is "CSV" and 1 is
            // "ICS". Any other index does nothing.
            when (index) {
                0 -> {
                    val fileChooser = FileChooser().apply {
                        title = host.programSettings.bundle.getString("exporttocsv")
                        extensionFilters.add(
                            FileChooser.ExtensionFilter(
                                "${host.programSettings.bundle.getString("csvfile")} (*.csv)",
                                "*.csv"
                            )
                        )
                    }

                    // showSaveDialog returns null when the user cancels, and then nothing is
                    // written.
                    val selectedFile = fileChooser.showSaveDialog(host.scene.window)
                    if (selectedFile != null) {
                        try {
                            // The Excel CSV dialect writes a header row first, and then one record
                            // per task in _tasks order.
                            val printer = CSVFormat.EXCEL.withHeader(
                                "Completed",
                                "Title",
                                "Due Date",
                                "Notes"
                            ).print(FileWriter(selectedFile))
                            for (task in host.taskList._tasks) {
                                // A completed task gets "x" in the first column and an open task
                                // gets an empty cell. For example, a done task "Buy milk" becomes
                                // x,Buy milk,<due date>,<notes>.
                                printer.printRecord(
                                    if (task.isCompleted) "x" else "",
                                    task.name,
                                    task.dueDate,
                                    task.note
                                )
                            }
                            // Closing the printer flushes buffered rows into the chosen file.
                            printer.close()
                        } catch (e: IOException) {
                            // Write failures are printed and also shown to the user in an error
                            // dialog.
                            e.printStackTrace()
                            DialogUtils.showError(e)
                        }
                    }
                }

                1 -> {
                    val fileChooser = FileChooser().apply {
                        title = host.programSettings.bundle.getString("export")
                        extensionFilters.add(
                            FileChooser.ExtensionFilter(
                                "${host.programSettings.bundle.getString("icsfile")} (*.ics)",
                                "*.ics"
                            )
                        )
                    }

                    val selectedFile = fileChooser.showSaveDialog(host.scene.window)
                    if (selectedFile != null) {
                        try {
                            ConvertTranslations()
                            // Writes this list to the chosen file using the program settings.
                            // IOExceptions are reported the same way as in the CSV branch.
                            IcsConverter.exportTaskList(
                                selectedFile,
                                host.taskList,
                                host.programSettings.settings
                            )
                        } catch (e: IOException) {
                            e.printStackTrace()
                            DialogUtils.showError(e)
                        }
                    }
                }
            }
        }

        /**
         * Prints the tasks in the list.
         */
        private fun handlePrintAction(host: TaskListHeader, index: Int) {
            // Index 0 is "alltasks" from printTasks, so it prints every task; index 1
            // ("uncompletedtasks") passes showAll = false.
            val showAll = index == 0
            try {
                PrintHtmlUtilsHolder.instance.printTaskList(
                    host.taskList as GTasksList,
                    host.scene.window,
                    host.programSettings,
                    showAll
                )
            } catch (e: FoundationException) {
                e.printStackTrace()
                DialogUtils.showError(
                    host.programSettings.bundle.getString("noprintererror"),
                    host.programSettings.bundle,
                    null
                )
            }
        }

        /**
         * Sends the list contents via email or clipboard.
         */
        private fun handleSendAction(host: TaskListHeader, index: Int) {
            // The text is formatted once, before branching, so email and clipboard receive the
            // same content.
            val message = StringFormatter.formatTaskList(
                host.taskList,
                TaskUtils.ViewType.VIEW,
                host.calendarData
            )
            // 0 and 1 follow the order of the choices in sendAs: email first, then clipboard.
            // Empty strings are passed as the first two email arguments.
            when (index) {
                0 -> Browser.createEmail("", "", message, host.programSettings)
                1 -> DialogUtils.copyToClipboard(message)
            }
        }

        /**
         * Updates the completed count label for macOS lists.
         */
        private fun updateCompletedCount(host: TaskListHeader, completedCount: Int) {
            // Rebuilds the full title with the loaded completed count, so it replaces the "✔?"
            // placeholder. The uncompleted count is read again at this point.
            val text = "${host.taskList.name} (◻${host.taskList.numberOfUncompletedTasks} / ✔$completedCount)"
            val textColor = if (DialogUtils.isLight(DialogUtils.toColor(host.taskList.color))) {
                Color.BLACK
            } else {
                Color.WHITE
            }
            val label = DialogUtils.createLabel(text, Font.getDefault(), textColor, false, true)
            host.titleContainer.children.setAll(label)
            StackPane.setAlignment(label, Pos.CENTER_LEFT)
        }

        /**
         * Loads the completed task count for macOS lists off the UI thread.
         */
        private fun loadMacOsCompletedCount(host: TaskListHeader) {
            try {
                // Runs on the thread started in updateTitle, so the read does not block the JavaFX
                // application thread.
                val completedCount = host.taskList._macOSCompletedCount.get()
                // Platform.runLater moves the label change back onto the FX thread, as scene graph
                // updates require.
                Platform.runLater { updateCompletedCount(host, completedCount) }
            } catch (e: Exception) {
                // On failure the stack trace is printed and the "✔?" placeholder stays in place.
                e.printStackTrace()
            }
        }

        /**
         * Refreshes the title when task list preferences change.
         */
        private fun refreshTitle(host: TaskListHeader) {
            // Invoked through the Redrawable registered in init.
            host.updateTitle()
        }

        /**
         * Toggles the collapsed state of the list.
         */
        private fun toggleMinimized(host: TaskListHeader, unused: MouseEvent) {
            val handler = host.minimizedChangeHandler
            // When a change handler was supplied, it receives the negated current flag and the
            // list, and is left to store the new state itself.
            if (handler != null) {
                handler.invoke(!host.taskList.isMinimized, host.taskList as GTasksList)
            } else {
                val taskList = host.taskList as GTasksList
                // Without a handler, the flag is flipped, the list is saved, and then
                // applyTaskChanges is called with a filter for this list.
                taskList.isMinimized = !taskList.isMinimized
                DatabaseAccess.getInstance().save(host.taskList)
                host.calendarData.taskManager.applyTaskChanges(TaskListFilter(host.taskList))
            }
        }

        /**
         * Toggles whether completed tasks are shown for the list.
         */
        private fun onShowCompletedChanged(
            checkbox: ComboBox<String>,
            host: TaskListHeader,
            account: TasksAccount,
            observable: ObservableValue<out String?>,
            oldValue: String?,
            newValue: String?
        ) {
            // Index 0 is "showcompleted", as in the order built in init.
            val showCompleted = checkbox.selectionModel.selectedIndex == 0
            host.taskList.isShowCompleted = showCompleted
            if (showCompleted) {
                // The cast relies on the selector existing only for macOS accounts, whose manager
                // is a MacOsTaskManager.
                val manager = account._tasksManager as MacOsTaskManager
                // Completed tasks are fetched from the macOS manager only when switching to show
                // them. Hiding them needs no load.
                manager.loadCompletedTasks(host.taskList as GTasksList)
            }

            // The new setting is saved after any load, and then applyTaskChanges is called with a
            // filter for this list.
            DatabaseAccess.getInstance().save(host.taskList)
            host.calendarData.taskManager.applyTaskChanges(TaskListFilter(host.taskList))
        }

        /**
         * Adds a new task to this list.
         */
        private fun onAddTaskClicked(calendarActionsManager: CalendarActionsManager, host: TaskListHeader, unused: MouseEvent) {
            // The new task is attached to this list, with null passed as the second argument.
            calendarActionsManager.addTask(host.taskList as GTasksList, null)
        }

        /**
         * Marks all tasks in the list as uncompleted.
         */
        private fun markAllUncompleted(host: TaskListHeader, unused: ActionEvent) {
            val alert = Alert(
                Alert.AlertType.CONFIRMATION,
                host.resources.getString("reallymarkalltasksasuncompleted")
            )
            // showAndWait blocks until the dialog closes. Closing it without a button gives an
            // empty result, which is treated like Cancel.
            val result = alert.showAndWait()
            if (result.isPresent && result.get() == ButtonType.OK) {
                // Runs only after an explicit OK. This calls uploadTaskList for the whole list.
                host.calendarData.taskManager.uploadTaskList(host.taskList)
            }
        }

        /**
         * Clears all completed tasks from the list.
         */
        private fun clearCompleted(host: TaskListHeader, unused: ActionEvent) {
            // Confirmation, if any, and the removal itself are both handled inside
            // DialogUtils.clearCompletedTasks.
            DialogUtils.clearCompletedTasks(
                host.resources,
                host.calendarData,
                host.taskList
            )
        }

        /**
         * Shows the send options for the list.
         */
        private fun sendAs(host: TaskListHeader, unused: ActionEvent) {
            // The order of the labels fixes the indices handled in handleSendAction.
            DialogUtils.showChoiceDialog(
                ChoiceCallback { handleSendAction(host, it) },
                arrayOf(
                    host.resources.getString("email"),
                    host.resources.getString("copytoclipboard")
                )
            )
        }

        /**
         * Shows the print options for the list.
         */
        private fun printTasks(host: TaskListHeader, unused: ActionEvent) {
            // The order of the labels fixes the indices handled in handlePrintAction.
            DialogUtils.showChoiceDialog(
                ChoiceCallback { handlePrintAction(host, it) },
                arrayOf(
                    host.resources.getString("alltasks"),
                    host.resources.getString("uncompletedtasks")
                )
            )
        }

        /**
         * Shows the export options for the list.
         */
        private fun exportTasks(host: TaskListHeader, unused: ActionEvent) {
            // Fixed, untranslated labels, where index 0 means CSV and index 1 means ICS in
            // handleExportAction.
            DialogUtils.showChoiceDialog(
                ChoiceCallback { handleExportAction(host, it) },
                arrayOf("CSV", "ICS")
            )
        }

        /**
         * Imports tasks from an ICS file into the list.
         */
        private fun importIcs(host: TaskListHeader, unused: ActionEvent) {
            val fileChooser = FileChooser().apply {
                title = host.programSettings.bundle.getString("importicsfile")
                extensionFilters.add(
                    FileChooser.ExtensionFilter(
                        "${host.programSettings.bundle.getString("icsfile")} (*.ics)",
                        "*.ics"
                    )
                )
            }

            // An open dialog is used, unlike the export branches; a null result means the user
            // cancelled and nothing is imported.
            val selectedFile = fileChooser.showOpenDialog(host.scene.window)
            if (selectedFile != null) {
                try {
                    ConvertTranslations()
                    // Reads the chosen file into this list using the program settings.
                    // IOExceptions are printed and shown to the user.
                    IcsConverter.importTaskList(
                        selectedFile,
                        host.taskList as GTasksList,
                        host.programSettings.settings
                    )
                } catch (e: IOException) {
                    e.printStackTrace()
                    DialogUtils.showError(e)
                }
            }
        }

        /**
         * Opens the task list editor.
         */
        private fun editTaskList(host: TaskListHeader, unused: ActionEvent) {
            var title = host.taskList.name
            // The account name is appended when an account is found. For example, list "Work" in
            // account "Home" opens as "Work (Home)".
            host.calendarData.taskManager.findAccountByPk(host.taskList.fkAccount)?.let { account ->
                title = "$title (${account.name})"
            }
            DialogUtils.openDialog(title, "/com/prilelia/desktop/controller/edittasklist.fxml", host.programSettings,
                { controller: EditTaskListController -> controller.taskList = host.taskList as GTasksList }, true)
        }

        /**
         * Builds and shows the header context menu.
         */
        private fun showContextMenu(host: TaskListHeader, event: ContextMenuEvent) {
            val contextMenu = ContextMenu()
            // Requires that an account exists for fkAccount, because the !! throws a
            // NullPointerException when the lookup returns null.
            val account = host.calendarData.taskManager.findAccountByPk(host.taskList.fkAccount)!!
            // The mark-uncompleted and clear-completed items are left out for macOS accounts,
            // which get the completed selector instead.
            if (account.accountType != TasksAccountType.MACOS) {
                contextMenu.items.add(MenuItem(host.resources.getString("markalluncompleted")).apply {
                    onAction = EventHandler { markAllUncompleted(host, it) }
                })
                contextMenu.items.add(MenuItem(host.resources.getString("clearcompleted")).apply {
                    onAction = EventHandler { clearCompleted(host, it) }
                })
            }

            contextMenu.items.add(MenuItem(host.resources.getString("sendas")).apply {
                onAction = EventHandler { sendAs(host, it) }
            })
            contextMenu.items.add(MenuItem(host.resources.getString("print")).apply {
                onAction = EventHandler { printTasks(host, it) }
            })
            contextMenu.items.add(MenuItem(host.resources.getString("export")).apply {
                onAction = EventHandler { exportTasks(host, it) }
            })
            contextMenu.items.add(MenuItem(host.resources.getString("importicsfile")).apply {
                onAction = EventHandler { importIcs(host, it) }
            })
            contextMenu.items.add(SeparatorMenuItem())
            contextMenu.items.add(MenuItem(host.resources.getString("edit")).apply {
                onAction = EventHandler { editTaskList(host, it) }
            })
            contextMenu.items.add(SeparatorMenuItem())
            // This item has no action, so choosing it just closes the menu.
            contextMenu.items.add(MenuItem(host.resources.getString("cancel")))
            contextMenu.show(host, event.screenX, event.screenY)
            // Consuming the event keeps the request from reaching parent nodes, which could
            // otherwise open a second menu.
            event.consume()
        }
    }
}
