/*
 * Gives a synced item the id that both sides use to match it.
 */
package com.prilelia.desktop.network.calengooserver.localsync

/**
 * An item that the local sync server exchanges with the phone app, known on both sides by its sync id.
 */
interface SyncItem {
    var syncID: String?
}
