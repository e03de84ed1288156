/*
 * Keeps an in-memory observable list of one entity class loaded from DatabaseAccess, and writes
 * list changes back through the three action lambdas. Adding to or removing from items reaches
 * storage only through the EntityListChangeListener registered in init. reload raises the loading
 * flag so that a refill writes nothing. Entities that already have a pk go to updateAction
 * directly, and then the held instance is swapped.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.DbEntity

import java.util.ConcurrentModificationException

open class BaseEntityStore<T : DbEntity>(
    internal val clazz: Class<T>,
    internal val orderBy: String? = null,
    internal val addAction: (T) -> Unit = { DatabaseAccess.getInstance().save(it) },
    internal val removeAction: (T) -> Unit = { DatabaseAccess.getInstance().delete(it) },
    internal val updateAction: (T) -> Unit = { DatabaseAccess.getInstance().save(it) }
) : EntityStore<T> {

    constructor(clazz: Class<T>) : this(clazz, null)

    final override val items: ObservableEntityList<T> = ObservableEntityList<T>()

    init {
        // The list is filled before the listener is attached, so the initial load never reaches
        // addAction.
        reload()
        items.addListener(EntityListChangeListener(this))
    }

    // Suppresses the change listener while the list is reloaded.
    internal var loading: Boolean = false

    open fun reload() {
        synchronized(items) {
            loading = true
            if (orderBy != null) {
                // With orderBy set to "ORDER BY name", the condition becomes "1=1 ORDER BY name".
                items.setAll(DatabaseAccess.getInstance().findWhere(clazz, "1=1 " + orderBy, null))
            } else {
                items.setAll(DatabaseAccess.getInstance().findWhere(clazz, "1=1", null))
            }
            loading = false
        }
    }

    override fun findByPk(pk: Int): T? {
        // The first scan runs without the lock; only if a concurrent change breaks it is the scan
        // repeated while holding the list lock.
        try {
            return items.firstOrNull { it.pk == pk }
        } catch (e: ConcurrentModificationException) {
            synchronized(items) {
                return items.firstOrNull { it.pk == pk }
            }
        }
    }

    override fun save(obj: T) {
        if (obj.pk == 0) {
            items.add(obj)
        } else {
            updateAction(obj)
            synchronized(items) {
                // An equal instance already in the list needs no swap. Otherwise the entry with
                // the same pk is replaced by obj, and if no entry has that pk, obj is not added.
                if (items.contains(obj)) {
                    return
                }

                val existingElement = items.firstOrNull { it.pk == obj.pk }
                if (existingElement != null) {
                    val indexOfExisting: Int = items.indexOf(existingElement)
                    items.set(indexOfExisting, obj)
                }
            }
        }
    }

    override fun persist(obj: T) {
        save(obj)
    }

    override fun saveAll(obj: List<T>) {
        // Only entities with pk 0 enter items. Entities that already have a pk are updated but not
        // added.
        // The list listener performs the insert of new entities through addAction.
        val existing = obj.filter { it.pk != 0 }
        items.addAll(obj.filter { it.pk == 0 })
        existing.forEach { item ->
            updateAction(item)
        }
    }

}
