/*
 * Every List operation is delegated to the list passed in, and only the add and addAll paths
 * enforce the cap, by removing from the front. set, remove and the iterators pass straight
 * through. Changes made through the caller's own reference to the wrapped list bypass the cap.
 */
package com.prilelia.common.account

// Mutable list that drops its oldest entries so that it never holds more than limit items.
internal class BoundedList<T>(private val limit: Int, private val list: MutableList<T>) : List<T>,
    MutableList<T> {

    override fun add(element: T): Boolean {
        // Evicts a single element, so the cap holds only if the list was within the limit before.
        // With limit 3 and [a,b,c], add(d) gives [b,c,d].
        if (size >= limit) list.removeAt(0)
        return list.add(element)
    }

    override fun add(index: Int, element: T) {
        if (size >= limit) list.removeAt(0)
        // The index applies to the list after eviction, and it is clamped so that appending at the
        // old size still works. With limit 3, [a,b,c] and add(1,x), the result is [b,x,c].
        return list.add(minOf(index, size), element)
    }

    override fun addAll(index: Int, elements: Collection<T>): Boolean {
        // A batch that alone reaches the limit replaces the whole list with its last limit
        // elements, and the index is ignored. With limit 3, adding [1,2,3,4,5] gives [3,4,5].
        if (elements.size >= limit) {
            list.clear()
            return list.addAll(elements.toMutableList().subList(elements.size - limit, elements.size))
        }
        if (size > limit - elements.size) {
            // Trims just enough old items for the new ones to fit. With limit 5, size 4 and two
            // new items, one item is removed. The index then refers to the trimmed list.
            list.subList(0, size - (limit - elements.size)).clear()
        }
        return list.addAll(index, elements)
    }

    override fun addAll(elements: Collection<T>): Boolean {
        if (elements.size >= limit) {
            list.clear()
            return list.addAll(elements.toMutableList().subList(elements.size - limit, elements.size))
        }
        if (size > limit - elements.size) {
            list.subList(0, size - (limit - elements.size)).clear()
        }
        return list.addAll(elements)
    }

    override fun remove(element: T): Boolean = list.remove(element)

    override fun removeAll(elements: Collection<T>): Boolean = list.removeAll(elements)

    override fun retainAll(elements: Collection<T>): Boolean = list.retainAll(elements)

    override fun clear() {
        list.clear()
    }

    override fun set(index: Int, element: T): T = list.set(index, element)

    override fun listIterator(): MutableListIterator<T> = list.listIterator()

    override fun listIterator(index: Int): MutableListIterator<T> = list.listIterator(index)

    override fun subList(fromIndex: Int, toIndex: Int): MutableList<T> = list.subList(fromIndex, toIndex)

    override val size: Int
        get() = list.size

    override fun isEmpty(): Boolean = list.isEmpty()

    override fun contains(element: T): Boolean = list.contains(element)

    override fun iterator(): MutableIterator<T> = list.iterator()

    override fun containsAll(elements: Collection<T>): Boolean = list.containsAll(elements)

    override fun get(index: Int): T = list.get(index)

    override fun indexOf(element: T): Int = list.indexOf(element)

    override fun lastIndexOf(element: T): Int = list.lastIndexOf(element)

    override fun removeAt(index: Int): T = list.removeAt(index)
}
