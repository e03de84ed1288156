/*
 * Wraps another store of contact postal addresses and forwards every store operation to it
 * unchanged, adding no filtering or state of its own.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactStructuredPostalAddress
import com.prilelia.desktop.persistency.ObservableEntityList

class PostalAddressStore(
    val contactDatabaseObjectsCache: ContactSubobjectStore<ContactStructuredPostalAddress>
) : ContactSubobjectStore<ContactStructuredPostalAddress> {
    override fun listByContactPk(contactPk: Int): List<ContactStructuredPostalAddress> = contactDatabaseObjectsCache.listByContactPk(contactPk)

    override fun store(entry: ContactStructuredPostalAddress) = contactDatabaseObjectsCache.store(entry)

    /**
     * Fetched from the delegate on each access rather than kept in a field, so it reflects
     * whatever list the wrapped store currently returns.
     */
    override val items: ObservableEntityList<ContactStructuredPostalAddress> get() = contactDatabaseObjectsCache.items

    override fun delete(entry: ContactStructuredPostalAddress) = contactDatabaseObjectsCache.delete(entry)

    override fun saveAll(obj: List<out ContactStructuredPostalAddress>) = contactDatabaseObjectsCache.saveAll(obj)

    override fun findByPk(pk: Int): ContactStructuredPostalAddress? = contactDatabaseObjectsCache.findByPk(pk)

    override fun persist(obj: ContactStructuredPostalAddress) = contactDatabaseObjectsCache.persist(obj)

    override fun save(obj: ContactStructuredPostalAddress) = contactDatabaseObjectsCache.save(obj)
}
