/*
 * Registration happens entirely in the constructor, which passes both arguments to
 * PushExchangeManager and keeps neither as a field.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ExchangeCalendarSyncManager2

/**
 * Registers a push configuration of an Exchange sync, so the sync hears of changes on the server.
 */
class PushExchangeListener(syncManager: ExchangeCalendarSyncManager2, configuration: PushExchangeConfiguration) {
    init {
        PushExchangeManager.register(configuration, syncManager)
    }
}
