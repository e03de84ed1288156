/*
 * Completes an Office 365 browser login for one mail account. When the login delivers a token
 * response and a user name, the user name becomes the account's name, username and email address.
 * The account also receives the Office 365 EWS address as its host, the access and refresh tokens,
 * the token type and an expiry time. The account is then saved in the mail store and a manual sync
 * starts.
 */
package com.prilelia.desktop.controller.settings;

import app.color.ColorUtils;
import com.prilelia.desktop.controller.Office365BrowserLoginController;
import com.prilelia.desktop.model.db.AccountRepository;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailStore;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;

import javafx.scene.layout.Pane;
import javafx.stage.Window;

final class Office365LoginCallback extends Office365BrowserLoginController {
    private final MailAccount account;

    @Override
    public final void onAccountReceived(TokenResponse tokenResponse, String userName) {
        this.account.setName(userName);
        this.account.setUsername(userName);
        this.account.setEmailaddress(userName);
        // An Exchange mail account reads its EWS address from the IMAP host; Office 365 has one address.
        this.account.setImapHost(AccountRepository.OFFICE365_EWS_URL);
        // Both tokens are stored with a new ColorUtils instance, the same way passwords are
        // stored.
        this.account.setOauth2accesstoken(tokenResponse.accessToken, new ColorUtils());
        this.account.setOauth2refreshtoken(tokenResponse.refreshToken, new ColorUtils());
        this.account.setOauth2tokentype(tokenResponse.tokenType);
        // Expire ten seconds early to leave room for the refresh
        this.account.setOauth2expireson(new Date(new Date().getTime() + (tokenResponse.expiresIn - 10) * 1000L));
        MailManager mailManager = MailManager.INSTANCE;
        MailStore store = MailManager.getStore();
        store.getAccounts().save(this.account);
        // programSettings is an inherited field; its actions manager starts the sync once the
        // account is saved.
        this.programSettings.actionsManager.startSync(true, SyncType.SYNC_MANUAL);
    }

    Office365LoginCallback(ViewContext settingsLayout, Runnable programSettings, Window window, String viewContext, Pane actionsManager, String moduleName, MailAccount account) {
        super(settingsLayout, programSettings, window, null, null, moduleName);
        this.account = account;
    }
}
