/*
 * Watches the default Inbox folder and answers each change by queueing a sync of the one inbox
 * label given at construction.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.exchange.ExchangeMailSync
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.SyncOptions
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.property.complex.FolderId

/**
 * Push configuration for the inbox of an Exchange mail account: a change event syncs the inbox
 * label of the account.
 */
class ExchangeInboxFolderConfiguration(private val exchangeMailSync: ExchangeMailSync, private val inboxLabel: MailLabel) :
    PushExchangeConfiguration {

    override fun getFolderIds(): MutableList<FolderId> = mutableListOf(FolderId(WellKnownFolderName.Inbox))

    override fun onFolderChanged(folderEvent: FolderEvent) {
        // Queued on the mail manager's executor so the event thread returns at once; the event's
        // folder id is not read, so every event syncs the same label.
        MailManager.executor.submit {
            MailManager.syncAll(null, SyncOptions(inboxLabel))
        }
    }
}
