/*
 * Completes a Graph calendar login started from the account settings. When tokens arrive, it arms
 * a one-shot reload listener on the settings controller and creates a Graph calendar account for
 * the returned email. It then registers the listener so the account list reloads after the next
 * change, and starts a manual sync.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Office365BrowserLoginGraphAPICalendarController;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

final class Office365CalendarLoginController extends Office365BrowserLoginGraphAPICalendarController {
	private SettingsAccountsController controller;

	Office365CalendarLoginController(SettingsAccountsController controller, ViewContext viewContext, Runnable onFinished, Window window, String customerTenantId, Pane webView, String loginHint) {
		super(viewContext, onFinished, window, null, null,
				loginHint);
		this.controller = controller;
	}

	@Override
	public final void onAccountReceived(TokenResponse tokenResponse, String email) {

		this.controller.changeListener = () -> {
			this.controller.reloadAccounts(programSettings.bundle);
			programSettings.actionsManager.getChangeNotifier().removeListener(this.controller.changeListener);
		};
        // The account is created before the listener is registered, so only changes reported after
        // registration, such as those from the sync below, trigger the reload.
        AccountRepository.getInstance(this.bundle).createGraphCalendarAccount(
				email, tokenResponse, this.programSettings);

		if (controller.changeListener != null) {
			programSettings.actionsManager.getChangeNotifier().addListener(controller.changeListener);
		}
		programSettings.actionsManager.startSync(true, SyncType.SYNC_MANUAL);
	}
}
