/*
 * Tracks the folders that are watched for the label shown in the mail view. Selecting a label
 * first re-registers every recorded watcher by folder name. Then each folder label of the new
 * label is watched with a listener that forwards changes to the callback, and that watcher is
 * recorded.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailStore

class MailFolderMonitor(private val changeDetectedListener: (MailFolderChangeType, MailLabel) -> Unit) {

    private val watchers = mutableListOf<MonitoredFolder>()
    private var selectedLabel: MailLabel? = null

    fun selectLabel(label: MailLabel?) {
        watchers.forEach { MailManager.watchFolderByName(it.mailAccount, it.mailLabel.name, it.watcherInterface) }

        this.selectedLabel = label

        if (label != null)
            MailStore.labelsForFolder(label).forEach {
                // A label whose account is not in the store is skipped.
                val account = MailManager.store.accounts.findByPk(it.fkMailAccount) ?: return@forEach
                val listener = ImapFolderListener(account, it, changeDetectedListener)
                MailManager.watchFolder(account, it, listener)
                watchers.add(MonitoredFolder(it, account, listener))
            }
    }

}
