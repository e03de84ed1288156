package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment

class MailAttachmentSelection internal constructor(
    private val controller: WinMailDataViewerController
) : MailAttachmentHolder {

    /**
     * Only the currently selected items are returned, not every item in the list.
     */
    override val attachments: List<MailAttachment>
        get() = controller.listViewAttachments.selectionModel.selectedItems

    override val selectedAttachment: MailAttachment?
        get() = controller.listViewAttachments.selectionModel.selectedItem

    override fun setAttachments(items: List<MailAttachment>) {
        // Removes the given items from the list view; nothing is added or replaced.
        controller.listViewAttachments.items.removeAll(items)
    }
}
