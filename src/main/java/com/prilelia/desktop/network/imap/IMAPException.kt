package com.prilelia.desktop.network.imap

import javax.mail.MessagingException

/**
 * The mail server does not hold the message or folder that was asked for.
 */
class IMAPException(message: String?) : MessagingException(message)
