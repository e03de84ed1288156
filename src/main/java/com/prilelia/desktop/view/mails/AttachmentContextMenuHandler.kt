/*
 * Builds and shows a context menu for the attachment list, choosing items from the owner's current
 * selection and settings. With exactly one attachment selected it offers open, preview, copy-image
 * and info items as each applies; otherwise it offers a zip item. Save-as, a separator and cancel
 * are always added. Upload needs multiple selection plus a Google Drive account, and delete needs
 * multiple selection. Each item's action calls back into AttachmentListHandler with the owner, and
 * every label comes from the owner's resource bundle.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment

import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination

import javax.mail.internet.ContentType

import org.apache.commons.lang.StringUtils

internal class AttachmentContextMenuHandler<T : Event>(private val owner: AttachmentListHandler) : EventHandler<Event> {
    override fun handle(event: Event) {
        event as ContextMenuEvent
        val contextMenu = ContextMenu()
        // Any other count, including zero, takes the else branch and gets only the zip item
        // instead of the single-attachment items.
        if (owner.selection.attachments.size == 1) {
            var openable = false
            val mailAttachment: MailAttachment = owner.selection.selectedAttachment!!
            // The base type drops parameters and is lowercased, so "Text/Plain; charset=utf-8"
            // becomes "text/plain" for the checks below.
            val baseType = ContentType(mailAttachment.mimeType).baseType
                .lowercase()
            when (baseType.substringBefore("/")) {
                "text", "image", "video" -> openable = true
            }
            //Some application types can be opened as well.
            when (baseType) {
                "application/x-ini",
                "application/pdf",
                "application/vndms-excel",
                "application/vnd.ms-excel" -> openable = true
            }
            //Also add according to the file extension.
            val extension =
                StringUtils.substringAfterLast(owner.selection.selectedAttachment!!.findFilename(), ".")
                    ?: ""
            // The three checks only ever set openable to true, so one match is enough. For
            // example, type "application/octet-stream" with filename "scan.PDF" gives extension
            // "pdf", and the open item appears. A name without a dot yields an empty extension,
            // which matches nothing here.
            when (extension.lowercase()) {
                "ics", "jpg", "mp4", "pdf", "jpeg" -> openable = true
            }

            if (openable) {
                val openFileItem = MenuItem(owner.settings.bundle.getString("open"))
                openFileItem.onAction =
                    EventHandler<ActionEvent> { AttachmentListHandler.openAttachment(owner) }
                contextMenu.items.add(openFileItem)
            }


            if(AttachmentListHandler.canPreviewOf(owner)) {
                val previewFileItem = MenuItem(owner.settings.bundle.getString("view"))
                previewFileItem.onAction =
                    EventHandler<ActionEvent> { AttachmentListHandler.previewAttachment(owner) }
                previewFileItem.accelerator = KeyCodeCombination(KeyCode.SPACE)
                contextMenu.items.add(previewFileItem)
            }

            if (AttachmentListHandler.isImageAttachment(owner)) {
                val copyToClipboardItem = MenuItem(
                    owner.settings.bundle.getString("copyimagetoclipboard")
                )
                copyToClipboardItem.onAction = EventHandler<ActionEvent> { AttachmentListHandler.copyImageToClipboard(owner) }
                contextMenu.items.add(copyToClipboardItem)
            }

            val saveToString = MenuItem(owner.settings.bundle.getString("informations"))
            saveToString.onAction = EventHandler<ActionEvent> { AttachmentListHandler.showAttachmentInfo(
                owner
            ) }
            contextMenu.items.add(saveToString)

        } else {
            val createZipFileItem = MenuItem(owner.settings.bundle.getString("createzipfile"))
            createZipFileItem.onAction = EventHandler<ActionEvent> { AttachmentListHandler.saveAsZip(owner) }
            contextMenu.items.add(createZipFileItem)
        }
        // Without a configured Google Drive account, the upload item is left out even when
        // multiple selection is on.
        if (owner.multiSelect && owner.settings.settings.getGoogleDriveAccount() != null) {
            val uploadToGoogleDriveItem = MenuItem(
                owner.settings.bundle.getString("uploadtogoogledrive")
            )
            uploadToGoogleDriveItem.onAction = EventHandler<ActionEvent> { AttachmentListHandler.uploadAllToDrive(owner) }
            contextMenu.items.add(uploadToGoogleDriveItem)
        }

        val saveAsItem = MenuItem(owner.settings.bundle.getString("saveas"))
        saveAsItem.onAction = EventHandler<ActionEvent> { AttachmentListHandler.saveAttachments(owner) }
        contextMenu.items.add(saveAsItem)

        if (owner.multiSelect) {
            val deleteString = MenuItem(owner.settings.bundle.getString("delete"))
            deleteString.onAction = EventHandler<ActionEvent> { AttachmentListHandler.refreshSelection(owner) }
            contextMenu.items.add(deleteString)
        }

        // The cancel item has no action, so choosing it only closes the menu.
        contextMenu.items.add(SeparatorMenuItem())

        contextMenu.items.add(MenuItem(owner.settings.bundle.getString("cancel")))
        // The menu is anchored to the attachment view at the request's screen position, and
        // consuming the event keeps parent handlers from also reacting.
        contextMenu.show(owner.attachmentView, event.screenX, event.screenY)
        event.consume()
    }
}
