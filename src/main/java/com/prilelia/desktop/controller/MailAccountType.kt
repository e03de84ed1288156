/*
 * Pairs each mail protocol choice with its display label, XML type string, default port and stored
 * account type.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.mails.MailAccount

enum class MailAccountType(val label: String, val xmlMailAccountType: String, val defaultPort: Int, val accountType: MailAccount.MailAccountType) {
	IMAP("IMAP", "imap", 993, MailAccount.MailAccountType.IMAP),
	POP3("POP3", "pop3", 995, MailAccount.MailAccountType.POP3)
}
