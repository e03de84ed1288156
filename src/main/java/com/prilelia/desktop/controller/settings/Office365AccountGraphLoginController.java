/*
 * Re-authenticates an existing account through the Graph browser login. When tokens arrive, it
 * overwrites the account's username, access and refresh tokens, expiry and token type. It then
 * saves the account through the repository and runs the finish callback if one was given.
 */
package com.prilelia.desktop.controller.settings;

import app.color.ColorUtils;

import com.prilelia.desktop.controller.Office365BrowserLoginGraphAPIController;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

final class Office365AccountGraphLoginController extends Office365BrowserLoginGraphAPIController {
	private Account account;
	Office365AccountGraphLoginController(ViewContext viewContext, Runnable onFinished, Window window, String customerTenantId, Pane webView, String loginHint, Account account) {
		super(viewContext, onFinished, window, null, null,
				loginHint);
		this.account = account;
	}

	@Override
	public final void onAccountReceived(TokenResponse tokenResponse, String email) {
		this.account.setUsername(email);
		this.account.setOauth2accesstoken(tokenResponse.accessToken, new ColorUtils());
		this.account.setOauth2refreshtoken(tokenResponse.refreshToken, new ColorUtils());
		// Expiry is set 10 seconds before the lifetime reported. With an expiresIn of 3600, the
		// stored time is now plus 3,590,000 ms.
		this.account.setOauth2expireson(new Date((new Date()).getTime() + (tokenResponse.expiresIn - 10) * 1000L));
		this.account.setOauth2tokentype(tokenResponse.tokenType);
		AccountRepository.getInstance(this.programSettings.bundle).saveAccount(this.account);
		if (this.onFinished != null) {
			this.onFinished.run();
		}
	}
}
