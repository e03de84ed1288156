package com.prilelia.desktop.view.mails

import com.prilelia.desktop.view.mails.MailHtmlEditor.Companion.pasteClipboardImage
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/** Pastes the clipboard image on a mouse event and consumes the event. */
internal class MouseConsumeHandler<T : Event>(private val editor: MailHtmlEditor) : EventHandler<Event> {
    override fun handle(event: Event) {
        val e = event as MouseEvent
        pasteClipboardImage(editor)
        // Consumed even when nothing was pasted, so the click never travels on to other handlers.
        e.consume()
    }
}
