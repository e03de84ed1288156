/*
 * Gives each list view that asks for one a new TaskListCell, so task lists appear as coloured
 * names.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.TaskList;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

public final class TaskListCellFactory implements Callback<ListView<TaskList>, ListCell<TaskList>> {
  @Override
  public final ListCell<TaskList> call(ListView<TaskList> o) {
    return new TaskListCell(this);
  }
}
