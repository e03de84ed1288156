/*
 * Delegates storage to a wrapped EntityStore of mail messages and adds linear-scan lookups over
 * its item list, label queries through MailLabelAssignmentsManager links, and thread
 * reconstruction. Most scans hold the items list's monitor or copy the list first, to cope with
 * concurrent writers. findByAccountAndMailId instead retries under the lock after a
 * ConcurrentModificationException. collectThread gathers a mail's thread from MailManager's global
 * message store by matching ids, reply and reference fields and the sender, then sorts the result
 * by date.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThreadCollector
import com.prilelia.desktop.persistency.EntityStore
import com.prilelia.desktop.persistency.ObservableEntityList
import com.sun.javafx.collections.ObservableListWrapper
import javafx.beans.property.BooleanProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import org.apache.commons.lang.StringUtils
import java.util.ConcurrentModificationException

class MailMessageStore (private val cache: EntityStore<MailMessage>, val labelToMessage: MailLabelAssignmentsManager) : EntityStore<MailMessage> {


    override val items: ObservableEntityList<MailMessage>
        get() = cache.items

    override fun findByPk(pk: Int): MailMessage? {
        return cache.findByPk(pk)
    }

    override fun save(item: MailMessage) {
        return cache.save(item)
    }

    override fun persist(item: MailMessage) {
        return cache.persist(item)
    }

    /**
     * Returns the first message of this account with a matching mailId, or null for a null mailId.
     * The first scan runs without a lock; if it throws ConcurrentModificationException, the scan
     * is repeated while holding the items monitor.
     */
    fun findByAccountAndMailId(account: Int, mailId: String?): MailMessage? {
        try {
            mailId?.let {
                return items.firstOrNull { it.fkMailAccount == account && it.mailId == mailId }
            }
            return null
        } catch (e: ConcurrentModificationException) {
            synchronized(items) {
                mailId?.let {
                    return items.firstOrNull { it.fkMailAccount == account && it.mailId == mailId }
                }
            }
            return null
        }
    }

    /**
     * A null pk searches all accounts, so only the first match is returned when several accounts
     * share a messageId; a null messageId returns null without scanning or locking.
     */
    fun findByMessageId(pk: Int?, messageId: String?): MailMessage? {
        messageId?.let {
            synchronized(items) {
                return items.firstOrNull {
                    (pk === null || it.fkMailAccount == pk) && it.messageId == messageId
                }
            }
        }
        return null
    }

    /**
     * Returns a copied list of every message with that mailId; a null mailId gives an empty list
     * without locking.
     */
    fun findAllByMailId(pk: Int?, mailId: String?): List<MailMessage> {
        mailId?.let {
            synchronized(items) {
                return items.filter { it.mailId == mailId }.toList()
            }
        }
        return listOf()
    }

    /**
     * Finds the first assignment link of the label whose mailUid equals uid and resolves its
     * fkMailMessage through findByPk; no such link, or a null message key, yields null.
     */
    fun findByLabelAndUid(label: MailLabel?, uid: Long?): MailMessage? {
        labelToMessage.getLinksForLabel(label).firstOrNull { it.mailUid == uid }?.fkMailMessage?.let {
            return findByPk(it)
        }
        return null
    }

    /**
     * Builds a new snapshot list rather than a live view, so later changes to items or links do
     * not show in it; every path here returns a non-null list.
     */
    fun messagesForLabel(label: MailLabel?): ObservableList<MailMessage>? {
        if (label == null) {
            return FXCollections.emptyObservableList()
        } else {
            val links = labelToMessage.getLinksForLabel(label)
            // Keeps only non-deleted links whose fkMailLabel matches this label's pk, and puts
            // their message keys in a HashSet so the filter below checks membership in constant
            // time.
            val pks = synchronized(links) {
                links.filter { !it.deleted && it.fkMailLabel == label.pk }.map { it.fkMailMessage }.toHashSet()
            }
            synchronized(items) {
                return ObservableListWrapper(items.filter { pks.contains(it.pk) }.toMutableList())
            }
        }
    }

    /**
     * Copies items into an ArrayList before filtering, so the filter runs over a private snapshot.
     * If the copy itself hits a ConcurrentModificationException it is tried once more; a second
     * failure propagates.
     */
    fun messagesNeedingUpload(account: MailAccount): List<MailMessage> {
        try {
            return ArrayList<MailMessage>(items).filter {
                it.fkMailAccount == account.pk && it.needsUpload
            }
        } catch (e: ConcurrentModificationException) {
            return ArrayList<MailMessage>(items).filter {
                it.fkMailAccount == account.pk && it.needsUpload
            }
        }
    }

    override fun saveAll(mailsToSave: List<MailMessage>) {
        return cache.saveAll(mailsToSave)
    }

    companion object {
        /**
         * Sammelt in dieser ObservableList alle Mails, die im gleichen Thread wie diese Quell-Mail stecken.
         */
        @JvmStatic
        fun collectThread(mail: MailMessage, continueDownloadOfRelatedMessages: BooleanProperty): javafx.collections.ObservableList<MailMessage> {
            // threadMails is the result list and starts with the source mail alone. Related mails
            // are added through the MailThreadCollector built on it, and threadMails is what gets
            // seeded, sorted and returned.
            val threadMails = ObservableListWrapper<MailMessage>(ArrayList())
            threadMails.add(mail)
            val relatedMails = MailThreadCollector(threadMails)
            // With the flag off, the result holds only the source mail and no scan of the global
            // store takes place.
            if (!continueDownloadOfRelatedMessages.get()) return threadMails

            val mailReferencesList = mail.getMailReferencesList().map { it.trim() }
            val addedIds = HashSet<String>() // Hier landen alle messageIds, die schon in der Thread-Liste stehen

            // Seeds the seen-set with the source's own id, so the traversal in step 3 does not add
            // the source mail again.
            addedIds.add(mail.messageId ?: "");

            // The whole search holds the global message list's monitor, so writers that
            // synchronize on it wait until steps 1 to 3 finish. Steps 1 and 2 each iterate the
            // list once, so cost grows linearly with the store size plus the traversal.
            synchronized(MailManager.store.messages.items) {
                // (1) Alle Mails desselben Accounts, nach messageId:
                val allByIds = HashMap<String, MailMessage>().also { ids ->
                    MailManager.store.messages.items.forEach { txtmail1 ->
                        if (txtmail1.fkMailAccount == mail.fkMailAccount) {
                            // Blank ids are skipped. If two same-account mails share an id, the
                            // later one in list order takes the map slot.
                            if (!txtmail1.messageId.isNullOrBlank()) {
                                ids.put(txtmail1.messageId!!, txtmail1)
                            }
                        }
                    }
                }

                // (2) Alle Mails, die irgendetwas auf unsere Mail oder untereinander verweisen:
                // anotherMessageId --> [ messageId1, messageId2 ] bedeutet: diese beiden Mails (messageId1 und messageId2) haben in In-Reply-To anotherMessageId.
                val refTo = HashMap<String, MutableList<MailMessage>>();
                MailManager.store.messages.items.forEach { txtmail2 ->
                    if (txtmail2.fkMailAccount == mail.fkMailAccount) {

                        if (!txtmail2.mailInReplyTo.isNullOrBlank()) {
                            // Groups every same-account mail under the id it replies to; for
                            // example, B and C both replying to A give refTo[A] = [B, C], which
                            // step 3 uses to walk from A down to its replies.
                            refTo.getOrPut(txtmail2.mailInReplyTo!!) { mutableListOf() }
                                    .add(txtmail2);
                        }

                        // A mail counts as directly related if its raw References string contains
                        // the source id as a substring, if it replies to the source, if the source
                        // replies to it, if the sender matches ignoring case, or if the source's
                        // trimmed reference list names it.
                        if (mail.messageId?.let { txtmail2.mailReferences?.contains(it) } == true
                                || (!txtmail2.mailInReplyTo.isNullOrBlank() && txtmail2.mailInReplyTo == mail.messageId)
                                || (!txtmail2.messageId.isNullOrBlank() && txtmail2.messageId == mail.mailInReplyTo)
                                || StringUtils.equalsIgnoreCase(txtmail2.mailFrom, mail.mailFrom)
                                || mailReferencesList.contains(txtmail2.messageId)) {
                            // Message-Id nur wenn nicht gleich unserem
                            if (txtmail2.messageId != mail.messageId) {
                                // Mails whose id equals the source's are not added, which excludes
                                // the source itself. Two null ids also compare equal, so an
                                // id-less match is skipped when the source has no id either.
                                relatedMails.add(txtmail2)
                                if (!txtmail2.messageId.isNullOrBlank()) {
                                    addedIds.add(txtmail2.messageId!!)
                                }
                            }
                        }
                    }
                }


                // (3) Nachbar-Verfahren

                val toInvestigate = ArrayDeque<MailMessage>()

                // Wir scannen zuerst die direkten Ergebnisse aus Antworten.
                toInvestigate.addAll(threadMails.filter { !it.messageId.isNullOrBlank() })

                // Breadth-first walk where each candidate pulls in its replies, its In-Reply-To
                // parent and every mail its References name. Because an id enters addedIds before
                // its mail is queued, each id is queued at most once, so the loop ends even when
                // replies form a cycle.
                while (!toInvestigate.isEmpty()) {
                    val candidate = toInvestigate.removeFirst()
                    if (!candidate.messageId.isNullOrBlank()) {

                        // Alle, die auf diese Mail antworten:
                        refTo[candidate.messageId!!]?.let {
                            for (savedTxtMail in it) {
                                val messageId = savedTxtMail.messageId ?: "";
                                if (!addedIds.contains(messageId)) {
                                    relatedMails.add(savedTxtMail)
                                    addedIds.add(savedTxtMail.messageId ?: "")
                                    toInvestigate.add(savedTxtMail)
                                }
                            }
                        }

                        if (!candidate.mailInReplyTo.isNullOrBlank()) {
                            // The parent is looked up by id among the same-account mails collected
                            // in step 1; parents missing from the store are not followed.
                            val savedKnownMail = allByIds.get(candidate.mailInReplyTo)
                            if (savedKnownMail != null) {
                                val messageId = savedKnownMail.messageId ?: "";
                                if (!addedIds.contains(messageId)) {
                                    // Die Mail mit dem richtigen Account?
                                    if (savedKnownMail.fkMailAccount == mail.fkMailAccount) {
                                        relatedMails.add(savedKnownMail)
                                        addedIds.add(savedKnownMail.messageId ?: "")
                                        toInvestigate.add(savedKnownMail)
                                    }
                                }
                            }
                        }

                        if (!candidate.mailReferences.isNullOrBlank()) {
                            // Die Referenzen dieser Mail durchsehen
                            candidate.mailReferences!!.split(",").map { it.trim() }.forEach {
                                allByIds.get(it)?.let { savedKnownMail ->
                                    val messageId = savedKnownMail.messageId ?: "";
                                    if (!addedIds.contains(messageId)) {
                                        // Die Mail mit dem richtigen Account?
                                        if (savedKnownMail.fkMailAccount == mail.fkMailAccount) {
                                            relatedMails.add(savedKnownMail)
                                            addedIds.add(savedKnownMail.messageId ?: "")
                                            toInvestigate.add(savedKnownMail)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Sorts by date only when there are at least two mails; do-while(false) serves as a
            // block that break can leave early.
            do {
                if (threadMails.size <= 1) break;
                threadMails.sortWith(MailMessageDateComparator())
            } while (false);

            return threadMails;
        }
    }
}
