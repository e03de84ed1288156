/*
 * MailStore holds the in-memory caches of mail data (accounts, snoozes, threads, labels, label
 * links, messages) on top of database-backed stores, and most of them fire the shared
 * changeNotifier. The stores get callbacks from this class, so removing an account or label, or
 * adding or removing a message, also does the matching database cleanup here. saveMessage merges
 * an incoming message with any stored copy before it persists the message, its labels and its
 * attachments. Kotlin runs property initializers and init blocks in textual order, so accounts
 * must stay above the init block, and labels above labelLinks and messages.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.foundation.ChangeListenerManager
import com.prilelia.desktop.foundation.MailListenerRegistry
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAlias
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailImageDownloadAllowedEmail
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailSenderAddress
import com.prilelia.desktop.model.db.mails.MailSnooze
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.model.db.mails.Pop3UID
import com.prilelia.desktop.persistency.BaseEntityStore
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.KeyedEntityCache
import com.prilelia.desktop.persistency.MailMessageRepository
import com.prilelia.desktop.view.AttachmentHelper
import org.apache.commons.lang.StringUtils
import java.util.Collections
import java.util.logging.Logger
import javax.mail.internet.InternetAddress

class MailStore {
    val changeNotifier: ChangeListenerManager = ChangeListenerManager()
    val pendingMessages: MutableList<MailMessage> = Collections.synchronizedList(mutableListOf())
    val messageListener: MailListenerRegistry<MessageListListener, List<MailMessage>> = MessageListNotifier()
    val accountsChangedNotifier: ChangeListenerManager = ChangeListenerManager()

    /**
     * Removing an account from this cache runs onAccountRemoved, which deletes all of that
     * account's related rows and cached items.
     */
    val accounts: MailChangeNotifyingCache<MailAccount> = MailChangeNotifyingCache(
        BaseEntityStore(
            MailAccount::class.java, "ORDER BY sortOrder",
            removeAction = { onAccountRemoved(this, it) }
        ),
        changeNotifier
    )

    /**
     * True when any account has a null or non-zero color, for example colors [0, 0] give false and
     * [0, null] give true.
     */
    var hasColoredAccounts: Boolean = false

    /**
     * This runs after accounts is initialized because it comes later in the class, and it
     * recomputes the flag whenever accountsChangedNotifier fires.
     */
    init {
        refreshColoredAccounts()
        accountsChangedNotifier.addListener { refreshColoredAccounts() }
    }

    fun hasAccounts(): Boolean = accounts.items.isNotEmpty()

    fun hasPop3Accounts(): Boolean = accounts.items.any { it.accountType == MailAccount.MailAccountType.POP3 }

    val snoozes: MailChangeNotifyingCache<MailSnooze> =
        MailChangeNotifyingCache(BaseEntityStore(MailSnooze::class.java), changeNotifier)

    val senderAddresses: MailSenderAddressList = MailSenderAddressList(accounts.items)

    val threads: ThreadStore = ThreadStore(BaseEntityStore(MailThread::class.java))

    /**
     * This label is compared by identity in labelsForFolder, so only this exact instance selects
     * the unified inbox.
     */
    val unifiedInboxLabel: MailLabel = MailLabel("Unified INBOX", "Unified INBOX")

    /**
     * Before a label row is deleted, its message links and Pop3UID rows are deleted.
     */
    val labels: MailLabelRepository = MailLabelRepository(
        BaseEntityStore(
            MailLabel::class.java, "ORDER BY name",
            removeAction = { label -> removeDeletedLabel(label) }
        )
    )

    /**
     * Links are keyed by their message's pk, so a message's links can be looked up by message id.
     */
    val labelLinks: MailLabelAssignmentsManager =
        MailLabelAssignmentsManager(
            KeyedEntityCache(
                MailLabelToMessage::class.java,
                keySelector = {
                    getMessageIdOfLink(it)
                })
            , labels
        )

    private val mailAttachmentCache: AttachmentHelper = AttachmentHelper()
    val imageAllowedEmails: ImageDownloadAllowedEmailCache = ImageDownloadAllowedEmailCache(
        BaseEntityStore(MailImageDownloadAllowedEmail::class.java)
    )

    /**
     * Messages load newest first, adding persists through the private saveMessage, and removing
     * schedules cleanup on the mail executor.
     */
    val messages: MailMessageStore = MailMessageStore(
        MailChangeNotifyingCache(
            MailMessageRepository(
                MailMessage::class.java,
                orderBy = "ORDER BY internalDate DESC",
                addObject = { saveMessage(it) },
                removeObject = { deleteMessage(it) }
            ),
            changeNotifier
        ),
        labelLinks
    )

    private fun refreshColoredAccounts() {
        hasColoredAccounts =
            accounts.items.filter { it.color == null || it.color != 0 }.any()
    }

    fun saveMessage(
        mailAccount: MailAccount, mailMessage: MailMessage, label: MailLabel? = null, uid: Long? =
            null
    ) {
        saveMessage(mailAccount, mailMessage, label, uid, true)
    }

    /**
     * Looks up a stored copy by mailId, then by messageId, then by label and uid, and keeps the
     * first match. It returns without saving when that copy needs upload, is in pendingMessages,
     * or forceSave is false, so with forceSave false only unknown messages are stored.
     */
    fun saveMessage(
        mailAccount: MailAccount,
        mailMessage: MailMessage,
        label: MailLabel?,
        uid: Long?,
        forceSave: Boolean
    ) {
        var dbMessage = mailMessage.mailId?.let {
            messages.findByAccountAndMailId(
                account = mailAccount.pk, mailId = it
            )
        }
        // A null messageId becomes an empty string, which isNotBlank rejects, so that lookup is
        // skipped.
        val msgId = mailMessage.messageId ?: ""
        if (dbMessage == null && StringUtils.isNotBlank(msgId)) {
            dbMessage =
                messages.findByMessageId(mailAccount.pk, msgId)
        }
        if (dbMessage == null && label != null && uid != null) {
            dbMessage = messages.findByLabelAndUid(label, uid)
        }
        if (dbMessage != null && (dbMessage.needsUpload || this.pendingMessages.contains(dbMessage) || !forceSave)) return

        // Reusing the stored pk makes the save update the existing row instead of adding a second
        // one.
        mailMessage.pk = (dbMessage?.pk ?: mailMessage.pk)
        mailMessage.fkMailAccount = (mailAccount.pk)
        // Keeps downloaded body content when the incoming message has only headers.
        if (!mailMessage.isContentDownloaded && dbMessage?.isContentDownloaded == true) {
            mailMessage.takeContentFrom(dbMessage)
        }
        mailMessage.attachmentsCount = mailMessage._attachments?.size ?: 0
        messages.save(mailMessage)
        // The label is merged into the message's current labels and is added only once.
        val labels = labelLinks.getLabels(mailMessage).toMutableList()
        if (label != null && !labels.contains(label)) {
            labels.add(label)
        }
        val labelUids = mutableListOf<MailFolderUid>()
        // A folder UID entry is recorded only when both the label and the uid are known.
        if (label != null && uid != null) {
            label.name.let {
                MailFolderUid(
                    it,
                    uid
                )
            }.let { labelUids.add(it) }
        }
        // Labels are updated before the attachments are saved.
        labelLinks.updateLabels(mailMessage, labels, labelUids)
        AttachmentHelper.saveAttachments(mailMessage)
    }

    private fun removeDeletedLabel(label: MailLabel) {
        DatabaseAccess.getInstance().deleteWhere(
            "fkMailLabel=?", MailLabelToMessage::class.java,
            listOf(label.pk)
        )
        DatabaseAccess.getInstance().deleteWhere(
            "fkMailLabel=?", Pop3UID::class.java,
            listOf(label.pk)
        )
        DatabaseAccess.getInstance().delete(label)
    }

    private fun getMessageIdOfLink(mailLabelToMessage: MailLabelToMessage): Int =
        mailLabelToMessage.fkMailMessage

    fun addMessageToAccount(mailAccount: MailAccount, message: MailMessage) {
        messages.items.notifyUpdated(message)
        changeNotifier.notifyListeners()
    }

    /**
     * Used as the repository's addObject callback; it logs the pk and writes the row.
     */
    private fun saveMessage(message: MailMessage) {
        Logger.getGlobal().info("Saved message ${message.pk}")
        DatabaseAccess.getInstance()
            .save(message)
    }

    // Cleanup of label links and attachments runs on the mail executor.
    private fun deleteMessage(message: MailMessage) {
        // The submit returns at once, so the row may still exist after the cache removal returns.
        MailManager.executor.submit {
            deleteAttachmentsOf(message)
            DatabaseAccess.getInstance().delete(message)
        }
    }

    /**
     * Attachment rows are deleted only when removeLinksForMessage reports true.
     */
    private fun deleteAttachmentsOf(message: MailMessage) {
        if (labelLinks.removeLinksForMessage(message.pk)) {
            DatabaseAccess.getInstance().deleteWhere(
                "fkMailMessage=?", MailAttachment::class.java,
                listOf(message.pk)
            )
        }
    }

    /**
     * Takes the first parsed address and matches it against every address in each account's
     * emailaddress field, then against the stored sender addresses. A parse error is printed and
     * gives false, and so does an input that parses to no addresses.
     */
    fun isKnownSender(email: String?): Boolean {
        try {
            val addresses = InternetAddress.parse(email)
            if (addresses.isNotEmpty()) {
                val dest = addresses[0]
                val address = dest.address
                accounts.items.forEach { iterateAccount ->
                    InternetAddress.parse(iterateAccount.emailaddress).forEach {
                        if (it.address == address) {
                            return true
                        }
                    }
                }
                return senderAddresses.senderAddresses.any { it.emailaddress == address }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    companion object {
        /**
         * Deletes the account row, then threads, messages, label links, labels, sender addresses
         * and aliases. Each list is filtered and its rows deleted while holding that list's lock,
         * so readers that lock the same list see both steps together.
         */
        private fun onAccountRemoved(mailStore: MailStore, mailAccount: MailAccount) {
            DatabaseAccess.getInstance().delete(mailAccount)
            synchronized(mailStore.threads.items) {
                mailStore.threads.items.removeIf { isThreadOfAccount(mailAccount, it) }
                DatabaseAccess.getInstance().deleteWhere(
                    "fkMailAccount=?",
                    MailThread::class.java,
                    listOf(mailAccount.pk)
                )
            }
            synchronized(mailStore.messages.items) {
                mailStore.messages.items.removeIf { isMessageOfAccount(mailAccount, it) }
                DatabaseAccess.getInstance().deleteWhere(
                    "fkMailAccount=?", MailMessage::class.java,
                    listOf(mailAccount.pk)
                )
            }
            // Links are removed before the labels they point to.
            mailStore.labelLinks.deleteLinksForAccount(mailAccount)
            synchronized(mailStore.labels.items) {
                mailStore.labels.items.removeIf { isLabelOfAccount(mailAccount, it) }
                DatabaseAccess.getInstance().deleteWhere(
                    "fkMailAccount=?", MailLabel::class.java,
                    listOf(mailAccount.pk)
                )
            }
            synchronized(mailStore.senderAddresses.senderAddresses) {
                mailStore.senderAddresses.senderAddresses.removeIf {
                    isSenderOfAccount(
                        mailAccount,
                        it
                    )
                }
                DatabaseAccess.getInstance().deleteWhere(
                    "fkMailAccount=?", MailSenderAddress::class.java,
                    listOf(mailAccount.pk)
                )
            }
            DatabaseAccess.getInstance().deleteWhere(
                "fkMailAccount=?", MailAlias::class.java,
                listOf(mailAccount.pk)
            )
        }

        private fun isThreadOfAccount(
            mailAccount: MailAccount,
            mailMessage: MailThread
        ): Boolean = mailMessage.fkMailAccount == mailAccount.pk

        private fun isMessageOfAccount(
            mailAccount: MailAccount,
            mailMessage: MailMessage
        ): Boolean = mailMessage.fkMailAccount == mailAccount.pk

        private fun isLabelOfAccount(
            mailAccount: MailAccount,
            mailLabel: MailLabel
        ): Boolean = mailLabel.fkMailAccount == mailAccount.pk

        private fun isSenderOfAccount(
            mailAccount: MailAccount,
            it: MailSenderAddress
        ): Boolean = it.fkMailAccount == mailAccount.pk

        /**
         * For the unified inbox instance, this returns every label flagged
         * isInboxFolderForUnifiedInbox. For any other label it returns a one-element list, and for
         * null an empty list.
         */
        @JvmStatic
        fun labelsForFolder(label: MailLabel?) =
            if (label === MailManager.store.unifiedInboxLabel) {
                MailManager.store.labels.items.filter { it.isInboxFolderForUnifiedInbox }
            } else {
                label?.let { listOf(it) } ?: listOf()
            }

        /**
         * True only with two or more accounts.
         */
        @JvmStatic
        fun hasMultipleAccounts() = MailManager.store.accounts.items.size > 1
    }
}
