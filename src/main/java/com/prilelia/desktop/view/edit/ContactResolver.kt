/*
 * Extends the search sink with the lookups a contact selection control needs to turn typed text
 * and chosen directory entries into suggestions of type T2.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.view.contacts.ContactEntry

/**
 * Connects a contact selection control with its items (T, e.g. the event's attendees) and the
 * suggestions it offers (T2, e.g. contact e-mail addresses).
 */
interface ContactResolver<T, T2> : ContactSearchSink<T2> {
    /** Hands the suggestion to use for the chosen contact to the result. */
    fun handleSelection(entry: ContactEntry, result: FutureResult<T2>)

    /**
     * Contact entries to offer for the typed text; an empty list offers none.
     */
    fun lookupContacts(text: String): List<ContactEntry>

    /** True when the text of a row stands for the suggestion. */
    fun matchesText(text: String, entry: Any): Boolean

    /** The suggestion of a contact. */
    fun getFirstEmail(contact: ContactEntry): Any?

    /** The text of an item or suggestion. */
    fun toDisplayText(entry: Any): String
}
