package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.mails.MailAttachment

/**
 * Mail attachment helpers shared by the mail entities.
 */
object MailAttachmentController {

    /**
     * New, unsaved copies of the attachments (same content, no key, no message), so that the
     * originals stay with their own message; null for null.
     */
    fun copyAttachments(attachments: List<MailAttachment>?): MutableList<MailAttachment>? =
        attachments?.mapTo(ArrayList()) { MailAttachment(it.mimeType, it.isBodyPart, it.cid, it.data, it.filename) }
}
