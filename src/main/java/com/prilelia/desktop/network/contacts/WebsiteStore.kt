/*
 * Wraps another store of contact websites and forwards every store operation to it unchanged. The
 * one addition, findByContact, picks a contact's websites out of the shared items list rather than
 * calling listByContactPk.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactWebsite
import com.prilelia.desktop.persistency.ObservableEntityList

class WebsiteStore(
    private val contactDatabaseObjectsCache: ContactSubobjectStore<ContactWebsite>
) : ContactSubobjectStore<ContactWebsite> {
    /** Returns the websites belonging to the given contact. */
    fun findByContact(contact: Contact): List<ContactWebsite> {
        // Contacts linked to a macOS contact have no stored websites here.
        return if (contact._macOSContact == null) {
            // Holds the monitor of the list object the delegate returns, so the scan does not
            // interleave with other code that synchronizes on that same list.
            synchronized(items) {
                items.filter {
                    // Matching is by foreign key: a contact with pk 12 gets every website whose
                    // fkContact is 12, or an empty list if none match.
                    it.fkContact == contact.pk
                }
            }
        } else {
            emptyList()
        }
    }

    override fun listByContactPk(contactPk: Int): List<ContactWebsite> = contactDatabaseObjectsCache.listByContactPk(contactPk)

    override fun store(entry: ContactWebsite) = contactDatabaseObjectsCache.store(entry)

    override val items: ObservableEntityList<ContactWebsite> get() = contactDatabaseObjectsCache.items

    override fun delete(entry: ContactWebsite) = contactDatabaseObjectsCache.delete(entry)

    override fun saveAll(obj: List<out ContactWebsite>) = contactDatabaseObjectsCache.saveAll(obj)

    override fun findByPk(pk: Int): ContactWebsite? = contactDatabaseObjectsCache.findByPk(pk)

    override fun persist(obj: ContactWebsite) = contactDatabaseObjectsCache.persist(obj)

    override fun save(obj: ContactWebsite) = contactDatabaseObjectsCache.save(obj)
}
