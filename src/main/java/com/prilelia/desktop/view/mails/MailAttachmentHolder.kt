package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment

/**
 * A class where mail attachments are managed.
 */
interface MailAttachmentHolder {

    /**
     * List of attachments.
     */
    var attachments: List<MailAttachment>

    /**
     * Get the currently selected attachment.
     */
    val selectedAttachment: MailAttachment?

}
