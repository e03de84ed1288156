/*
 * Queried by contact rows: whether the attendance-type choice is switched on, and which type an
 * item carries (null when unknown).
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.db.Attendee
import javafx.beans.property.BooleanProperty

/**
 * Gives the rows of a contact selection control the attendance type of their items.
 */
interface ContactConverterSource<T> {
    /** True while the rows offer the choice required / optional / resource. */
    fun requiredProperty(): BooleanProperty

    fun resolveType(item: T): Attendee.RelationSubType?
}
