/*
 * A paste shortcut first tries to paste a clipboard image, and the event is then passed to
 * messageSync even if that paste consumed it.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.view.mails.MailHtmlEditor.Companion.pasteClipboardImage
import com.prilelia.desktop.foundation.KeyEventUtils
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyEvent

/** Handles the paste shortcut and forwards every key event to the message sync. */
internal class KeyForwardHandler<T : Event>(private val editor: MailHtmlEditor) : EventHandler<Event> {
    override fun handle(event: Event) {
        val e = event as KeyEvent
        if (KeyEventUtils.isPasteShortcut(e)) {
            val updated = pasteClipboardImage(editor)
            // The event is consumed only when an image was pasted, so otherwise the default paste
            // handling still receives it.
            if (updated) e.consume()
        }
        editor.messageSync.onKeyTyped(e)
    }
}
