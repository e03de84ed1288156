/*
 * Offers a choice of task lists that follows TaskManager.sortedTaskLists. The box holds its own
 * copy of that list; on any change to the source it rebuilds the copy and reselects the previously
 * chosen list by primary key. Both the dropdown cells and the button cell come from
 * TaskListCellFactory.
 */
package com.prilelia.desktop.view.tasks;

import com.prilelia.desktop.foundation.TaskListCellFactory;
import com.prilelia.desktop.model.TaskList;
import com.prilelia.desktop.network.TaskManager;
import com.prilelia.desktop.persistency.CalendarData;
import com.sun.javafx.collections.ObservableListWrapper;

import java.util.ArrayList;
import java.util.Optional;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

public class TaskListComboBox extends ComboBox<TaskList> {

    private ObservableList<TaskList> items;

    public TaskListComboBox(CalendarData dataStore) {
        super();

        TaskManager tm = dataStore.getTaskManager();
        final ObservableList<TaskList> sortedLists = tm.sortedTaskLists;

        // The box shows a copy of the source list, so the combo box never edits or reorders the
        // shared list.
        items = new ObservableListWrapper<>(new ArrayList<>(sortedLists));
        this.setItems(items);

        sortedLists.addListener((ListChangeListener<TaskList>) c -> {
            TaskList selectedTaskList = this.getSelectionModel().getSelectedItem();

            // Any source change, even one that touches a single item, replaces the whole item
            // list, which is why the selection is saved first and restored below.
            items = new ObservableListWrapper<>(new ArrayList<>(sortedLists));
            this.setItems(items);

            if (selectedTaskList != null) {
                // find selected item again and set it as selected again
                Optional<TaskList> first = items.stream().filter(list -> {
                    // Matching by pk rather than by object lets a rebuilt TaskList with the same
                    // key be reselected; if no list with that pk remains, nothing is reselected.
                    if (list.getPk() == selectedTaskList.getPk()) {
                        return true;
                    }
                    return false;
                }).findFirst();

                first.ifPresent((list) -> {
                    this.getSelectionModel().select(list);
                });
            }
        });


        Callback<ListView<TaskList>, ListCell<TaskList>> cellFactory = new TaskListCellFactory();

        this.setCellFactory(cellFactory);

        // Calling the factory with null gives the button cell the same rendering as the dropdown
        // rows.
        this.setButtonCell(cellFactory.call(null));
    }
}
