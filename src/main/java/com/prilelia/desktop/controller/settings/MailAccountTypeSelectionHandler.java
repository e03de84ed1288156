/*
 * Turns a chosen option index into a new MailAccount preset with the matching account type and,
 * for some choices, authentication settings. It then hands that account to the settings controller
 * for editing.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.foundation.ChoiceCallback;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.model.db.mails.MailAccount.AuthMethod;
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType;
import com.prilelia.desktop.model.db.mails.MailAccount.OAuthProvider;

import java.util.Date;

final class MailAccountTypeSelectionHandler implements ChoiceCallback {
    private final SettingsMailAccountsController controller;

    @Override
    public final void optionSelected(int choiceIndex) {
        MailAccount account = new MailAccount();
        // Index 0 gives Google IMAP, 2 Exchange and 5 POP3; 3 gives IMAP with OAuth2 through
        // Microsoft; 4 gives Exchange with an OAuth2 expiry of now. Index 1 and any unlisted
        // index, such as 7 or -1, fall back to plain IMAP.
        switch (choiceIndex) {
            case 0:
                account.setAccountType(MailAccountType.GOOGLE_IMAP);
                break;
            case 1:
            // default shares the case 1 branch, and its break keeps it from running into case 2.
            default:
                account.setAccountType(MailAccountType.IMAP);
                break;
            case 2:
                account.setAccountType(MailAccountType.EXCHANGE);
                break;
            case 3:
                account.setAccountType(MailAccountType.IMAP);
                account.setAuthMethod(AuthMethod.OAUTH2);
                account.setOauthProvider(OAuthProvider.MICROSOFT);
                break;
            case 4:
                account.setAccountType(MailAccountType.EXCHANGE);
                account.setOauth2expireson(new Date());
                break;
            case 5:
                account.setAccountType(MailAccountType.POP3);
                break;
        }

        this.controller.editSelectedAccount(account);
    }

    MailAccountTypeSelectionHandler(SettingsMailAccountsController controller) {
        this.controller = controller;
    }
}
