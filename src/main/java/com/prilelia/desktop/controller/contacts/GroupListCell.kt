/*
 * Empty or null rows clear the text, because a reused cell would otherwise keep the previous
 * group's title.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactGroup
import javafx.scene.control.ListCell

/**
 * Shows a contact group by its title.
 */
internal class GroupListCell : ListCell<ContactGroup?>() {
    override fun updateItem(item: ContactGroup?, empty: Boolean) {
        super.updateItem(item, empty)
        text = if (empty || item == null) null else item.title
    }
}
