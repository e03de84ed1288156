/*
 * Reads and creates sync IDs for SyncItems. Each new ID joins four parts with underscores: a
 * per-installation system id kept as a property, the capital letters of the item's class name, its
 * pk if it is a DbEntity, and the current time in base 62.
 */
package com.prilelia.desktop.network.calengooserver.localsync

import com.prilelia.desktop.model.db.DbEntity
import com.prilelia.desktop.persistency.PropertyUtils

object SyncIdGenerator {
    private val digits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray()

    @JvmStatic
    fun syncIdOf(item: SyncItem?): String? {
        return item?.syncID
    }

    // Format: <system id>_<upper-case letters of the class name>_<pk>_<current time>
    fun createSyncId(syncItem: SyncItem): String {
        // The first call creates the system id from the current time and stores it, and later
        // calls reuse it.
        val s = PropertyUtils.getProperty("localsyncsystemid") ?: run {
            val res = System.currentTimeMillis().toBase62()
            PropertyUtils.setProperty("localsyncsystemid", res)
            res
        }
        // For a class named LocalSyncEvent the middle part is "LSE". A non-DbEntity leaves an
        // empty pk part, giving two adjacent underscores.
        return "${s}_${syncItem::class.java.simpleName.filter { it.isUpperCase() }}_${if (syncItem is DbEntity) syncItem.pk.toString() else ""}_${System.currentTimeMillis().toBase62()}"
    }

    /**
     * Digits are prepended from the remainder. For 125: 125 % 62 = 1 gives "1", 125 / 62 = 2 gives
     * "21". The do-while turns 0 into "0".
     */
    private fun Long.toBase62(): String {
        val result = StringBuilder()
        var v = this
        do {
            result.insert(0, digits[(v % 62).toInt()])
            v /= 62
        } while (v > 0)
        return result.toString()
    }
}
