/*
 * Receives the credentials from a calendar CalDAV setup dialog and creates either a CardDAV or a
 * CalDAV account, depending on the options held by the configurator. Before creating, it puts a
 * one-shot listener on the settings controller that reloads the account list on the next change
 * notification and removes itself. After creating, it registers that listener and starts a manual
 * sync.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.CalDAVCreateListener;
import com.prilelia.desktop.controller.SetupCalDAVAccountController;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.network.SyncType;

final class CalDavAccountCreatedListener implements CalDAVCreateListener {
	private CalDavSetupConfigurator configurator;
	CalDavAccountCreatedListener(CalDavSetupConfigurator configurator) {
		this.configurator = configurator;
	}
	@Override
	public final void createAccount(String username, String password, String url, int accountsubtype, boolean ignoresslhostproblems) {
      this.configurator.controller.changeListener = () -> {
              this.configurator.controller.reloadAccounts(this.configurator.programSettings.bundle);
              configurator.programSettings.actionsManager.getChangeNotifier().removeListener(configurator.controller.changeListener);
      };

		// Only the two CardDAV options take this path. Every other option, ICLOUD included,
		// creates a CalDAV account.
		if (this.configurator.options == SetupCalDAVAccountController.AccountOptions.CARDDAV || this.configurator.options == SetupCalDAVAccountController.AccountOptions.ICLOUD_CARDDAV) {
			AccountRepository.getInstance(this.configurator.controller.bundle).createCardDAVAccount(
					username, password, url, accountsubtype, ignoresslhostproblems, configurator.programSettings, this.configurator.options);
		} else {
			AccountRepository.getInstance(this.configurator.controller.bundle).createCalDAVAccount(
					username, password, url, accountsubtype, ignoresslhostproblems, configurator.programSettings, this.configurator.options);
		}
		if ((this.configurator.controller.changeListener) != null) {
			this.configurator.programSettings.actionsManager.getChangeNotifier().addListener(this.configurator.controller.changeListener);
		}

		this.configurator.programSettings.actionsManager.startSync(true, SyncType.SYNC_MANUAL);
	}
}
