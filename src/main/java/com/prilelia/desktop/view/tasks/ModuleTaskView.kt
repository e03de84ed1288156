/*
 * A tasks module that saves, per task list, whether it is minimized or hidden, as a JSON settings
 * string. The init block reads both id sets back from the string s, binds the filter button's
 * visibility and then sets up the actions manager and calendar data. The collapse handler flips a
 * list's minimized state and applies task changes for that one list. The filter dialog rebuilds
 * the hidden set from its checkboxes and reloads task data. getSettingsString writes both sets
 * under the same keys that init reads.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.TaskList
import com.prilelia.desktop.model.TaskListFilter
import com.prilelia.desktop.model.db.BaseSettings
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.view.modularlayout.ModuleContent
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.beans.property.SimpleBooleanProperty
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.CheckBox
import javafx.scene.control.ScrollPane
import javafx.scene.layout.BorderPane
import javafx.scene.layout.HBox
import javafx.scene.layout.VBox
import org.codehaus.jackson.map.ObjectMapper

class ModuleTaskView(val programSettings: ViewContext, private val baseSettings: BaseSettings, s: String?) : TaskView(programSettings), ModuleContent {

    override fun getBaseSettings(): BaseSettings = baseSettings

    /**
     * Produces one JSON object with both sets as arrays, e.g. {"minimized":[3],"hidden":[5,7]}.
     */
    override fun getSettingsString(): String? {
        val objectMapper = ObjectMapper()
        return objectMapper.writeValueAsString(mapOf("minimized" to minimizedTaskListIds, "hidden" to hiddenTaskListIds))
    }

    override fun getNodeName(programSettings: ViewContext): String = programSettings.bundle.getString("tasks")

    /**
     * Primary keys of collapsed task lists, filled from saved settings and toggled by
     * collapseHandler.
     */
    private val minimizedTaskListIds = mutableSetOf<Int>()
    /**
     * Primary keys of lists unticked in the filter dialog; applyHiddenSelection replaces the whole
     * set each time.
     */
    private val hiddenTaskListIds = mutableSetOf<Int>()

    /**
     * The checked argument is ignored: the handler flips the list's current membership, so pk 4
     * present is removed and pk 4 absent is added, then re-registers and refreshes that list only.
     */
    private val collapseHandler = { checked: Boolean?, taskList: GTasksList ->
        if (isListMinimized(taskList)) {
            minimizedTaskListIds.remove(taskList.pk)
        }
        else {
            minimizedTaskListIds.add(taskList.pk)
        }
        baseSettings.register(this)
        calendarData.taskManager.applyTaskChanges(TaskListFilter(taskList))
    }

    override fun getCollapseHandler(): ((Boolean?, GTasksList) -> Unit) = collapseHandler

    override fun isListMinimized(taskList: TaskList) = minimizedTaskListIds.contains(taskList.pk)

    fun isHidden(taskList: TaskList) = hiddenTaskListIds.contains(taskList.pk)

    override fun isListHidden(taskList: TaskList) = isHidden(taskList)

    /**
     * Starts true; the filter button's visibility and its layout space both follow it.
     */
    private val filterVisibility = SimpleBooleanProperty(true)

    init {
        baseSettings.register(this)
        minWidth = 0.0
        minHeight = 0.0

        // Restore the minimized and hidden task list ids from the saved module settings
        if (s?.isNotBlank() == true) {
            val objectMapper = ObjectMapper()
            // Each key is optional, so a missing "minimized" or "hidden" leaves that set empty;
            // array elements are read with intValue.
            val readTree = objectMapper.readTree(s)
            readTree.get("minimized")?.let {
                minimizedTaskListIds.addAll(it.map { it.intValue })
            }
            readTree.get("hidden")?.let {
                hiddenTaskListIds.addAll(it.map { it.intValue })
            }
        }

        // The bindings make the button show and take layout space only while filterVisibility is
        // true.
        buttonTaskListFilter?.visibleProperty()?.bind(filterVisibility)
        buttonTaskListFilter?.managedProperty()?.bind(filterVisibility)

        this.calendarActionsManager = programSettings.actionsManager
        setCalendarData(programSettings.settings)
    }

    override fun onTaskListFilter(event: ActionEvent) {
        // A list is offered only when its account is found and visible; an unknown account gives
        // null, which does not equal true.
        val visibleTaskLists = calendarData.taskManager.taskLists.filter {
            calendarData.taskManager.findAccountByPk(it.fkAccount)?.isVisible() == true
        }
        if (visibleTaskLists.isEmpty()) {
            Alert(Alert.AlertType.INFORMATION).also {
                it.title = programSettings.bundle.getString("tasklists")
                it.contentText = programSettings.bundle.getString("notasklistsvisible")
            }.showAndWait()
            return
        }

        val chooseTaskLists = VBox()
        chooseTaskLists.spacing = 10.0
        chooseTaskLists.padding = Insets(15.0, 15.0, 15.0, 15.0)

        val checkboxesToPks = mutableMapOf<CheckBox, Int>()
        for (taskList in visibleTaskLists) {
            val checkBox = CheckBox(taskList.name)
            // A box starts ticked unless its list is hidden, so ticked means shown.
            checkBox.isSelected = !hiddenTaskListIds.contains(taskList.pk)
            checkBox.textFill = DialogUtils.toColor(taskList.color)
            checkboxesToPks[checkBox] = taskList.pk
            chooseTaskLists.children.add(checkBox)
        }

        val okCancel = HBox()
        okCancel.spacing = 10.0
        okCancel.alignment = Pos.CENTER_RIGHT
        okCancel.padding = Insets(10.0, 0.0, 0.0, 0.0)

        val okButton = Button(programSettings.bundle.getString("ok"))
        // The OK handler reads the final tick states through checkboxesToPks.
        okButton.setOnAction { applyHiddenSelection(checkboxesToPks, it) }
        val cancelButton = Button(programSettings.bundle.getString("cancel"))
        cancelButton.setOnAction { closeDialog(it) }
        okCancel.children.addAll(okButton, cancelButton)

        val scrollPane = ScrollPane(chooseTaskLists)
        scrollPane.isFitToWidth = true
        scrollPane.maxHeight = 500.0
        val borderPane = BorderPane()
        borderPane.center = scrollPane
        borderPane.bottom = okCancel
        borderPane.padding = Insets(10.0, 10.0, 10.0, 10.0)

        // The stage is 400 by 500 and owned by this view's window, which is null when the view has
        // no scene.
        DialogUtils.showInStage(programSettings.bundle.getString("tasklists"), borderPane, 400.0, 500.0,
                true, scene?.window, null)
    }

    private fun applyHiddenSelection(checkboxesToPks: MutableMap<CheckBox, Int>, event: ActionEvent) {
        // Clearing first means lists not offered lose their hidden flag: with hidden {5,9} and
        // only list 5 offered and ticked, the result is empty.
        hiddenTaskListIds.clear()
        for ((checkBox, pk) in checkboxesToPks) {
            if (!checkBox.isSelected) {
                hiddenTaskListIds.add(pk)
            }
        }
        // Re-registers after the change, then reloads task data before closing the dialog.
        baseSettings.register(this)
        reloadTaskData()

        (event.source as Node).scene.window.hide()
    }

    /**
     * Closes the dialog through the clicked button's scene without touching either id set.
     */
    private fun closeDialog(event: ActionEvent) {
        (event.source as Node).scene.window.hide()
    }

}
