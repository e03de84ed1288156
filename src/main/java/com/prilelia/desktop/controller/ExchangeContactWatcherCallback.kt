/*
 * Watches the mailbox's default Contacts folder and answers each folder event with a contact sync
 * limited to the folder that event names.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.network.contacts.ContactSyncState
import com.prilelia.desktop.view.modularlayout.ViewContext
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.property.complex.FolderId
import java.util.logging.Logger

/**
 * Push configuration for the Exchange contacts: a change in a contact folder syncs that folder.
 */
class ExchangeContactWatcherCallback(private val manager: ExchangeContactsSync, private val programSettings: ViewContext) : PushExchangeConfiguration {

    override fun getFolderIds(): MutableList<FolderId> = mutableListOf(FolderId(WellKnownFolderName.Contacts))

    override fun onFolderChanged(folderEvent: FolderEvent) {
        Logger.getGlobal().info("Exchange contacts changed")
        // A fresh ContactSyncState per event, so nothing of an earlier sync carries over; the sync
        // runs on the thread delivering the event.
        manager.syncContacts(ExchangeFolderRef(folderEvent.folderId), ContactSyncState())
    }
}
