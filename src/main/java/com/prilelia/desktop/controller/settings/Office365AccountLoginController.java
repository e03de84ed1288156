/*
 * Re-authenticates an existing account through the Office 365 browser login. When tokens arrive,
 * it replaces the username, tokens, expiry and token type on the same account object. It then
 * saves it through the repository and runs onFinished when it is not null.
 */
package com.prilelia.desktop.controller.settings;

import app.color.ColorUtils;

import com.prilelia.desktop.controller.Office365BrowserLoginController;
import com.prilelia.desktop.model.db.Account;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

final class Office365AccountLoginController extends Office365BrowserLoginController {
    private Account account;
    Office365AccountLoginController(ViewContext viewContext, Runnable onFinished, Window window, String customerTenantId, Pane webView, String loginHint, Account account) {
        super(viewContext, onFinished, window, null, null,
                loginHint);
        this.account = account;
    }

    @Override
    public final void onAccountReceived(TokenResponse tokenResponse, String email) {
        // The username becomes the email the login returned, so signing in as another user renames
        // this account.
        this.account.setUsername(email);
        this.account.setOauth2accesstoken(tokenResponse.accessToken, new ColorUtils());
        this.account.setOauth2refreshtoken(tokenResponse.refreshToken, new ColorUtils());
        // Multiplying by 1000L keeps the sum in long arithmetic. An expiresIn of 60 gives an
        // expiry 50 seconds from now.
        this.account.setOauth2expireson(new Date((new Date()).getTime() + (tokenResponse.expiresIn - 10) * 1000L));
        this.account.setOauth2tokentype(tokenResponse.tokenType);
        AccountRepository.getInstance(programSettings.bundle).saveAccount(this.account);
        if (this.onFinished != null) {
            this.onFinished.run();
        }
    }
}
