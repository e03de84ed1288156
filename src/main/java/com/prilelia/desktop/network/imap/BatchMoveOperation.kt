package com.prilelia.desktop.network.imap

import com.prilelia.desktop.model.db.mails.MailMessage

/**
 * Encapsulates all required information to move multiple messages from a source to a target folder.
 */
data class BatchMoveOperation(val sourceFolder: String, val targetFolder: String, val messages: List<MailMessage>)
