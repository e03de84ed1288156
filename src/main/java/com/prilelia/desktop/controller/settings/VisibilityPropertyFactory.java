/*
 * Builds the boolean property behind an account's visibility toggle. The property starts at the
 * account's stored visibility, and a VisibilityChangeListener pushes later changes back to the
 * account.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.model.db.TasksAccount;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.util.Callback;

final class VisibilityPropertyFactory implements Callback<TasksAccount, ObservableValue<Boolean>> {
    final TasksAccount account;
    final AccountListCell cell;

    VisibilityPropertyFactory(AccountListCell c, TasksAccount value) {
        this.cell = c;
        account = value;
    }

    @Override
    public final ObservableValue<Boolean> call(TasksAccount param) {
        // The argument is ignored; the account captured at construction decides the starting
        // value.
        SimpleBooleanProperty prop = new SimpleBooleanProperty(account.isVisible());
        // Each call creates a new property with its own listener.
        prop.addListener(new VisibilityChangeListener(this));
        return prop;
    }
}
