/*
 * Handles key presses on the attachment list: Delete or Backspace calls
 * AttachmentListHandler.refreshSelection only in multi-select mode, and Space calls
 * previewAttachment.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

internal class AttachmentKeyHandler(
    private val controller: AttachmentListHandler
) : EventHandler<Event> {

    override fun handle(event: Event) {
        // The cast throws ClassCastException if the handler is attached to non-key events.
        event as KeyEvent

        if (controller.multiSelect &&
            (event.code == KeyCode.DELETE || event.code == KeyCode.BACK_SPACE)
        ) {
            AttachmentListHandler.refreshSelection(controller)
        }

        if (event.code == KeyCode.SPACE) {
            AttachmentListHandler.previewAttachment(controller)
        }
    }
}
