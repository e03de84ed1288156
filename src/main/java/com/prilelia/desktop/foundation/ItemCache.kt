/*
 * A most-recent-first list of at most capacity items; adding an item that is already present moves
 * it to the front instead of duplicating it.
 */
package com.prilelia.desktop.foundation

/**
 * Keeps the most recent items, for example mails that were just sent.
 */
class ItemCache<T>(private val capacity: Int = 100) {

    private val items = ArrayDeque<T>()

    @Synchronized
    fun add(item: T) {
        // Removal compares with equals, so an equal item is replaced rather than kept twice.
        items.remove(item)
        items.addFirst(item)
        // With a capacity of 0, every add leaves the list empty.
        while (items.size > capacity) items.removeLast()
    }

    @Synchronized
    fun getItems(): List<T> = ArrayList(items)
}
