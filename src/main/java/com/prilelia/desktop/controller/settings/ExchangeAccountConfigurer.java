/*
 * Prepares an Exchange account setup dialog for one mail account. configureController fills the
 * dialog with the account's current username, password and host. It also registers a listener for
 * account creation, which copies the entered username into the name, username and email address,
 * stores the password and host, saves the account in the mail store and starts a manual sync.
 */
package com.prilelia.desktop.controller.settings;

import app.color.ColorUtils;
import com.prilelia.desktop.foundation.ControllerCallback;
import com.prilelia.desktop.model.db.mails.MailAccount;
import com.prilelia.desktop.network.SyncType;
import com.prilelia.desktop.network.mail.MailManager;
import com.prilelia.desktop.network.mail.MailStore;
import com.prilelia.desktop.view.modularlayout.ViewContext;

import org.apache.commons.lang.StringUtils;

final class ExchangeAccountConfigurer implements ControllerCallback {
    private final MailAccount account;
    private final ViewContext layout;

    @Override
    public final void configureController(Object controller) {
        SetupExchangeAccountController exchangeController = (SetupExchangeAccountController) controller;
        exchangeController.setCreateAccountListener((username, password, imapHost) -> {
                    account.setName(username);
                    account.setUsername(username);
                    account.setEmailaddress(username);
                    // The password is stored with a new ColorUtils instance, and it is read back
                    // below the same way.
                    account.setPassword(new ColorUtils(), password);
                    account.setImapHost(imapHost);
                    MailManager mailManager = MailManager.INSTANCE;
                    MailStore mailStore = MailManager.getStore();
                    mailStore.getAccounts().save(account);
                    layout.actionsManager.startSync(true, SyncType.SYNC_MANUAL);
                });
        // defaultString turns null fields into empty strings; the boolean is true only when the
        // IMAP host holds non-whitespace text.
        exchangeController.setExistingData(StringUtils.defaultString(account.getUsername()), StringUtils.defaultString(account.getPassword(new ColorUtils())), !StringUtils.isBlank(account.getImapHost()), StringUtils.defaultString(account.getImapHost()));
    }

    ExchangeAccountConfigurer(MailAccount account, ViewContext layout) {
        this.account = account;
        this.layout = layout;
    }
}
