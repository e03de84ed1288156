/*
 * Turns a mouse gesture on the contact list into a copy drag. The dragboard carries the selected
 * contacts as plain text, and each contact's first e-mail address is looked up in the contact
 * repository.
 */
package com.prilelia.desktop.view.contacts

import com.prilelia.desktop.network.contacts.ContactRepository
import javafx.event.EventHandler
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode

/**
 * Drags the selected contacts as text, one "Name <address>" line each (the name alone without an
 * address).
 */
internal class ContactDragHandler(private val view: ContactListView) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        val selected = view.listViewContacts.selectionModel.selectedItems
        // With nothing selected, the event is left unconsumed and no drag starts.
        if (selected.isEmpty()) {
            return
        }
        val text = selected.joinToString("\n") { contact ->
            val address = ContactRepository.getInstance().getEmailsForContact(contact).firstOrNull()?.address
            if (address == null) contact.displayName.orEmpty() else "${contact.displayName.orEmpty()} <$address>"
        }
        val dragboard = view.listViewContacts.startDragAndDrop(TransferMode.COPY)
        dragboard.setContent(ClipboardContent().apply { putString(text) })
        event.consume()
    }
}
