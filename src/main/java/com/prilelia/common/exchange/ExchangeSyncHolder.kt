/*
 * Wraps a MultiValueMap and drops null values at put, so a key appears only once a real value
 * arrives; get returns the live list.
 */
package com.prilelia.common.exchange

/**
 * The values collected per key during a sync (the occurrences of each series, by their start);
 * missing values are not collected.
 */
class ExchangeSyncHolder<K, V> {
    private val map = MultiValueMap<K, V>()

    fun put(key: K, value: V?) {
        if (value != null) {
            map.put(key, value)
        }
    }

    operator fun get(key: K): MutableList<V>? = map[key]

    fun keySet(): Set<K> = map.keySet()
}
