/*
 * Describes a mailbox sync by its user name, password, server address and EWS service, and treats
 * two syncs as one account when user and server agree.
 */
package com.prilelia.common.exchange

import microsoft.exchange.webservices.data.core.ExchangeService

/**
 * A sync of one Exchange mailbox (mail, calendar, contacts or tasks) over EWS. Syncs of the same
 * mailbox can share its connection and its push subscription.
 */
interface ExchangeCalendarSyncManager2 {
    val username: String?

    val password: String?
        get() = null

    /**
     * Compared exactly in hasSameAccount, so the default null matches only another null address.
     */
    val serverUrl: String?
        get() = null

    val exchangeService: ExchangeService

    /**
     * This, connect and syncCalendars all answer hasSameAccount unless an implementation overrides
     * them.
     */
    fun isManagedBy(exchangeCalendarSyncManager: ExchangeCalendarSyncManager2): Boolean = hasSameAccount(exchangeCalendarSyncManager)

    fun connect(exchangeCalendarSyncManager: ExchangeCalendarSyncManager2): Boolean = hasSameAccount(exchangeCalendarSyncManager)

    fun syncCalendars(exchangeCalendarSyncManager: ExchangeCalendarSyncManager2): Boolean = hasSameAccount(exchangeCalendarSyncManager)

    /**
     * The same user on the same server.
     */
    fun hasSameAccount(exchangeCalendarSyncManager: ExchangeCalendarSyncManager2): Boolean =
        username.equals(exchangeCalendarSyncManager.username, ignoreCase = true) && serverUrl == exchangeCalendarSyncManager.serverUrl

    /**
     * A null name or address prints as the word null.
     */
    fun accountDescription(): String = "$username ($serverUrl)"
}
