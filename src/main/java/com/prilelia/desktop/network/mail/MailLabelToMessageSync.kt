/*
 * Reconciles the label links of one message with a received list of labels, as a SyncCallback
 * whose arguments are cast to MailLabel (received) and MailLabelToMessage (existing). A link is
 * matched to a label by label pk, and the message's UID comes from the folder whose name equals
 * the label name, ignoring case. New links are put into the cache, matched links get their UID
 * rewritten and saved, and unmatched links are removed.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage

class MailLabelToMessageSync(
        private val message: MailMessage,
        private val folders: List<MailFolderUid>?,
        private val mailDb: MailLabelAssignmentsManager) : SyncCallback<Any?, Any?> {
    override fun add(receivedObject: Any?) {
        val label = receivedObject as MailLabel
        // The first folder with a matching name wins; a null folder list or no match gives
        // _UNKNOWN_UID.
        val uid = folders?.firstOrNull { it.foldername.lowercase() == label.name.lowercase() }?.uid ?: MailLabelToMessage._UNKNOWN_UID
        val link = MailLabelToMessage(message.fkMailAccount, label.pk, message.pk, uid)

        mailDb.mailObjectsCache.put(link)
    }

    override fun update(receivedObject: Any?, existingObject: Any?) {
        val label = receivedObject as MailLabel
        val link = existingObject as MailLabelToMessage

        // With several matching folders, each save writes in turn and the last UID stays; with no
        // match the link is left unchanged.
        folders?.filter { it.foldername.lowercase() == label.name.lowercase() }?.forEach {
            link.mailUid = it.uid
            mailDb.mailObjectsCache.save(link)
        }
    }

    override fun delete(existingObject: Any?) {
        val link = existingObject as MailLabelToMessage
        mailDb.mailObjectsCache.remove(link)
    }

    override fun matches(receivedObject: Any?, existingObject: Any?): Boolean {
        val label = receivedObject as MailLabel
        val link = existingObject as MailLabelToMessage
        // Only the label is compared, because every link handled here belongs to the message fixed
        // in the constructor.
        return label.pk == link.fkMailLabel
    }
}
