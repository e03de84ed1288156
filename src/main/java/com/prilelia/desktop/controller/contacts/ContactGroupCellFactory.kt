/*
 * Supplies cells to list views of contact groups; each call returns a new GroupListCell, so no
 * cell is shared between lists.
 */
package com.prilelia.desktop.controller.contacts

import com.prilelia.desktop.model.db.ContactGroup
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

class ContactGroupCellFactory internal constructor() : Callback<ListView<ContactGroup?>, ListCell<ContactGroup?>> {
    override fun call(contactGroupListView: ListView<ContactGroup?>): ListCell<ContactGroup?> = GroupListCell()
}
