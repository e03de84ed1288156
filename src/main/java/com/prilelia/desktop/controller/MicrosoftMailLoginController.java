/*
 * Signs a mail account in through a browser OAuth flow against Microsoft's endpoints and
 * configures it for IMAP and SMTP. buildAuthUrl builds the authorization request with state,
 * nonce, an optional login hint and a PKCE challenge. exchangeCode trades the code at Microsoft's
 * token URL using the client id and code verifier. fetchEmail picks the account's address from the
 * ID token claims, with fallbacks. onAccountReceived then points the account at Microsoft's
 * servers with OAuth2, stores the tokens, saves it in the mail store and starts a manual sync.
 * useLoginHint, useState and useNonce all return true, so those options are on for this flow.
 */
package com.prilelia.desktop.controller;

import app.color.ColorUtils;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.OAuth2Utils;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.TokenResponse;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailStore;
import com.prilelia.desktop.foundation.StringFormatter;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Date;

import javafx.scene.control.Label;
import javafx.stage.Window;

import javax.mail.internet.InternetAddress;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;

/**
 * Controller for logging in to a Microsoft mail account. The email address
 * is read from the {@code preferred_username} claim of the ID Token.
 */
public class MicrosoftMailLoginController extends GoogleBrowserLoginController {

    private final MailAccount account;

    public MicrosoftMailLoginController(MailAccount account, ViewContext programSettings, Window window) throws IOException {
        super(programSettings, null, window,
                StringUtils.isBlank(account.getUsername()) ? null :
                        StringFormatter.format(programSettings.bundle.getString("pleasesigninaccount"),
                                new Object[]{account.getUsername()}),
                null);
        this.account = account;
        // The stored username is used as login hint only when it is not blank.
        if (!StringUtils.isBlank(account.getUsername())) {
            this.loginHint = account.getUsername();
        }
    }

    @Override
    protected final String getScopes() {
        return MicrosoftOAuthConfig.scopeString();
    }

    @Override
    protected final String[] getScopeList() {
        return new String[] {
                "https://outlook.office.com/IMAP.AccessAsUser.All",
                "https://outlook.office.com/SMTP.Send" };
    }

    @Override
    @SneakyThrows
    protected final String buildAuthUrl(String scope, String redirectUrl) {
        // Each parameter value is URL-encoded as UTF-8. @SneakyThrows lets the checked
        // UnsupportedEncodingException from URLEncoder through without a throws clause.
        String url = MicrosoftOAuthConfig.authorizationUrl()
                + "?response_type=code"
                + "&client_id=" + URLEncoder.encode(MicrosoftOAuthConfig.clientId(), "utf-8")
                + "&redirect_uri=" + URLEncoder.encode(redirectUrl, "utf-8")
                + "&scope=" + URLEncoder.encode(scope, "utf-8")
                + "&prompt=select_account";
        // login_hint is appended only when a hint was set.
        if (loginHint != null) {
            url += "&login_hint=" + URLEncoder.encode(loginHint, "utf-8");
        }
        url += "&state=" + URLEncoder.encode(state, "utf-8");
        url += "&nonce=" + URLEncoder.encode(nonce, "utf-8");
        // The code_challenge is added only when a code verifier exists; S256 names a SHA-256
        // challenge derived from that verifier.
        if (codeVerifier != null) {
            url += "&code_challenge=" + URLEncoder.encode(GoogleBrowserLoginController.computeCodeChallenge(codeVerifier), "utf-8")
                    + "&code_challenge_method=S256";
        }
        return url;
    }

    @Override
    protected final TokenResponse exchangeCode(String authCode, String redirectUrl) {
        // The code verifier is sent with the code so the token endpoint can check it against the
        // challenge sent earlier.
        return OAuth2Utils.requestToken(authCode, null, redirectUrl,
                MicrosoftOAuthConfig.clientId(), null,
                MicrosoftOAuthConfig.tokenUrl(), codeVerifier);
    }

    @Override
    protected final String fetchEmail(TokenResponse tokenResponse, Label infoLabel) {
        try {
            // The first claim found among preferred_username, email and upn in the ID token is
            // taken. If none is found or reading fails, the code falls back to the stored address
            // and then to the username.
            String email = OAuth2Utils.getFirstClaim(
                    tokenResponse.idToken, "preferred_username", "email", "upn");
            if (!StringUtils.isBlank(email)) {
                return email;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            InternetAddress[] addresses = InternetAddress.parse(
                    StringUtils.defaultString(account.getEmailaddress()));
            if (addresses.length > 0 && !StringUtils.isBlank(addresses[0].getAddress())) {
                return addresses[0].getAddress();
            }
        } catch (Exception e) {
        }
        return account.getUsername();
    }

    @Override
    protected final void onAccountReceived(TokenResponse tokenResponse, String account) {
        String displayName = null;
        try {
            // The display name comes from the name claim, else given_name; if reading fails it
            // stays null and the bare address is stored.
            displayName = OAuth2Utils.getFirstClaim(tokenResponse.idToken, "name", "given_name");
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.account.setUsername(account);
        this.account.setName(account);
        // The email address is stored with the display name, while username, name and SMTP
        // username keep the bare address.
        this.account.setEmailaddress(formatSenderAddress(account, displayName));
        this.account.setAccountType(MailAccount.MailAccountType.IMAP);
        this.account.setAuthMethod(MailAccount.AuthMethod.OAUTH2);
        this.account.setOauthProvider(MailAccount.OAuthProvider.MICROSOFT);
        this.account.setImapHost("outlook.office365.com");
        this.account.setImapPort(993);
        this.account.setSmtpHost("smtp-mail.outlook.com");
        this.account.setSmtpPort(587);
        this.account.setSmtpUsername(account);
        this.account.setSaveSentMails(true);

        this.account.setOauth2accesstoken(tokenResponse.accessToken, new ColorUtils());
        // The refresh token is replaced only when the response carries one; otherwise the one
        // already stored is kept.
        if (tokenResponse.refreshToken != null) {
            this.account.setOauth2refreshtoken(tokenResponse.refreshToken, new ColorUtils());
        }
        this.account.setOauth2tokentype(tokenResponse.tokenType);
        // The expiry is set 10 seconds before the server's lifetime runs out; for expiresIn 3600
        // it is 3,590 seconds from now.
        this.account.setOauth2expireson(new Date(new Date().getTime() + (tokenResponse.expiresIn - 10) * 1000L));

        MailStore store = MailManager.INSTANCE.getStore();
        store.getAccounts().save(this.account);

        programSettings.actionsManager.refreshAccounts();

        // Synchronize again.
        programSettings.actionsManager.sync(true, SyncType.SYNC_MANUAL);
    }

    @Override
    protected final String getServiceName() {
        return "Microsoft Mail";
    }

    @Override
    protected final boolean useLoginHint() {
        return true;
    }

    @Override
    protected final boolean useState() {
        return true;
    }

    @Override
    protected final boolean useNonce() {
        return true;
    }

    /**
     * Returns the bare address when the display name is blank or when building an InternetAddress
     * throws. Otherwise the name and address are combined and rendered with Unicode characters
     * kept, not encoded.
     */
    private static String formatSenderAddress(String address, String displayName) {
        try {
            if (StringUtils.isBlank(displayName)) {
                return address;
            }
            return new InternetAddress(address, displayName).toUnicodeString();
        } catch (Exception e) {
            return address;
        }
    }
}
