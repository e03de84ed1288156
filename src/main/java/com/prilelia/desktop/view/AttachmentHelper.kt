/*
 * Writes a message's attachment list to the database and reads it back, preferring the list held
 * by the message over the stored rows.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.DatabaseAccess

/**
 * Keeps the attachments of mail messages in the database.
 */
class AttachmentHelper {
    companion object {
        /**
         * Replaces the stored attachments of the message with its attachment list. A message
         * without pk or without a loaded list is left alone.
         */
        @JvmStatic
        fun saveAttachments(message: MailMessage) {
            val attachments = message._attachments ?: return
            if (message.pk == 0) {
                return
            }
            // All rows of the message are deleted first. Every attachment in the list is then
            // saved with its pk reset to 0 and linked to the message through fkMailMessage.
            DatabaseAccess.getInstance().deleteWhere("fkMailMessage=?", MailAttachment::class.java, listOf(message.pk))
            for (attachment in attachments) {
                attachment.pk = 0
                attachment.fkMailMessage = message.pk
                DatabaseAccess.getInstance().save(attachment)
            }
        }

        /** The attachment list of the message, else the attachments stored for it. */
        @JvmStatic
        fun getAttachments(message: MailMessage): List<MailAttachment> =
            message._attachments ?: DatabaseAccess.getInstance().findWhere(MailAttachment::class.java, "fkMailMessage=?", message.pk)
    }
}
