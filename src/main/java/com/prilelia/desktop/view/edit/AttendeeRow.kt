/*
 * Pairs an item with its ContactRow and tracks the suggestion picked in that row's list; textField
 * and requiredType read straight through to the row.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.db.Attendee
import javafx.beans.property.ObjectProperty
import javafx.scene.control.TextField

/**
 * One entry of a contact selection control: the item it was built from (null for a new entry),
 * its row, and the suggestion picked for it.
 */
class AttendeeRow<T, T2>(val item: T?, val row: ContactRow<T2>) {

    var suggestion: T2? = row.suggestions.selectionModel.selectedItem

    init {
        // Only non-null selections are kept, so clearing the list's selection leaves the last pick
        // in place.
        row.suggestions.selectionModel.selectedItemProperty().addListener { _, _, selected ->
            if (selected != null) {
                suggestion = selected
            }
        }
    }

    val textField: TextField
        get() = row.textField

    val requiredType: ObjectProperty<Attendee.RelationSubType>
        get() = row.requiredType
}
