/*
 * Edits a list of contacts as a vertical stack of ContactRow nodes, with an input row, firstRow,
 * kept below the entries. Each row is paired with an optional stored item and suggestion in
 * attendeesTextFields, and its node is placed into this VBox through a FormBuilder. Entries come
 * from the items setter, from addContact, or from commitInputRow, and each of these inserts the
 * node before firstRow. removeRow deletes an entry from both the list and the layout.
 * hasEntriesProperty is recomputed after each such change, and contactSearchCallback delegates
 * suggestions to ContactRepository.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.network.contacts.ContactRepository
import com.prilelia.desktop.view.ContactQuery
import com.prilelia.desktop.model.db.Attendee
import com.prilelia.desktop.view.contacts.ContactEntry
import com.prilelia.desktop.view.custom.FormBuilder
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.javafx.collections.ObservableListWrapper
import java.util.ArrayList
import javafx.beans.property.SimpleBooleanProperty
import javafx.collections.ObservableList
import javafx.scene.control.TextField
import javafx.scene.layout.VBox
import javafx.util.Callback
import javafx.util.StringConverter

/**
 * T is the stored item type read and written through items; T2 is the value type that converter
 * renders and that suggestions and selectedListener carry.
 */
open class MultiContactSelectionControl<T, T2>(internal var viewContext: ViewContext, internal var converter: StringConverter<T2>,
                                               internal var contactResolver: ContactResolver<T, T2>,
                                               internal var selectedListener: ContactSelectedListener<T2>?,
                                               private val converterSource: ContactConverterSource<T>?,
                                               internal var initialValue: T2?) : VBox(5.0) {

    enum class RequiredType {
        ALWAYS,
        DEPENDING_ON_CONVERTER_SOURCE_REQUIRED
    }

    /**
     * Holds the input row's entry, added in init, together with every entry row; rows exposes this
     * same list.
     */
    val attendeesTextFields: ObservableList<AttendeeRow<T, T2>> = ObservableListWrapper(ArrayList())

    /**
     * True when the list holds more than the input row's entry, for example 1 entry plus the input
     * gives 2 > 1, which is true.
     */
    val hasEntriesProperty = SimpleBooleanProperty()

    /**
     * Asks the ContactRepository singleton for matches to the typed text and passes initialValue
     * cast to T2. The !! throws if getInstance returns null.
     */
    internal val contactSearchCallback: Callback<ContactQuery<T2>, Collection<T2>> = Callback { param ->
        val contactQuery = param

        ContactRepository.getInstance()!!.findSuggestions(contactQuery.searchText, contactResolver,
                contactQuery.contacts, ContactQuery<ContactEntry>(contactQuery.searchText), initialValue as T2)
    }

    /**
     * Null when no converter source was given.
     */
    internal var requiredProperty = converterSource?.requiredProperty()

    internal val container: FormBuilder = FormBuilder(this)

    /**
     * Kotlin runs initializers in declaration order, so container already exists here, and init
     * below can use both container and firstRow.
     */
    internal var firstRow: ContactRow<T2> = createRow(
            "", false, null)

    init {
        attendeesTextFields.add(AttendeeRow(null, firstRow))

        container.addNode(firstRow)
    }

    var items: List<T>
        get() {
            // Skips rows without a stored item, such as the input row and rows built from
            // addContact or commitInputRow. With two loaded items and the input row, the getter
            // returns 2.
            val result = ArrayList<T>()

            for (row: AttendeeRow<T, T2> in attendeesTextFields) {
                row.item?.let { result.add(it) }
            }

            return result
        }
        set(value) {
            // Appends to the existing rows without clearing them; null items are skipped.
            for (item in value) {
                if (item != null) {
                    val row = createRow(
                            contactResolver.toDisplayText(item),
                            true,
                            converterSource?.resolveType(item))
                    // Inserting at size - 1 places each item before the last entry, so with only
                    // the input entry present the first item lands at index 0.
                    attendeesTextFields.add(attendeesTextFields.size - 1, AttendeeRow(item, row))
                    container.addNodeBefore(row, firstRow)
                }
            }

            hasEntriesProperty.set(attendeesTextFields.size > 1)
        }

    val rows: List<AttendeeRow<T, T2>>
        get() = attendeesTextFields

    protected fun createRow(text: String, liveUpdate: Boolean, initialType: Attendee.RelationSubType?): ContactRow<T2> {
        return ContactRow(this, text, liveUpdate, initialType)
    }

    /**
     * Compares by identity and returns -1 when no row owns the field.
     */
    internal fun indexOfTextField(field: TextField): Int {
        for (i in 0 until attendeesTextFields.size) {
            if (attendeesTextFields[i].textField === field) {
                return i
            }
        }
        return -1
    }

    internal fun addContact(contact: ContactEntry) {
        @Suppress("UNCHECKED_CAST")
        val value = contactResolver.getFirstEmail(contact) as T2?
        if (value != null) {
            val text = converter.toString(value)
            // A contact that already has a row is not added again
            for (row: AttendeeRow<T, T2> in attendeesTextFields) {
                // Every row is checked, the input row included, so a contact that is already typed
                // there is not added.
                if (contactResolver.matchesText(row.textField.text, value)) {
                    return
                }
            }
            val row = createRow(text, true, null)
            val attendeeRow = AttendeeRow<T, T2>(null, row)
            attendeeRow.suggestion = value
            attendeesTextFields.add(attendeeRow)
            container.addNodeBefore(row, firstRow)
            hasEntriesProperty.set(attendeesTextFields.size > 1)
        }
    }

    /**
     * Turns the text of the input row into an entry above it and empties the input row.
     */
    internal fun commitInputRow() {
        val text = firstRow.textField.text
        if (text.isNullOrBlank()) {
            return
        }
        // The new entry keeps the required type and the suggestion that the input row had.
        val row = createRow(text, true, firstRow.requiredType.get())
        val input = attendeesTextFields.first { it.row === firstRow }
        val entry = AttendeeRow<T, T2>(null, row)
        entry.suggestion = input.suggestion
        // Inserting at the input entry's index puts the new entry directly before it.
        attendeesTextFields.add(attendeesTextFields.indexOf(input), entry)
        container.addNodeBefore(row, firstRow)
        firstRow.clear()
        // Reset together with firstRow.clear() so that the next typed text does not inherit the
        // old suggestion.
        input.suggestion = null
        hasEntriesProperty.set(attendeesTextFields.size > 1)
    }

    internal fun removeRow(row: ContactRow<T2>) {
        // Matches by identity, so only that exact ContactRow is removed from both the list and the
        // layout.
        attendeesTextFields.removeIf { it.row === row }
        container.removeNode(row)
        hasEntriesProperty.set(attendeesTextFields.size > 1)
    }
}
