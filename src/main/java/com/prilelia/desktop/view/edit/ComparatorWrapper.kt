/*
 * Nulls are settled here, so the wrapped comparator only ever receives two non-null values.
 */
package com.prilelia.desktop.view.edit

/**
 * Lets a comparator of non-null values sort lists that may hold null (nulls last).
 */
class ComparatorWrapper<T : Any>(private val comparator: Comparator<T>) : Comparator<T?> {
    override fun compare(a: T?, b: T?): Int = when {
        a == null && b == null -> 0
        a == null -> 1
        b == null -> -1
        else -> comparator.compare(a, b)
    }
}
