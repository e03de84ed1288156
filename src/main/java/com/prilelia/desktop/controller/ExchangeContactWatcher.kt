/*
 * Registers the contacts callback and its sync manager with PushExchangeManager while the object
 * is built; an exception while registering is only printed and the object is still built.
 */
package com.prilelia.desktop.controller

/**
 * Registers the contacts push configuration of an Exchange account with the account's shared
 * streaming subscription.
 */
class ExchangeContactWatcher(manager: ExchangeContactsSync, callback: ExchangeContactWatcherCallback) {
    init {
        try {
            PushExchangeManager.register(callback, manager)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
