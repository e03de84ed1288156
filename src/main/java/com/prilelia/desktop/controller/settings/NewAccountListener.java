/*
 * Used as the create-account listener of the Exchange setup dialog. It either updates the account
 * that was being edited or creates a new one from the entered username, password and URL. It then
 * starts a manual sync and attaches a SyncCompletionListener, which calls onCreated when that sync
 * has finished.
 */
package com.prilelia.desktop.controller.settings;

import app.color.ColorUtils;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.model.db.TasksAccount;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.TaskManager;
import com.prilelia.desktop.persistency.DatabaseAccess;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import org.jetbrains.annotations.NotNull;

final class NewAccountListener implements AccountCreator {

    /**
     * Null means a new account is created; otherwise this account is changed and saved in place.
     */
    private TasksAccount account;
    final ViewContext settings;
    /**
     * Read by SyncCompletionListener after the sync, not called directly here.
     */
    final Runnable onCreated;

    NewAccountListener(TasksAccount existingAccount, ViewContext settings, Runnable runOnNewAccount) {
        this.account = existingAccount;
        this.settings = settings;
        this.onCreated = runOnNewAccount;
    }

    @Override
    public final void createAccount(@NotNull String username, @NotNull String password, @NotNull String url) {
        if (account != null) {
            account.setUsername(username);
            // The password is set through a ColorUtils instance, the same way openExchangeAccount
            // reads it back for pre-filling.
            account.setPassword(new ColorUtils(), password);
            account.setUrl(url);
            DatabaseAccess.getInstance().save(account);
            TaskManager tmgs = settings.settings.getTaskManager();
            // update on the task manager's item list makes its observers see the new credentials
            // of this already listed account.
            tmgs.accounts.getItems().update(account);
        } else {
            // The repository instance is obtained for the bundle before the static
            // createTaskAccount call.
            AccountRepository.getInstance(settings.bundle);
            AccountRepository.createTaskAccount(username, password, url, settings);
        }
        // Run the callback once the following sync has finished.
        settings.actionsManager.getSyncListeners().addListener(new SyncCompletionListener(this));
        settings.actionsManager.sync(true, SyncType.SYNC_MANUAL);
    }
}
