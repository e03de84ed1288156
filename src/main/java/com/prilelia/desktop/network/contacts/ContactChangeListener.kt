package com.prilelia.desktop.network.contacts

interface ContactChangeListener {
    /**
     * Receives the flags collected by the sync.
     */
    fun onChanged(state: ContactSyncState)
}
