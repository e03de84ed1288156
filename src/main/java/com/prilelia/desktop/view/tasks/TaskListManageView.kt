/*
 * Displays one task list with its name and a color picker, keeps both tied to the list's
 * properties, and wires a context menu for edit and delete. Picking a color writes it back to the
 * list and saves it through the owning account's tasks manager.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.GTasksList
import com.prilelia.desktop.view.custom.BaseControl
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.event.ActionEvent
import javafx.fxml.FXML
import javafx.scene.control.ColorPicker
import javafx.scene.control.Label

class TaskListManageView(
  internal val taskList: GTasksList,
  internal val programSettings: ViewContext,
) : BaseControl(programSettings.bundle) {
  @FXML
  lateinit var colorPickerTaskList: ColorPicker

  @FXML
  lateinit var labelTaskList: Label

  /**
   * The lateinit FXML fields are read here, so they must already be injected when this block runs.
   */
  init {
    labelTaskList.textProperty().bind(taskList._nameProperty)
    colorPickerTaskList.valueProperty().bindBidirectional(taskList._colorProperty)

    onContextMenuRequested = ContextMenuHandler(this)
  }

  override fun getXMLFilename(): String = "/com/prilelia/desktop/controller/tasklistmanageview.fxml"

  fun onColorSelected(event: ActionEvent) {
    taskList.color = DialogUtils.colorToInt(colorPickerTaskList.value)
    // If no account matches the list's account key, the color is stored on the list but not passed
    // to any tasks manager.
    programSettings.settings.taskManager.findAccountByPk(taskList.fkAccount)?._tasksManager?.updateTasksList(taskList)
  }
}
