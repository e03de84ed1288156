/*
 * Wraps another ContactEmail store and forwards every operation to it. The only logic of its own
 * is in getEmailsFor, which skips macOS contacts. save and store both end in saveEmail, and delete
 * ends in removeEmail, so either pair of names reaches the same stored list.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactEmail
import com.prilelia.desktop.model.db.DbEntity
import com.prilelia.desktop.persistency.ObservableEntityList

class ContactEmailCache(private val contactDatabaseObjectsCache: ContactSubobjectStore<ContactEmail>) : ContactSubobjectStore<ContactEmail> {
    override val items: ObservableEntityList<ContactEmail>
        get() = contactDatabaseObjectsCache.items

    override fun findByPk(i: Int): ContactEmail? {
        return contactDatabaseObjectsCache.findByPk(i) as ContactEmail?
    }

    fun getEmailsFor(contact: Contact): List<ContactEmail> {
        // A contact with _macOSContact set gets an empty list at once, and the wrapped store is
        // never queried for it.
        if (contact._macOSContact!=null) {
            return emptyList()
        }
        return contactDatabaseObjectsCache.listByContactPk(contact.pk)
    }

    override fun listByContactPk(contactPk: Int): List<ContactEmail> {
        return contactDatabaseObjectsCache.listByContactPk(contactPk)
    }

    override fun save(entity: ContactEmail) {
        saveEmail(entity)
    }

    override fun persist(entity: ContactEmail) {
        contactDatabaseObjectsCache.persist(entity)
    }

    override fun saveAll(objects: List<out ContactEmail>) {
        contactDatabaseObjectsCache.saveAll(objects)
    }

    /**
     * Same path as save: both call saveEmail, which delegates to the wrapped store's save.
     */
    override fun store(entry: ContactEmail) {
        saveEmail(entry)
    }

    override fun delete(obj: ContactEmail) {
        removeEmail(obj)
    }

    fun removeEmail(email: ContactEmail) {
        contactDatabaseObjectsCache.delete(email)
    }

    fun saveEmail(email: ContactEmail) {
        contactDatabaseObjectsCache.save(email)
    }

}
