/*
 * Holds IMAP and SMTP hosts and ports, with IMAP defaulting to 993, plus username-without-host
 * flags.
 */
package com.prilelia.desktop.controller

class MailServerConfig(val imapHost: String, val imapPort: Int = 993, val smtpHost: String, val smtpPort: Int, val imapUsernameWithoutHost: Boolean = false, val smtpUsernameWithoutHost: Boolean = false)
