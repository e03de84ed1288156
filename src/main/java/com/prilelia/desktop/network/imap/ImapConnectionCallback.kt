package com.prilelia.desktop.network.imap

import javax.mail.Store

/**
 * Told when IMAPSync.getStore has connected to the server.
 */
open class ImapConnectionCallback {
    open fun onConnected(store: Store) {
    }
}
