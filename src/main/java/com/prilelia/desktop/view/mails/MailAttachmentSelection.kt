/*
 * Adapts the attachment list view of a WinMailDataViewerController to MailAttachmentHolder.
 * Reading attachments returns the current multi-selection, while assigning attachments removes
 * those items from the list.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment

class MailAttachmentSelection internal constructor(
    private val controller: WinMailDataViewerController
) : MailAttachmentHolder {

    override var attachments: List<MailAttachment>
        get() = controller.listViewAttachments.selectionModel.selectedItems
        set(items) { controller.listViewAttachments.items.removeAll(items) }

    override val selectedAttachment: MailAttachment?
        get() = controller.listViewAttachments.selectionModel.selectedItem
}
