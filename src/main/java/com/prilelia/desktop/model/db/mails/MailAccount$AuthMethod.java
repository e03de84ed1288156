/*
 * The two ways an account can sign in: stored password or OAuth2 tokens.
 */
package com.prilelia.desktop.model.db.mails;

public enum MailAccount$AuthMethod {
	PASSWORD,
	OAUTH2
}
