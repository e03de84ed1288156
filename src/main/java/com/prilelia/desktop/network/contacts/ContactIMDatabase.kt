/*
 * Delegates every store operation to the wrapped ContactSubobjectStore and adds a per-contact IM
 * lookup that returns nothing for macOS-backed contacts.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactIM

class ContactIMDatabase(private val contactDatabaseObjectsCache: ContactSubobjectStore<ContactIM>) : ContactSubobjectStore<ContactIM> by contactDatabaseObjectsCache {
    fun listForContact(contact: Contact): List<ContactIM> = if (contact._macOSContact != null) emptyList() else synchronized(items) { items.filter { contact.pk == it.fkContact } }
}
