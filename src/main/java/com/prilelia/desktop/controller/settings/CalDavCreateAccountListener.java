/*
 * Turns the credentials from a task CalDAV setup dialog into a tasks account through the
 * repository, then starts a manual sync. Unlike the calendar listeners, it registers no reload
 * listener.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.CalDAVCreateListener;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.network.SyncType;

final class CalDavCreateAccountListener implements CalDAVCreateListener {
	private CalDavAccountConfigurator configurator;
	CalDavCreateAccountListener(CalDavAccountConfigurator configurator) {
		this.configurator = configurator;
	}

	@Override
	public final void createAccount(String username, String password, String url, int httpconnections, boolean ignoresslhostproblems) {
		// The fourth form value arrives as httpconnections and is passed through unchanged in the
		// same position.
		AccountRepository.getInstance(this.configurator.settingsController.bundle).createTasksAccount(
				username, password, url, httpconnections, this.configurator.programSettings,ignoresslhostproblems, this.configurator.options);

		this.configurator.programSettings.actionsManager.startSync(true, SyncType.SYNC_MANUAL);
	}
}
