/*
 * Reconciles one account's stored MailLabel rows with labels received from Gmail, as a
 * SyncCallback whose arguments are cast to GMailLabels.GMailLabel (received) and MailLabel
 * (existing). Pairs are matched by Gmail label id, and matched rows are refreshed and saved
 * through the repository. Unmatched remote labels are appended to the repository's items list, and
 * unmatched local labels are removed from it.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.json.GMailLabels

class GMailLabelSync(
        private val account: MailAccount,
        private val labelRepo: MailLabelRepository) : SyncCallback<Any?, Any?> {

    override fun add(receivedObject: Any?) {
        val remote = receivedObject as GMailLabels.GMailLabel

        // Any type string other than the SYSTEM typename becomes a USER label.
        val callType = if (MailLabel.LabelType.SYSTEM.typename == remote.type) {
            MailLabel.LabelType.SYSTEM
        } else {
            MailLabel.LabelType.USER
        }

        // The Gmail id fills the label column that matches() compares later, and account.pk ties
        // the row to this account.
        labelRepo.items.add(MailLabel(account.pk, remote.id, remote.name, callType))
    }

    override fun update(receivedObject: Any?, existingObject: Any?) {
        val remote = receivedObject as GMailLabels.GMailLabel
        val dbObj = existingObject as MailLabel

        dbObj.name = remote.name
        dbObj.messageListVisibility = remote.messageListVisibility
        dbObj.labelListVisibility = remote.labelListVisibility
        dbObj.type = remote.type
        dbObj.pathSeparator = "/"
        dbObj.folderType = 3
        // Counters are overwritten only when Gmail supplies them, so a null count keeps the stored
        // value.
        remote.messagesTotal?.let { dbObj.messagesTotal = it }
        remote.messagesUnread?.let { dbObj.messagesUnread = it }
        remote.threadsTotal?.let { dbObj.threadsTotal = it }
        remote.threadsUnread?.let { dbObj.threadsUnread = it }

        labelRepo.saveLabel(dbObj)
    }

    override fun delete(existingObject: Any?) {
        val local = existingObject as MailLabel
        labelRepo.items.remove(local)
    }

    /**
     * Matching on id rather than name lets a renamed label update its row instead of being added
     * again.
     */
    override fun matches(receivedObject: Any?, existingObject: Any?): Boolean {
        val remote = receivedObject as GMailLabels.GMailLabel
        val local = existingObject as MailLabel

        return remote.id == local.label
    }
}
