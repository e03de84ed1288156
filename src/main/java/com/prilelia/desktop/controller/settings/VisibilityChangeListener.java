/*
 * Applies a visibility toggle from an account cell. It writes the new value to the account, then
 * calls update on the task manager's account list so that list's observers see it.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.network.TaskManager;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class VisibilityChangeListener implements ChangeListener<Boolean> {
    private VisibilityPropertyFactory r;

    VisibilityChangeListener(VisibilityPropertyFactory r) {
        this.r = r;
    }

    @Override
    public final void changed(ObservableValue<? extends Boolean> value, Boolean oldValue, Boolean newValue) {
        // newValue is unboxed here, so a null value would throw a NullPointerException.
        boolean value1 = (Boolean) newValue;
        r.account.setVisible(value1);
        // The task manager is reached through cell, factory and controller, so setCalendarData
        // must have been called on the controller.
        TaskManager tmgs = r.cell.factory.controller.calendarData.getTaskManager();
        tmgs.accounts.getItems().update(r.account);
    }
}
