/*
 * Generic store for contact sub-objects that forwards to a BaseEntityStore. It locks on the
 * store's item list while filtering by contact and while removing. Saves and persists are
 * delegated without that lock. save and store share saveSubobject, and delete uses
 * removeSubobject.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.ContactSubobject
import com.prilelia.desktop.model.db.DbEntity
import com.prilelia.desktop.persistency.BaseEntityStore
import com.prilelia.desktop.persistency.EntityStore
import com.prilelia.desktop.persistency.ObservableEntityList

class ContactSubobjectCache<T : ContactSubobject>(val contactDatabaseObjectsCache: BaseEntityStore<T>) : ContactSubobjectStore<T>, EntityStore<T> {
    override val items: ObservableEntityList<T>
        get() = contactDatabaseObjectsCache.items

    override fun findByPk(i: Int): T? {
        return contactDatabaseObjectsCache.findByPk(i)
    }

    override fun save(entity: T) {
        saveSubobject(entity)
    }

    override fun persist(entity: T) {
        contactDatabaseObjectsCache.persist(entity)
    }

    override fun saveAll(objects: List<out T>) {
        contactDatabaseObjectsCache.saveAll(objects)
    }

    override fun listByContactPk(contactPk: Int): List<T> {
        // Filtering under the list's lock keeps removals made through removeSubobject from
        // changing the list mid-iteration. The returned list is a new copy, so callers can use it
        // after the lock is released.
        synchronized(contactDatabaseObjectsCache.items) {
            // Example: items with fkContact 7, 7 and 9; listByContactPk(7) returns the first two.
            return contactDatabaseObjectsCache.items.filter { it.fkContact == contactPk }
        }
    }

    override fun store(entry: T) {
        saveSubobject(entry)
    }

    override fun delete(obj: T) {
        removeSubobject(obj)
    }

    fun removeSubobject(obj: T) {
        // Same lock as listByContactPk, so a removal never runs during a filter pass.
        synchronized(contactDatabaseObjectsCache.items) {
            contactDatabaseObjectsCache.items.remove(obj)
        }
    }

    fun saveSubobject(obj: T) {
        contactDatabaseObjectsCache.save(obj)
    }

}
