/*
 * Completes an Office 365 login started from the account settings. It arms a one-shot listener on
 * the settings controller that reloads the account list and then removes itself. It creates the
 * Office 365 account from the returned email and tokens, registers the listener and starts a
 * manual sync.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.Office365BrowserLoginController;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

final class Office365SettingsLoginController extends Office365BrowserLoginController {
	private SettingsAccountsController controller;

	Office365SettingsLoginController(SettingsAccountsController controller, ViewContext viewContext, Runnable onFinished, Window window, String customerTenantId, Pane webView, String loginHint) {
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
        AccountRepository.getInstance(this.bundle).createOffice365Account(
				email, tokenResponse, this.programSettings);

		if (controller.changeListener != null) {
			programSettings.actionsManager.getChangeNotifier().addListener(controller.changeListener);
		}
		// The sync starts last, so the reload listener is already in place when the sync reports
		// its changes.
		programSettings.actionsManager.startSync(true, SyncType.SYNC_MANUAL);
	}
}
