/*
 * Extends EntityStore with storing, deleting and listing entries by owning contact pk, for stores
 * of contact sub-records.
 */
package com.prilelia.desktop.network.contacts

import com.prilelia.desktop.model.db.DbEntity
import com.prilelia.desktop.persistency.EntityStore

interface ContactSubobjectStore<T : DbEntity> : EntityStore<T> {
    fun store(entry: T)
    fun delete(entry: T)
    fun listByContactPk(contactPk: Int): List<T>
}
