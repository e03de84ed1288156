/*
 * List cell showing a task list's name in the colour DialogUtils.toColor derives from the list's
 * colour value; empty cells get blank text.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.TaskList;

import javafx.scene.control.ListCell;

final class TaskListCell extends ListCell<TaskList> {
  private TaskListCellFactory factory;

  TaskListCell(TaskListCellFactory factory) {
    super();
    this.factory = factory;
  }

  @Override
  protected final void updateItem(TaskList item, boolean empty) {
    super.updateItem(item, empty);
    if(empty) {
      setText("");
    } else {
      setText(item.getName());
      setTextFill(DialogUtils.toColor(item.getColor()));
    }
  }
}
