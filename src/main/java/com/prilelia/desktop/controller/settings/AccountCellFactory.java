/*
 * Supplies the cells of the account list view; each call returns a new AccountListCell holding
 * this factory, through which cell code reaches the controller as cell.factory.controller.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.model.db.TasksAccount;

import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

final class AccountCellFactory implements Callback<ListView<TasksAccount>, ListCell<TasksAccount>> {

    /**
     * Read by cell-side listeners to reach the controller's calendar data.
     */
    final SettingsTaskAccountsController controller;

    AccountCellFactory(SettingsTaskAccountsController controller) {
        this.controller = controller;
    }

    @Override
    public final ListCell<TasksAccount> call(ListView<TasksAccount> param) {
        return new AccountListCell(this);
    }
}
