/*
 * Reacts only to a double click with the primary button. The chip text is parsed as a mail address
 * to drop any display name, and text that does not parse is looked up as it is. Without a contact
 * repository or a matching contact nothing opens, but the double click is consumed either way.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.network.contacts.ContactRepository
import javafx.event.EventHandler
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent
import javax.mail.internet.InternetAddress

/**
 * A double click on an address chip opens the contact with that address, if there is one.
 */
internal class ContactLookupClickHandler(
    private val text: String,
    private val label: Label,
    private val field: MultiAutocompleteField
) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        if (event.button != MouseButton.PRIMARY || event.clickCount != 2) {
            return
        }
        val address = try {
            InternetAddress(text).address
        } catch (e: Exception) {
            text
        }
        ContactRepository.getInstance()?.getContactForEmail(address)?.let {
            field.programSettings.actionsManager.openContact(it)
        }
        event.consume()
    }
}
