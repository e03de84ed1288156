/*
 * Reconciles two lists in a single pass through the callback. Adds and updates come in received
 * order, and all deletes come at the end, after every received item has been handled.
 */
package com.prilelia.common.sync

/**
 * Merges a list received from a server into the stored list: each received item is matched with the
 * first unmatched stored item (SyncCallback.matches) and updated, or added when none matches;
 * stored items left unmatched are deleted. A null list counts as empty.
 */
object ListMerger {
    @JvmStatic
    fun <R, D> merge(received: List<R>?, existing: List<D>?, callback: SyncCallback<R, D>) {
        // A copy, so removing matched items never changes the caller's list.
        val unmatched = ArrayList<D>(existing ?: emptyList())
        for (item in received ?: emptyList()) {
            val index = unmatched.indexOfFirst { callback.matches(item, it) }
            if (index >= 0) {
                // removeAt makes each stored item pair at most once, so two identical received
                // items match two different stored items.
                callback.update(item, unmatched.removeAt(index))
            } else {
                callback.add(item)
            }
        }
        for (item in unmatched) {
            callback.delete(item)
        }
    }
}
