/*
 * Feeds ContactConverterSource for attendees: a required flag that starts true, and each
 * attendee's relationSubType as its type, which may be null.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.db.Attendee
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty

/**
 * The attendance types of the event editor's attendee rows.
 */
class AttendeeChangeHandler(private val view: EditView) : ContactConverterSource<Attendee> {
    private val required = SimpleBooleanProperty(true)

    override fun requiredProperty(): BooleanProperty = required

    override fun resolveType(item: Attendee): Attendee.RelationSubType? = item.relationSubType
}
