/*
 * Keeps one subscription listener per Exchange account for the whole process and attaches each
 * push configuration to it. Every registration runs under the lock of the subscription list, so
 * lookup, creation and subscribing are serialized.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ExchangeCalendarSyncManager2

object PushExchangeManager {

    private val subscriptions = mutableListOf<ExchangeSubscriptionListener>()

    @JvmStatic
    fun register(pushExchangeConfiguration: PushExchangeConfiguration, exchangeCalendarSyncManager: ExchangeCalendarSyncManager2) {
        synchronized(subscriptions) {
            // Accounts are matched with hasSameAccount, so a second configuration for the same
            // account reuses the existing listener.
            var subscription = subscriptions.find {
                it.exchangeConnection.hasSameAccount(exchangeCalendarSyncManager)
            }
            if(subscription==null) {
                subscription = ExchangeSubscriptionListener(exchangeCalendarSyncManager)
                subscriptions.add(subscription)
            }
            val folders = subscription.resolveFolderIds(pushExchangeConfiguration)
            subscription.listeners.add(PushListener(pushExchangeConfiguration, folders, true))
            // Opens a connection only if the listener has none yet; otherwise the new
            // configuration just joins the listener list.
            subscription.subscribe()
        }
    }
}
