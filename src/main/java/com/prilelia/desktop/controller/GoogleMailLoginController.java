/*
 * Completes a browser-based Google sign-in for a mail account. Both constructors pass the base
 * class a localized prompt naming the stored username, or null when the username is blank, and use
 * that username as the login hint. Once the base class has obtained tokens and the signed-in
 * address, onAccountReceived writes that address as username, name and email address, sets
 * Google's server settings and the token data, saves the account in the mail store, refreshes the
 * account list and starts a manual sync, then runs onFinished if one was given.
 */
package com.prilelia.desktop.controller;

import java.io.IOException;
import app.color.ColorUtils;
import com.prilelia.desktop.foundation.StringFormatter;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.GoogleCredentials;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailStore;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.util.Date;

import javafx.stage.Window;

import org.apache.commons.lang.StringUtils;

/**
 * Controller for logging in to a Google mail account.
 */
public class GoogleMailLoginController extends GoogleBrowserLoginController {

    private MailAccount account;

    /**
     * This constructor passes no onFinished callback, so nothing extra runs after the sync.
     */
    public GoogleMailLoginController(MailAccount account, ViewContext programSettings, Window window) throws IOException {
        super(programSettings, null, window,
                StringUtils.isBlank(account.getUsername()) ? null : StringFormatter.format(programSettings.bundle.getString("pleasesigninaccount"), new Object[]{account.getUsername()}),
                null);
        this.account = account;
        applyUsernameHint(account);
    }

    public GoogleMailLoginController(MailAccount account, ViewContext programSettings, Window window, Runnable onFinished) {
        super(programSettings, onFinished, window,
                StringUtils.isBlank(account.getUsername()) ? null : StringFormatter.format(programSettings.bundle.getString("pleasesigninaccount"), new Object[]{account.getUsername()}),
                null);
        this.account = account;
        applyUsernameHint(account);
    }

    /**
     * The login hint is set only for a non-blank username; otherwise the base class keeps its own
     * value.
     */
    private void applyUsernameHint(MailAccount account) {
        if (account != null && !StringUtils.isBlank(account.getUsername())) {
            this.loginHint = account.getUsername();
        }
    }

    @Override
    protected final String getScopes() {
        // getScopes also asks for the userinfo.email scope, while getScopeList below lists only
        // the mail scope.
        return "https://mail.google.com/ https://www.googleapis.com/auth/userinfo.email";
    }


    @Override
    protected final String[] getScopeList() {
        return new String[] { "https://mail.google.com/"};
    }



    @Override
    protected final void onAccountReceived(TokenResponse tokenResponse, String account) {
        this.account.setUsername(account);
        this.account.setName(account);
        this.account.setEmailaddress(account);
        useGoogleServers(this.account);

        this.account.setOauth2accesstoken(tokenResponse.accessToken, new ColorUtils());
        // The expiry is set 10 seconds earlier than the server's lifetime: for expiresIn 3600 it
        // is now plus 3,590,000 ms. Multiplying by 1000L keeps the arithmetic in long.
        this.account.setOauth2expireson(new Date(new Date().getTime()+(tokenResponse.expiresIn-10)*1000L));
        this.account.setOauth2refreshtoken(tokenResponse.refreshToken, new ColorUtils());
        // The ordinal of KeyVersion.V1 is stored, so reordering that enum would change the stored
        // number.
        this.account.setOauth2keyversion(GoogleCredentials.KeyVersion.V1.ordinal());
        this.account.setOauth2tokentype(tokenResponse.tokenType);

        MailStore store = MailManager.INSTANCE.getStore();

        // The account is saved before refreshAccounts and sync run, so both run with the new
        // tokens already stored.
        store.getAccounts().save(this.account);

        programSettings.actionsManager.refreshAccounts();

        // Synchronize again.
        programSettings.actionsManager.sync(true, SyncType.SYNC_MANUAL);
        // onFinished is null when the three-argument constructor was used.
        if (onFinished != null) { onFinished.run(); }

    }

    /** Google's mail servers, signed in with the Google token: IMAP on 993, SMTP on 587. */
    static void useGoogleServers(MailAccount account) {
        // Overwrites any auth method, provider, host and port already on the account.
        account.setAuthMethod(MailAccount.AuthMethod.OAUTH2);
        account.setOauthProvider(MailAccount.OAuthProvider.GOOGLE);
        account.setImapHost("imap.gmail.com");
        account.setImapPort(993);
        account.setSmtpHost("smtp.gmail.com");
        account.setSmtpPort(587);
    }
}
