/*
 * Single-method callback that receives a ContactSyncState describing a contact change.
 */
package com.prilelia.desktop.network.contacts

fun interface ContactChangeListener {
    fun onChanged(state: ContactSyncState)
}
