/*
 * ListMerger calls add or update once per received item, then delete for each leftover stored
 * item.
 */
package com.prilelia.common.sync

/**
 * What ListMerger does with each item when it merges a received list (R) into a stored one (D).
 */
interface SyncCallback<R, D> {
    /** A received item that matches no stored one. */
    fun add(received: R)

    /** A received item and the stored item it matches. */
    fun update(received: R, inDb: D)

    /** A stored item that no received item matches. */
    fun delete(inDb: D)

    /**
     * Decides pairing; a stored item pairs with the first received item that matches it.
     */
    fun matches(received: R, inDb: D): Boolean
}
