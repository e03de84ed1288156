/*
 * Keeps the links between messages and labels in a cache keyed by message pk, and creates,
 * updates, queries and deletes them, resolving label names and label lists through the label
 * repository. Lookups by message go through getLinks or getByKey, while lookups by label or by
 * account scan the whole cache with find. updateLabels hands the new label list and the message's
 * current links to ListMerger, with a MailLabelToMessageSync that calls back into this manager.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.common.sync.ListMerger
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.KeyedEntityCache

/**
 * Handles the assignment of labels to messages (Message is assigned Label, or not).
 */
class MailLabelAssignmentsManager(
        val mailObjectsCache: KeyedEntityCache<MailLabelToMessage, Int>,
        private val mailLabelsUtilsCache: MailLabelRepository
) {


    /** Assigns the label to the message. */
    fun assignLabel(message: MailMessage, label: MailLabel, mailUid: Long?) {
        // Only one link per label and message is created; an existing link only gets its UID
        // refreshed.
        val existingLink = getLinks(message.pk).firstOrNull { it.fkMailLabel == label.pk }
        if (existingLink == null) {
            mailObjectsCache.put(MailLabelToMessage(message.fkMailAccount, label.pk, message.pk, mailUid))
        } else {
            // A null UID never overwrites a stored one, and an unchanged UID skips the save.
            if (mailUid != null && existingLink.mailUid != mailUid) {
                existingLink.mailUid = mailUid
                // Save the changed mail UID.
                mailObjectsCache.save(existingLink)
            }
        }

    }


    /**
     * Updates the labels for the message.
     *
     * @param labels New labels that should be associated with this message.
     */
    fun updateLabels(message: MailMessage, labels: List<MailLabel>, filters: List<MailFolderUid>? = null) {

        ListMerger.merge(labels, getLinks(message.pk), MailLabelToMessageSync(message, filters, this))
    }

    fun getLabelByName(mailAccount: Int, name: String, trimBackslash: Boolean): MailLabel? {
        // Example: "\\Inbox" is looked up as "Inbox" with the last flag true, while "Inbox" is
        // looked up with that flag false.
        return if (name.startsWith('\\')) {
            //A leading backslash marks a special label, which is looked up without the backslash.
            mailLabelsUtilsCache.findOrCreateLabel(mailAccount, name.substring(1), true, true)
        } else {
            mailLabelsUtilsCache.findOrCreateLabel(mailAccount, name, true, false)
        }
    }

    /**
     * Returns the labels for the message that are not deleted.
     */
    fun getLabels(message: MailMessage?): List<MailLabel> {
        if (message == null) {
            return emptyList()
        }

        // Any failure is printed and turned into an empty list, whereas getAllLabels lets
        // exceptions through.
        return try {
            getLabelsForMessage(message.pk, message.fkMailAccount, true)
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * Returns all labels for the message.
     */
    fun getAllLabels(message: MailMessage?): List<MailLabel> {
        if (message == null) {
            return emptyList()
        }

        return getLabelsForMessage(message.pk, message.fkMailAccount, false)
    }

    private fun getLabelsForMessage(messagePk: Int?, accountPk: Int, excludeDeleted: Boolean): List<MailLabel> {
        // A null pk yields no links; the second filter also drops any entry filed under the key
        // whose fkMailMessage differs.
        val assignments =
                (messagePk?.let { mailObjectsCache.getByKey(it) } ?: emptyList()).filter { !excludeDeleted || !it.deleted }.filter { messagePk != null && it.fkMailMessage == messagePk }

        if (assignments.isEmpty()) {
            return emptyList()
        }
        // Labels are resolved by pk among the account's labels; links whose label is not found
        // there are dropped.
        val labels = mailLabelsUtilsCache.labelsByAccount(accountPk).associateBy { it.pk }
        return assignments.mapNotNull { labels[it.fkMailLabel] }
    }

    fun getLinks(messagePk: Int?): List<MailLabelToMessage> {
        // Returns a new list, so changes to the returned list do not touch the cache's own list.
        return ArrayList(messagePk?.let { mailObjectsCache.getByKey(it) } ?: emptyList())
    }

    fun getLinksForLabel(label: MailLabel?): List<MailLabelToMessage> {
        return mailObjectsCache.find { matchesLabel(label, it) }
    }

    fun saveLink(obj: MailLabelToMessage) {
        mailObjectsCache.save(obj)
    }

    /**
     * Deletes the label assignments from the database that are associated with the given account.
     */
    fun deleteLinksForAccount(mailAccount: MailAccount) {
        // Database rows go first; then matching entries are removed straight from the in-memory
        // index under a lock on entriesByKey, rather than through remove.
        DatabaseAccess.getInstance().deleteWhere("fkMailAccount=?", MailLabelToMessage::class.java, listOf<Any?>(mailAccount.pk))

        val labelAssignments = mailObjectsCache.find { matchesAccount(mailAccount, it) }
        for (ls in labelAssignments) {
            synchronized(mailObjectsCache.entriesByKey) {
                mailObjectsCache.entriesByKey[mailObjectsCache.keySelector(ls)]?.remove(ls)
            }
        }
    }

    fun removeLinksForMessage(messagePk: Int): Boolean {
        val labelsToRemove = getLinks(messagePk)
        deleteLinks(labelsToRemove)
        // True when the message had at least one link to remove.
        return labelsToRemove.isNotEmpty()
    }

    fun deleteLinks(labelsToRemove: List<MailLabelToMessage>) {
        labelsToRemove.forEach { mailObjectsCache.remove(it) }
    }

    /**
     * Searches only the message's own links by link pk; the result is null if the message has no
     * links or no pk matches.
     */
    fun getLink(messagePk: Int, labelToMessagePk: Int): MailLabelToMessage? = mailObjectsCache.getByKey(messagePk)?.firstOrNull { it.pk == labelToMessagePk }

    fun saveLinks(labelToMessagesToSave: ArrayList<MailLabelToMessage>) {
        labelToMessagesToSave.forEach { mailObjectsCache.save(it) }
    }

    fun purgeDeletedLinks(accountPk: Int) {
        // Only links that are flagged deleted and belong to this account are passed to
        // removeAction.
        mailObjectsCache.find { isDeletedForAccount(accountPk, it) }.forEach { mailObjectsCache.removeAction.invoke(it) }
    }

    private fun matchesLabel(label: MailLabel?, it: MailLabelToMessage): Boolean = label != null && it.fkMailLabel == label.pk

    private fun matchesAccount(mailAccount: MailAccount, it: MailLabelToMessage): Boolean = it.fkMailAccount == mailAccount.pk

    private fun isDeletedForAccount(accountPk: Int, it: MailLabelToMessage): Boolean = it.deleted && it.fkMailAccount == accountPk
}
