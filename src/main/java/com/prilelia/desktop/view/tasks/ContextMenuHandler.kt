/*
 * Builds and shows a fresh context menu each time a task list row is right-clicked, offering edit,
 * delete and cancel items. Edit opens the list edit dialog with the view's list set on its
 * controller. Delete asks for confirmation before passing the list to the actions manager. All
 * labels come from the view's resource bundle, and the triggering event is consumed so it does not
 * propagate further.
 */
package com.prilelia.desktop.view.tasks

import com.prilelia.desktop.controller.EditTaskListController
import com.prilelia.desktop.foundation.DialogUtils
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.Alert
import javafx.scene.control.ButtonBar
import javafx.scene.control.ButtonType
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.input.ContextMenuEvent

/**
 * Handler that displays the task list context menu.
 */
internal class ContextMenuHandler(
  private val view: TaskListManageView,
) : EventHandler<ContextMenuEvent> {
  private fun onEditSelected(
    view: TaskListManageView,
    event: ActionEvent,
  ) {
    DialogUtils.openDialog(
      "Edit list",
      "/com/prilelia/desktop/controller/edittasklist.fxml",
      view.programSettings,
      { controller: EditTaskListController ->
        controller.taskList = view.taskList
      },
      true,
    )
  }

  private fun onDeleteSelected(
    view: TaskListManageView,
    event: ActionEvent,
  ) {
    val alert = Alert(Alert.AlertType.CONFIRMATION)
    alert.contentText = view.programSettings.bundle.getString("reallydeletetasklist")
    val type = ButtonType(view.programSettings.bundle.getString("delete"), ButtonBar.ButtonData.OK_DONE)
    // Replaces the first default button of the confirmation alert with a localized delete button
    // that keeps OK_DONE data, which the check below relies on.
    alert.buttonTypes.set(0, type)

    val optional = alert.showAndWait()
    // Closing the dialog or choosing cancel leaves the list untouched.
    if (optional.isPresent && optional.get().buttonData == ButtonBar.ButtonData.OK_DONE) {
      view.programSettings.actionsManager.deleteTaskList(view.taskList)
    }
  }

  override fun handle(event: ContextMenuEvent) {
    val menu = ContextMenu()
    run {
      val item = MenuItem(view.programSettings.bundle.getString("edit"))
      item.onAction =
        EventHandler { e: ActionEvent ->
          onEditSelected(view, e)
        }
      menu.items.add(item)
    }
    val item = MenuItem(view.programSettings.bundle.getString("delete"))
    item.onAction =
      EventHandler { e: ActionEvent ->
        onDeleteSelected(view, e)
      }
    menu.items.add(item)
    menu.items.add(SeparatorMenuItem())
    // The cancel item has no action; picking it only closes the menu.
    menu.items.add(MenuItem(view.programSettings.bundle.getString("cancel")))

    // The menu is anchored to the view and shown at the pointer's screen position.
    menu.show(view, event.screenX, event.screenY)
    event.consume()
  }
}
