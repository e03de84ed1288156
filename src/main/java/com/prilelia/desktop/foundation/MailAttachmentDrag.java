/*
 * Exposes the attachment behind a drag, whatever object carries the drag.
 */
package com.prilelia.desktop.foundation;

import com.prilelia.desktop.model.db.mails.MailAttachment;

/**
 * A dragged mail attachment.
 */
public interface MailAttachmentDrag {
    MailAttachment getAttachment();
}
