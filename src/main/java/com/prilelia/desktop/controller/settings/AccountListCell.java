/*
 * Given an account, the cell installs a VisibilityPropertyFactory for it as the checkbox state
 * callback, lets CheckBoxListCell bind the box, then shows the account's display name.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.android.ConvertTranslations;
import com.prilelia.desktop.model.db.TasksAccount;

import javafx.scene.control.cell.CheckBoxListCell;

/**
 * A task account in the settings list: its name, with a box that shows and hides the account.
 */
final class AccountListCell extends CheckBoxListCell<TasksAccount> {
    final AccountCellFactory factory;

    AccountListCell(AccountCellFactory factory) {
        this.factory = factory;
    }

    @Override
    public void updateItem(TasksAccount item, boolean empty) {
        // Set before super.updateItem, which binds the box to the property of this item.
        if (!empty && item != null) {
            setSelectedStateCallback(new VisibilityPropertyFactory(this, item));
        }
        super.updateItem(item, empty);
        // Empty or null rows clear the text so a reused cell shows no stale name; the name comes
        // from getDisplayName with a new ConvertTranslations.
        setText(empty || item == null ? null : item.getDisplayName(new ConvertTranslations()));
    }
}
