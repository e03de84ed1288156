/*
 * Groups every stored entity of one class under the key that keySelector derives from it, loading
 * all rows once at construction. save, put and remove pair one action lambda with a change to
 * entriesByKey. Every changing step, and find, locks on entriesByKey. getByKey returns the live
 * list under a key, without taking the lock.
 */
package com.prilelia.desktop.persistency

import com.prilelia.common.exchange.MultiValueMap
import com.prilelia.desktop.model.db.DbEntity

class KeyedEntityCache<T : DbEntity, KEY>(
    private val clazz: Class<T>,
    private val addAction: (T) -> Unit = { DatabaseAccess.getInstance().save(it) },
    val removeAction: (T) -> Unit = { DatabaseAccess.getInstance().delete(it) },
    private val updateAction: (T) -> Unit = { DatabaseAccess.getInstance().save(it) },
    val keySelector: (T) -> KEY
) {

    val entriesByKey: MultiValueMap<KEY, T> = MultiValueMap<KEY, T>()

    init {
        DatabaseAccess.getInstance()
            .findWhere(clazz, "1=1", null).forEach { entity: T ->
                entriesByKey.put(keySelector(entity), entity)
            }
    }

    fun save(obj: T) {
        if (obj.pk == 0) {
            // The action runs before keySelector is read, and the entity is then filed under the
            // key it yields.
            addAction(obj)
            synchronized(this.entriesByKey) {
                this.entriesByKey.put(keySelector(obj), obj)
            }
        } else {
            updateAction(obj)
            synchronized(this.entriesByKey) {
                // If the exact instance is already listed under its current key, nothing more
                // changes.
                val entriesForKey: MutableList<T>? = entriesByKey[keySelector(obj)]
                if (entriesForKey?.contains(obj) == true) {
                    return@synchronized
                }

                val entriesForKey2: MutableList<T>? = entriesByKey[keySelector(obj)]
                val existingEntryForKey: T? =
                    entriesForKey2?.firstOrNull { it.pk == obj.pk }
                if (entriesForKey2 != null && existingEntryForKey != null) {
                    val indexFound = entriesForKey2.indexOf(existingEntryForKey)
                    entriesForKey2[indexFound] = obj
                } else {
                    // Not found under its current key: search all keys by pk.
                    var movedFromOldKey = false
                    // If keySelector now gives a different key, the old entry is found only by
                    // scanning. For example, pk 5 is stored under A, but keySelector now gives B:
                    // B holds no pk 5, so pk 5 is removed from A's list and obj is put under B. An
                    // entity found under no key is not inserted.
                    this.entriesByKey.keySet().forEach { key ->
                        val entriesForKey3 = entriesByKey[key]
                        if (entriesForKey3?.removeIf { item -> item.pk == obj.pk } == true) {
                            movedFromOldKey = true
                        }
                    }
                    if (movedFromOldKey) {
                        this.entriesByKey.put(keySelector(obj), obj)
                    }
                }
            }
        }
    }

    fun put(obj: T) {
        synchronized(this.entriesByKey) {
            this.entriesByKey.put(keySelector(obj), obj)
        }
        // Unlike save, put files the entity before calling addAction, whatever its pk.
        addAction(obj)
    }

    fun remove(obj: T) {
        synchronized(this.entriesByKey) {
            // Removes only from the list under the key the entity yields now.
            this.entriesByKey[keySelector(obj)]?.remove(obj)
        }
        removeAction(obj)
    }

    fun getByKey(key: KEY): MutableList<T>? {
        return entriesByKey[key]
    }

    // Matches are copied into a new list, so the caller can iterate them without holding the lock.
    fun find(filter: (T) -> Boolean): MutableList<T> {
        val matchingEntries = arrayListOf<T>()
        synchronized(this.entriesByKey) {
            this.entriesByKey.keySet().forEach { key ->
                this.entriesByKey[key]?.forEach { entry ->
                    if (filter(entry)) {
                        matchingEntries.add(entry)
                    }
                }
            }
        }

        return matchingEntries
    }

}
