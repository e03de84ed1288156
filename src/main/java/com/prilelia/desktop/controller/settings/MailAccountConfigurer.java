/*
 * Hands one mail account to an IMAP login dialog controller; the controller is cast, so an object
 * of any other type raises ClassCastException.
 */
package com.prilelia.desktop.controller.settings;

import com.prilelia.desktop.controller.IMAPLoginEmailPasswordController;
import com.prilelia.desktop.foundation.ControllerCallback;
import com.prilelia.desktop.model.db.mails.MailAccount;

final class MailAccountConfigurer implements ControllerCallback {
    private final MailAccount account;

    @Override
    public final void configureController(Object controller) {
        ((IMAPLoginEmailPasswordController) controller).setMailAccount(account);
    }

    MailAccountConfigurer(MailAccount account) {
        this.account = account;
    }
}
