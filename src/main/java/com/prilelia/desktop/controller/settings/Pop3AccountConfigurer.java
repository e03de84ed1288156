/*
 * Sets up the IMAP login dialog controller for a POP3 account: configureController casts the
 * controller, gives it the account and sets its account type to POP3.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.IMAPLoginEmailPasswordController;
import com.prilelia.desktop.controller.MailAccountType;
import com.prilelia.desktop.foundation.ControllerCallback;
import com.prilelia.desktop.model.db.mails.MailAccount;

final class Pop3AccountConfigurer implements ControllerCallback {
    private final MailAccount account;

    @Override
    public final void configureController(Object controller) {
        IMAPLoginEmailPasswordController emailController = (IMAPLoginEmailPasswordController) controller;
        emailController.setMailAccount(this.account);
        // This call is what sets this configurer apart from the IMAP one, which passes only the
        // account to the same controller type.
        emailController.setMailAccountType(MailAccountType.POP3);
    }

    Pop3AccountConfigurer(MailAccount account) {
        this.account = account;
    }
}
