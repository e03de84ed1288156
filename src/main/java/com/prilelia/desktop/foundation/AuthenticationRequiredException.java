/*
 * An unchecked exception that carries the mail account whose login was refused, along with the
 * underlying cause. Whoever catches it can tell which account needs a new sign-in.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.mails.MailAccount;

/**
 * The mail server refused the stored credentials; the user has to sign in again.
 */
public class AuthenticationRequiredException extends RuntimeException {
    public final MailAccount mailAccount;

    public AuthenticationRequiredException(MailAccount mailAccount, Throwable cause) {
        super(cause);
        this.mailAccount = mailAccount;
    }
}
