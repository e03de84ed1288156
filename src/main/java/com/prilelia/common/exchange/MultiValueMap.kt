/*
 * Groups values under keys in first-put order; get returns the live list, so changing it changes
 * the map, and both get and removeForKeyword give null for an absent key.
 */
package com.prilelia.common.exchange

/**
 * A map from each key to the mutable list of values put under it, in the order they were put.
 */
class MultiValueMap<K, V> {
    private val map = LinkedHashMap<K, MutableList<V>>()

    fun put(key: K, value: V) {
        map.getOrPut(key) { ArrayList() }.add(value)
    }

    operator fun get(key: K): MutableList<V>? = map[key]

    fun keySet(): Set<K> = map.keys

    fun containsKey(key: K): Boolean = map.containsKey(key)

    /**
     * Removes the key with all its values.
     */
    fun removeForKeyword(key: K): MutableList<V>? = map.remove(key)
}
