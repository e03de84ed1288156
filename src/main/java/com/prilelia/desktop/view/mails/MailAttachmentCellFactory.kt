/*
 * Supplies cells for the attachment ListView: each call creates a new MailAttachmentListCell and
 * hands it the owning view's resource bundle.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

class MailAttachmentCellFactory(private val owner: MailAttachmentsView): Callback<ListView<MailAttachment>, ListCell<MailAttachment>> {

    override fun call(param: ListView<MailAttachment>?): ListCell<MailAttachment> {
        return MailAttachmentListCell(this.owner.programSettings.resourceBundle)
    }
}
