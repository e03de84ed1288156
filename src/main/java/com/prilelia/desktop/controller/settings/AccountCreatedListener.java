/*
 * Handles the submitted account form. It arms a one-shot listener on the controller that reloads
 * the account list, creates the calendar account through the repository, registers the listener
 * and then starts a manual sync.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import org.jetbrains.annotations.NotNull;

final class AccountCreatedListener implements AccountCreator {
    private SettingsAccountsController controller;
    private ViewContext programSettings;
    AccountCreatedListener(SettingsAccountsController controller, ViewContext programSettings) {
        this.controller = controller;
        this.programSettings = programSettings;
    }

    @Override
    public final void createAccount(@NotNull String username, @NotNull String password, @NotNull String calendaruri) {
        // The lambda reads changeListener only when it runs, so it unregisters whatever the field
        // holds then. That is itself unless another creation has replaced it first.
        this.controller.changeListener = () -> {
            this.controller.reloadAccounts(this.programSettings.bundle);
            programSettings.actionsManager.getChangeNotifier().removeListener(this.controller.changeListener);
        };
        AccountRepository.getInstance(this.controller.bundle).createCalendarAccount(
                username, password, calendaruri,this.programSettings);

		if (this.controller.changeListener != null) {
			this.programSettings.actionsManager.getChangeNotifier().addListener(this.controller.changeListener);
		}

        // The listener is registered before the sync starts, so even a quick sync still notifies
        // it.
        this.programSettings.actionsManager.startSync(true, SyncType.SYNC_MANUAL);
    }
}
