/*
 * Starts a drag of a mail attachment from its list cell. A snapshot of the cell's graphic becomes
 * the drag image, and the attachment and that image are published in DragDropContainer.current.
 * The filename goes on the dragboard both as plain text and under the custom format.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.foundation.DragDropContainer
import com.prilelia.desktop.foundation.MailAttachmentDragContainer
import com.prilelia.desktop.model.db.mails.MailAttachment
import javafx.event.EventHandler
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode
import unnamed.StageWindow

internal class MailAttachmentDragHandler(private val cell: MailAttachmentListCell, private val attachment: MailAttachment) : EventHandler<MouseEvent> {
	override fun handle(event: MouseEvent) {
		val image = StageWindow.snapshotRegion(this.cell.createGraphic(this.attachment), 0)

		val db = this.cell.startDragAndDrop(*TransferMode.ANY)
		db.dragView = image

		DragDropContainer.current = MailAttachmentDragContainer(attachment, db.dragView)

		val content = ClipboardContent()
		content.putString(attachment.filename)
		content.put(DragDropContainer.customFormat, attachment.filename)
		db.setContent(content)

		event.consume()
	}
}
