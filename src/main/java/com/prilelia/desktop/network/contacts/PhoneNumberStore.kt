/*
 * Wraps another store of contact phone numbers and forwards every store operation to it unchanged.
 * The one addition, findByContact, picks a contact's numbers out of the shared items list rather
 * than calling listByContactPk.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.Contact
import com.prilelia.desktop.model.db.ContactPhoneNumber
import com.prilelia.desktop.persistency.ObservableEntityList

class PhoneNumberStore(private val contactDatabaseObjectsCache: ContactSubobjectStore<ContactPhoneNumber>) : ContactSubobjectStore<ContactPhoneNumber> {
    /** Returns the phone numbers belonging to the given contact. */
    fun findByContact(contact: Contact): List<ContactPhoneNumber> {
        // Contacts linked to a macOS contact have no stored phone numbers here.
        return if (contact._macOSContact == null) {
            // Holds the monitor of the list object the delegate returns, so the scan does not
            // interleave with other code that synchronizes on that same list.
            synchronized(items) {
                items.filter {
                    // Matching is by foreign key: a contact with pk 7 gets every entry whose
                    // fkContact is 7, or an empty list if none match.
                    it.fkContact == contact.pk
                }
            }
        } else {
            emptyList()
        }
    }

    override fun listByContactPk(contactPk: Int): List<ContactPhoneNumber> = contactDatabaseObjectsCache.listByContactPk(contactPk)

    override fun store(entry: ContactPhoneNumber) = contactDatabaseObjectsCache.store(entry)

    override val items: ObservableEntityList<ContactPhoneNumber> get() = contactDatabaseObjectsCache.items

    override fun delete(entry: ContactPhoneNumber) = contactDatabaseObjectsCache.delete(entry)

    override fun saveAll(obj: List<out ContactPhoneNumber>) = contactDatabaseObjectsCache.saveAll(obj)

    override fun findByPk(pk: Int): ContactPhoneNumber? = contactDatabaseObjectsCache.findByPk(pk)

    override fun persist(obj: ContactPhoneNumber) = contactDatabaseObjectsCache.persist(obj)

    override fun save(obj: ContactPhoneNumber) = contactDatabaseObjectsCache.save(obj)
}
