/*
 * Routes dropped files by the content type guessed from their names. The handler defers the work
 * to the JavaFX thread, where directories are skipped, images and text go into the composer's HTML
 * editor, and other files join its attachment list.
 */
package com.prilelia.desktop.view.mails

import java.io.File
import java.net.URLConnection

import javafx.application.Platform
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent

import org.apache.commons.lang.StringEscapeUtils
import org.apache.commons.lang.StringUtils

/**
 * Handles files dropped on the mail composer: images and text are inserted into the editor,
 * all other files are added as attachments.
 */
internal class FileDropHandler<T : Event?> internal constructor(private val composerView: MailComposerView) : EventHandler<T> {
    override fun handle(event: T) {
        val dragEvent: DragEvent = event as DragEvent
        val files: MutableList<File?>? = dragEvent.dragboard.files
        if (files != null && files.size > 0) {
            // The list is processed later on the FX application thread, so handle returns before
            // any file is read.
            Platform.runLater { addAttachments(files, composerView) }
            dragEvent.consume()
        }
        dragEvent.consume()
    }

    companion object {
        private fun addAttachments(list: MutableList<File?>?, view: MailComposerView) {
            val checkedFiles: MutableList<File?> = ArrayList<File?>()
            for (file in list!!) {
                if (!file!!.isDirectory) {
                    checkedFiles.add(file)
                }
            }
            for (file in checkedFiles) {
                // The type comes from the file name alone; an unknown extension gives null, which
                // matches neither prefix, so the file becomes an attachment.
                val type: String? = URLConnection.getFileNameMap().getContentTypeFor(file!!.name)
                if (StringUtils.startsWith(type, "image/")) {
                    view.htmlMailEditor.insertImage2(file)
                }
                else if (StringUtils.startsWith(type, "text/")) {
                    val text = file.readText()
                    // Plain text is HTML-escaped so characters such as < appear literally, while
                    // HTML text is inserted as markup.
                    view.htmlMailEditor.insertText2(if (type == "text/html") text else StringEscapeUtils.escapeHtml(text))
                }
                else {
                    view.listViewAttachmentsObject.addFiles(listOf(file))
                }
            }
        }
    }
}
