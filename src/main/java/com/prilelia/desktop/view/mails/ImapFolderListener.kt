/*
 * Keeps the mail store in step with one watched IMAP folder of one account. Each added, changed or
 * removed message is synced into the store. The change is then reported, with its change type and
 * the label, to the optional callback. The live folder arrives through onFolderChanged and is used
 * only when messages are removed.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.SyncOptions
import com.sun.mail.imap.IMAPFolder
import javax.mail.event.MessageChangedEvent
import javax.mail.event.MessageCountEvent

/**
 * Syncs each change of the watched folder into the store, then tells onChange, when given.
 */
class ImapFolderListener(private val selectedAccount: MailAccount, private val selectedFolder: MailLabel,
                         private val onChange: ((MailFolderChangeType, MailLabel) -> Unit)? = null) : MailFolderListener {

    /**
     * Stays null until onFolderChanged runs, and messagesRemoved passes it on as it is.
     */
    private var folder: IMAPFolder? = null

    override fun onFolderChanged(folder: IMAPFolder?) {
        this.folder = folder
    }

    override fun messagesAdded(e: MessageCountEvent?) {
        MailManager.syncImapMessagesForFolder(selectedAccount, e?.messages, selectedFolder)
        onChange?.invoke(MailFolderChangeType.MESSAGE_COUNT, selectedFolder)
    }

    override fun messageChanged(e: MessageChangedEvent) {
        val message = e.message
        // Flag and envelope changes set their matching reload flags, and any other change type
        // reloads with both flags false.
        MailManager.reloadImapMessage(selectedAccount, message, e.messageChangeType == MessageChangedEvent.FLAGS_CHANGED, e.messageChangeType == MessageChangedEvent.ENVELOPE_CHANGED, false, selectedFolder)
        onChange?.invoke(MailFolderChangeType.MESSAGE_FLAGS, selectedFolder)
    }

    override fun messagesRemoved(e: MessageCountEvent?) {
        try {
            MailManager.syncImapMessages(selectedAccount, e?.messages, selectedFolder, folder)
        } catch(x: Exception) {
            // Sync all instead
            Thread {
                // This runs on a new thread, so onChange below fires before the full sync of the
                // label finishes.
                reloadLabel()
            }.start()
        }
        onChange?.invoke(MailFolderChangeType.MESSAGE_COUNT, selectedFolder)
    }

    private fun reloadLabel() {
        MailManager.syncAll(syncParams = SyncOptions(selectedFolder))
    }

}
