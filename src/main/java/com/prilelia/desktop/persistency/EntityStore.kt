package com.prilelia.desktop.persistency

import com.prilelia.desktop.model.db.DbEntity

/**
 * An Entity Store provides access to entities through an observable [items] list.
 */
interface EntityStore<T : DbEntity> {

    /**
     * The observable list of entities held by the store.
     */
    val items: ObservableEntityList<T>

    /**
     * Find an entity by its [pk].
     */
    fun findByPk(pk: Int): T?

    /**
     * Save a [DbEntity]. Does it create a new entity in the database or update an existing one,
     * depending on whether it has a pk.
     * This only works internally when the entity is present within the store. After this call,
     * [obj] will automatically appear in the [items] list or updated accordingly.
     */
    fun save(obj: T)

    /**
     * Store a [DbEntity] within the store. After this call, [obj] will automatically appear
     * in the [items] list.
     */
    fun persist(obj: T)

    /**
     * Save a list of [DbEntity]s. Does it create a new entity in the database or update an existing one,
     * depending on whether it has a pk.
     * After this call, the new entities of [obj] will appear in the [items] list.
     */
    fun saveAll(obj: List<out T>)
}
