/*
 * Inverts the EWS library's Java-to-Windows zone table once and answers lookups from the result. A
 * Windows id that is not in the table gives null.
 */
package com.prilelia.common.sync

import microsoft.exchange.webservices.data.util.TimeZoneUtils

/**
 * Windows time zone ids (as Exchange sends them) to Java zone ids, from the EWS library's
 * Java-to-Windows table. Where several Java zones share one Windows zone, the first by name is used.
 */
object TimeZoneNameMap {
    /**
     * Built lazily on the first get, then reused for every later lookup.
     */
    private val windowsToJava: Map<String, String> by lazy {
        TimeZoneUtils.createOlsonTimeZoneToMsMap().entries
            .sortedBy { it.key }
            .groupBy({ it.value }, { it.key })
            .mapValues { it.value.first() }
    }

    @JvmStatic
    fun get(windowsId: String): String? = windowsToJava[windowsId]
}
