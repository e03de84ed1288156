/*
 * Runs as the ControllerCallback of the change password dialog: it casts the loaded controller to
 * ChangePasswordController, prefills the account's name and current password, and sets a listener
 * that writes a new password to the account and saves it through the task manager's account items.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.ControllerCallback;
import com.prilelia.desktop.model.db.TasksAccount;

/**
 * Prepares the change password dialog for a local sync task account, whose password the phone app
 * signs in with.
 */
final class LocalSyncPasswordConfigurator implements ControllerCallback {
    private final SettingsTaskAccountsController controller;
    private final TasksAccount account;

    LocalSyncPasswordConfigurator(SettingsTaskAccountsController controller, TasksAccount account) {
        this.controller = controller;
        this.account = account;
    }

    @Override
    public void configureController(Object o) {
        // A controller of another type makes this cast throw ClassCastException.
        ChangePasswordController dialog = (ChangePasswordController) o;
        dialog.setProgramSettings(controller.settings);
        dialog.setUsernamePassword(account.getName(), account.getPassword(null));
        dialog.setPasswordChangedListener(password -> {
            account.setPassword(null, password);
            controller.settings.settings.getTaskManager().accounts.getItems().save(account);
        });
    }
}
