/*
 * Opens the selected attachment on a primary-button double click. The attachment is previewed when
 * AttachmentListHandler can preview it and opened otherwise; all other clicks are ignored.
 */
package com.prilelia.desktop.view.mails

import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/**
 * A double click on an attachment shows it: in the program where it can be previewed, else in the
 * system's program for it.
 */
internal class MouseClickHandler(private val owner: AttachmentListHandler) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        if (event.button == MouseButton.PRIMARY && event.clickCount == 2 && owner.selection.selectedAttachment != null) {
            if (AttachmentListHandler.canPreviewOf(owner)) {
                AttachmentListHandler.previewAttachment(owner)
            } else {
                AttachmentListHandler.openAttachment(owner)
            }
        }
    }
}
