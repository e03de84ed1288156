/*
 * Delegates every store operation to the wrapped ContactSubobjectStore. It adds a listing of one
 * contact's organizations, found by scanning items for the contact's pk while holding the items
 * lock.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactOrganization

class ContactOrganizationDatabase(private val contactDatabaseObjectsCache: ContactSubobjectStore<ContactOrganization>) : ContactSubobjectStore<ContactOrganization> by contactDatabaseObjectsCache {

    /** @return The organization objects of the provided contact. */
    fun listForContact(contact: Contact): List<ContactOrganization> {
        // A contact with a macOS contact attached gets an empty list without any scan.
        if (contact._macOSContact != null) {
            return emptyList()
        }
        synchronized(items) {
            return items.filter { contact.pk == it.fkContact }
        }
    }
}
