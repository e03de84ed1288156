/*
 * An unchecked exception that carries the MailAccount whose sign-in failed along with the cause,
 * so a handler can tell which account failed.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.mails.MailAccount;

/**
 * Signing in to the mail account failed.
 */
public class MailAuthenticationException extends RuntimeException {
    public final MailAccount account;

    public MailAuthenticationException(MailAccount account, Throwable cause) {
        super(cause);
        this.account = account;
    }
}
