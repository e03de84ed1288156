/*
 * Renders a contact entry as one or two lines of text in a list.
 */
package com.prilelia.desktop.view.contacts

import javafx.scene.control.ListCell

/**
 * A directory search result: the name, with the first e-mail address below it.
 */
class ContactSearchCell : ListCell<ContactEntry>() {
    override fun updateItem(item: ContactEntry?, empty: Boolean) {
        super.updateItem(item, empty)
        // Cells are reused, so an empty cell or one without an item must clear its text.
        text = if (empty || item == null) {
            null
        } else {
            val email = item.emails?.firstOrNull()?.address
            if (email == null) item.contact.displayName else item.contact.displayName + "\n" + email
        }
    }
}
