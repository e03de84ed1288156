/*
 * Keeps keys in first-added order; get gives null for an unseen key, else its list typed as
 * read-only.
 */
package com.prilelia.common.exchange

/**
 * A map from each key to the list of values added under it, in the order they were added.
 */
class ListMap<K, V> {
    private val map = LinkedHashMap<K, MutableList<V>>()

    fun add(key: K, value: V) {
        map.getOrPut(key) { ArrayList() }.add(value)
    }

    fun keySet(): Set<K> = map.keys

    operator fun get(key: K): List<V>? = map[key]
}
