/*
 * Keeps a local mail store in step with a Gmail account through the GMailApi calls and a
 * per-account history id. syncMails first merges labels, then runs fullSync when no history id is
 * stored; otherwise it replays the server's history records onto local messages, label links and
 * threads, and finally stores the new history id. Sender aliases are merged by syncAliases, with
 * this class serving as the ListMerger callback (add, delete, matches, update) that turns send-as
 * entries into MailAlias rows. Going the other way, uploadChanges sends locally flagged label
 * changes and deletions to the server. Messages are fetched on demand by id and cached in the
 * store.
 */
package com.prilelia.desktop.network.gmail

import app.color.ColorUtils
import com.prilelia.common.sync.ListMerger
import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAlias
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.model.json.GMailHistory
import com.prilelia.desktop.model.json.GMailSendAs
import com.prilelia.desktop.model.json.GMailUserMessage
import com.prilelia.desktop.network.mail.GMailLabelSync
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailStore
import com.prilelia.desktop.network.mail.MailSyncAdapter
import com.prilelia.desktop.network.mail.ProgressListener
import com.prilelia.desktop.network.mail.SyncOptions
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.mails.MailFolderListener
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import java.io.IOException
import java.io.OutputStream
import java.util.logging.Logger
import javafx.beans.property.BooleanProperty
import javafx.collections.ObservableList
import org.apache.commons.lang.StringUtils

/**
 * Adapter bound to one account; every store lookup it makes is filtered by account.pk, so one
 * instance only reads and writes that account's rows. The SyncCallback type arguments are Any?, so
 * the callback methods cast their arguments to GMailSendAs.SendAs and MailAlias and throw
 * ClassCastException on other types.
 */
class GMailSyncAdapter(val account: MailAccount, private val storage: MailStore) : SyncCallback<Any?, Any?>,
    MailSyncAdapter {
    override fun setRead(
        message: MailMessage,
        read: Boolean,
    ) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun setStarred(
        message: MailMessage,
        starred: Boolean,
    ) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun searchMessages(
        text: String,
        label: MailLabel,
        afterUpdate: Runnable?,
    ): ObservableList<MailMessage> {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    fun moveToLabel(
        mailMessage: MailMessage,
        folderLabel: MailLabel,
    ) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun writeMessage(
        mailMessage: MailMessage,
        outputStream: OutputStream,
    ) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun deleteLabel(label: MailLabel) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    fun getLabelByName(labelName: String): MailLabel {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun renameLabel(
        label: MailLabel,
        newName: String,
    ) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun sendMessage(
        mailAccount: MailAccount,
        mailMessage: MailMessage,
        replyTo: MailMessage?,
        forwardedFromThread: MailThread?,
        statusChange: ((MailManager.SendingPhase) -> Unit)?,
    ): MailMessage? {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun setRead(messages: List<MailMessage>, read: Boolean) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun deleteMessages(messages: List<MailMessage>) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun assignLabel(
        msg: MailMessage,
        targetLabel: MailLabel?,
    ) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun setFlagged(
        message: MailMessage,
        flag: Boolean,
    ) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun syncLabel(mailLabel: MailLabel) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun loadMessage(
        mailMessage: MailMessage,
        folder: String,
        loadEmailParts: MailManager.LoadMailParts,
        ignoreLoadingError: Boolean,
    ): MailMessage {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    /**
     * Rebuilds the account's threads from scratch. All stored threads for the account are dropped
     * first, then each listed thread is fetched in full, its messages are saved with their label
     * links, and the thread is added back. Setting historyId from the first listed thread means
     * the next syncMails call takes the incremental path; if the list is empty, historyId stays
     * null and the next call runs a full sync again.
     */
    @Synchronized
    private fun fullSync(
        progressView: SyncMailsProgressView?,
        syncParams: SyncOptions,
    ) {
        syncAliases()

        val accessToken = getAccessToken(account)
        // collection of threads to store in database

        val threads = GMailApi.listThreads(accessToken, 30)

        progressView?.addMessage("Full sync")

        // Clearing before the loop means a failure partway leaves only the threads fetched so far.
        storage.threads.items.removeIf { it.fkMailAccount == account.pk }

        for (threadId in threads) {
            if (threadId.id != null) {
                val fullThread = GMailApi.getThread(accessToken, threadId.id!!)
                progressView?.addMessage(fullThread.snippet)
                fullThread.messages?.forEach {
                    val mailMessage = it.asMailMessage(account)
                    DatabaseAccess.getInstance().save(mailMessage)
                    val labels = storage.labels.getLabelsByIds(it.labelIds!!, account.pk)
                    storage.labelLinks.updateLabels(mailMessage, labels)
                }
                storage.threads.items.add(fullThread.asMailThread(account))
            }
        }

        if (threads.isNotEmpty()) {
            account.historyId = threads[0].historyId
            storage.accounts.save(account)
        }
    }

    /**
     * Both sync methods lock on this adapter; fullSync is entered from here while the lock is
     * already held, which works because JVM monitors are reentrant.
     */
    @Synchronized
    override fun syncMails(
        progressView: SyncMailsProgressView?,
        syncParams: SyncOptions,
    ) {
        val accessToken = getAccessToken(account)

        val labels = GMailApi.fetchLabels(getAccessToken(account))
        // Labels are merged before messages so that the getLabelsByIds calls below can resolve the
        // server's label ids to local labels.
        ListMerger.merge(labels.labels, storage.labels.labelsByAccount(account.pk), GMailLabelSync(account, storage.labels))

        if (account.historyId == null) {
            return fullSync(progressView, syncParams)
        }

        // ids of the messages downloaded during this sync
        val threadIds = mutableListOf<String>()

        val history = GMailApi.listHistory(accessToken, account.historyId, 500)

        for (item in history.history) {
            item.messages?.forEach {
            }
            // For each added message, drafts are fetched through the draft endpoint and everything
            // else through the message endpoint. A result without an id is ignored. A saved
            // message whose thread is not yet stored locally also causes that thread to be
            // fetched.
            item.messagesAdded?.forEach {
                if (it.message == null) return@forEach
                val messageId = it.message!!.id!!
                if (!threadIds.contains(messageId)) {
                    try {
                        val labelList =
                            if (it.message!!.labelIds?.contains("DRAFT") == true) {
                                GMailApi.getDraft(accessToken, messageId)
                            } else {
                                GMailApi.getMessage(accessToken, messageId)
                            }
                        if (labelList.id != null) {
                            Logger.getGlobal().info("Downloaded: " + labelList.snippet)
                            progressView?.addMessage(labelList.snippet)
                            val message = labelList.asMailMessage(account)
                            storage.saveMessage(account, message)

                            labelList.labelIds?.let { labelIds ->
                                val labels = storage.labels.getLabelsByIds(labelIds, account.pk)
                                storage.labelLinks.updateLabels(message, labels)
                            }
                            threadIds.add(labelList.id!!)
                            if (labelList.threadId != null &&
                                storage.threads.items.filter { it.fkMailAccount == account.pk && it.threadId == labelList.threadId }.firstOrNull() == null
                            ) {
                                // need to fetch a new thread from remote
                                val thread = GMailApi.getThread(accessToken, labelList.threadId!!)
                                storage.threads.items.add(thread.asMailThread(account))
                            }
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        // A message deleted since this history was written answers 404 and is skipped.
                        if (e.message?.startsWith("HTTP 404") != true) throw e
                    }
                }
            }
            // A local message is removed only when its account, mail id and thread id all match
            // the deleted entry; see matchesMessage.
            item.messagesDeleted?.forEach {
                storage.messages.items.removeIf { msg -> matchesMessage(this, it, msg) }
            }
            // New labels are appended to the labels already linked, so the link list becomes the
            // union. For example, links {INBOX} plus added {STARRED} gives {STARRED, INBOX}. A
            // label that is already linked ends up in the list twice and is passed to updateLabels
            // as is. Messages not stored locally are skipped.
            item.labelsAdded?.forEach {label ->
                val message = storage.messages.findByAccountAndMailId(account.pk, label.message?.id) ?: return@forEach
                val labels = mutableListOf<MailLabel>()
                labels.addAll(storage.labels.getLabelsByIds(label.labelIds!!, account.pk))
                labels.addAll(storage.labelLinks.getLabels(message))
                storage.labelLinks.updateLabels(message, labels)
            }
            // Removal starts from the current links and drops the removed labels by MailLabel
            // equality. For example, links {INBOX, UNREAD} with UNREAD removed leaves {INBOX}.
            item.labelsRemoved?.forEach {label ->
                val message = storage.messages.findByAccountAndMailId(account.pk, label.message?.id) ?: return@forEach
                val labels = mutableListOf<MailLabel>()
                labels.addAll(storage.labelLinks.getLabels(message))
                labels.removeAll(storage.labels.getLabelsByIds(label.labelIds!!, account.pk))
                storage.labelLinks.updateLabels(message, labels)
            }
        }

        // The history id is stored only after every item has been applied. If anything is thrown
        // earlier, the old id is kept and the same history is read again
        // on the next sync.
        account.historyId = history.historyId
        storage.accounts.save(account)
    }

    fun resetState() {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun setImportant(
        message: MailMessage,
        important: Boolean,
    ) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    override fun watchFolder(
        folder: MailLabel,
        watcherInterface: MailFolderListener,
    ) {
    }

    override fun watchFolderByName(
        folderName: String,
        watcherInterface: MailFolderListener,
    ) {
    }

    /**
     * Looks up the thread in the given store and fetches and saves it from the server when it is
     * missing or has no message id list. Each id is then resolved through getOrFetchMessage, which
     * uses this adapter's own account and store rather than the parameters.
     */
    fun getThreadMessages(
        mailAccount: MailAccount,
        threadId: String,
        mailStorage: MailStore,
    ): List<MailMessage> {
        val messages = mutableListOf<MailMessage>()
        var thread =
            mailStorage.threads.items.filter { it.fkMailAccount == mailAccount.pk && it.threadId == threadId }
                .firstOrNull()
        if (thread?.messageIds == null) {
            val accessToken = getAccessToken(mailAccount)
            thread = GMailApi.getThread(accessToken, threadId).asMailThread(mailAccount)
            mailStorage.threads.save(thread)
        }

        // messageIds is a single space-separated string. For example, "a b c" gives three ids; if
        // fetching b throws IOException, the result is [a, c].
        val ids = thread?.messageIds?.split(" ") ?: emptyList()
        for (messageId in ids) {
            try {
                messages.add(getOrFetchMessage(messageId))
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return messages
    }

    /**
     * Store first, server second. A message fetched from the server is saved, so the next call for
     * the same id is answered locally.
     */
    private fun getOrFetchMessage(messageId: String): MailMessage {
        var message = storage.messages.findByAccountAndMailId(account.pk, messageId)
        if (message != null) {
            return message
        }

        message = fetchFullMessage(account, messageId).asMailMessage(account)
        storage.saveMessage(account, message)

        return message
    }

    /**
     * The folder is not used; the lookup is by message id alone.
     */
    override fun findMessage(
        messageId: String,
        folder: String,
    ): MailMessage = getOrFetchMessage(messageId)

    /**
     * Unlike findMessage, this always goes to the server and overwrites the local copy through
     * saveMessage.
     */
    override fun fetchMessage(
        mailId: String,
        folder: String,
    ): MailMessage? {
        val message = fetchFullMessage(account, mailId).asMailMessage(account)
        storage.saveMessage(account, message)

        return message
    }

    /**
     * Fetches the raw form of the message and returns it without storing anything.
     */
    fun fetchRemoteMessage(
        mailAccount: MailAccount,
        messageId: String,
    ): GMailUserMessage {
        val accessToken = getAccessToken(mailAccount)
        return GMailApi.getRawMessage(accessToken, messageId)
    }

    private fun fetchFullMessage(
        mailAccount: MailAccount,
        messageId: String,
    ): GMailUserMessage {
        val accessToken = getAccessToken(mailAccount)
        return GMailApi.getMessage(accessToken, messageId)
    }

    override fun downloadRelatedEmails(
        mailMessage: MailMessage,
        i: Int,
        callback: ((MailMessage) -> Unit)?,
        continueDownloadOfRelatedMessages: BooleanProperty,
        relatedEmailsProgress: ProgressListener,
    ) {
        TODO("not implemented") // To change body of created functions use File | Settings | File Templates.
    }

    /**
     * Pulls the account's send-as entries and merges them with the stored MailAlias rows for this
     * account. ListMerger calls back into add, delete, matches and update on this instance.
     */
    fun syncAliases() {
        account.authenticateOAuth2(ColorUtils(), false)
        val accessToken = account.getOauth2accesstoken(ColorUtils())!!
        val list = GMailApi.getSendAs(accessToken).sendAs
        val persisted = DatabaseAccess.getInstance().findWhere(MailAlias::class.java, "fkMailAccount=?", account.pk)
        ListMerger.merge(list, persisted, this)

        storage.senderAddresses.senderAddresses
    }

    /**
     * Sends a delete for this message to the server; uploadLabels calls it for messages flagged as
     * deleted.
     */
    fun uploadMessage(message: MailMessage) {
        val accessToken = account.getOauth2accesstoken(ColorUtils())!!
        GMailApi.deleteMessage(message, accessToken)
    }

    override fun add(item: Any?) {
        importSendAs(item as GMailSendAs.SendAs)
    }

    override fun delete(item: Any?) {
        DatabaseAccess.getInstance().delete(item as MailAlias)
    }

    /**
     * Aliases are matched by send-as address alone. StringUtils.equals is null-safe, so two null
     * addresses count as a match.
     */
    override fun matches(
        received: Any?,
        inDb: Any?,
    ): Boolean = StringUtils.equals((received as GMailSendAs.SendAs).sendAsEmail, (inDb as MailAlias).sendAsEmail)

    override fun update(
        item: Any?,
        inDb: Any?,
    ) {
        copySendAsToAlias(item as GMailSendAs.SendAs, inDb as MailAlias)
    }

    /**
     * The new alias gets its account key before the copy, because copySendAsToAlias saves the row.
     */
    fun importSendAs(received: GMailSendAs.SendAs) {
        val alias = MailAlias()
        alias.fkMailAccount = account.pk
        copySendAsToAlias(received, alias)
    }

    /**
     * Only messages that the store reports as needing upload are sent.
     */
    override fun uploadChanges() {
        uploadLabels(storage.messages.messagesNeedingUpload(account))
    }

    /**
     * A deleted message is deleted on the server; for the others the changed label links are
     * sent as label modifications.
     */
    override fun uploadLabels(mailMessages: List<MailMessage>) {
        val accessToken = getAccessToken(account)
        for (message in mailMessages) {
            if (message.deleted) {
                uploadMessage(message)
                storage.messages.items.remove(message)
                continue
            }
            // Only links flagged for upload are considered. mapNotNull drops any link whose label
            // pk is no longer found, so that label is neither added nor removed on the server.
            val links = storage.labelLinks.getLinks(message.pk).filter { it.needsUpload }
            val added = links.filter { !it.deleted }.mapNotNull { storage.labels.findByPk(it.fkMailLabel) }
            val removed = links.filter { it.deleted }.mapNotNull { storage.labels.findByPk(it.fkMailLabel) }
            // A message without a server id makes no server call, yet its flags below are still
            // cleared.
            message.mailId?.let { GMailApi.modifyMessageLabels(it, accessToken, added, removed) }
            // Flags are cleared only after the server call returns. If modifyMessageLabels throws,
            // the links and the message keep needsUpload and are sent again on the next upload.
            links.forEach {
                it.needsUpload = false
                storage.labelLinks.saveLink(it)
            }
            // Links marked deleted are kept until their removal has been sent; only then are they
            // deleted locally.
            storage.labelLinks.deleteLinks(links.filter { it.deleted })
            message.needsUpload = false
            storage.messages.save(message)
        }
    }

    /** Archiving takes the inbox label off the messages. */
    override fun archiveMessages(mailMessages: List<MailMessage>) {
        // Every label of the account marked as an inbox folder is removed from each message. The
        // local label links are not changed here.
        val inbox = storage.labels.labelsByAccount(account.pk).filter { it.isInboxFolder }
        val accessToken = getAccessToken(account)
        mailMessages.forEach { message ->
            message.mailId?.let { GMailApi.modifyMessageLabels(it, accessToken, emptyList(), inbox) }
        }
    }

    override fun saveToFolder(mailMessage: MailMessage, folderLabel: MailLabel) {
        TODO("not implemented")
    }

    override fun createLabel(newlabel: String): MailLabel {
        TODO("not implemented")
    }

    override fun disconnect() {
    }

    private companion object {
        /**
         * Authenticates the account before reading its token; the !! throws NullPointerException
         * when no token is available afterwards.
         */
        private fun getAccessToken(account: MailAccount): String {
            account.authenticateOAuth2(ColorUtils(), false)
            return account.getOauth2accesstoken(ColorUtils())!!
        }

        /**
         * Requires the history entry to carry a message with an id; all three of account, mail id
         * and thread id must be equal.
         */
        private fun matchesMessage(
            adapter: GMailSyncAdapter,
            message: GMailHistory.History.Message,
            msg: MailMessage,
        ): Boolean {
            if (msg.fkMailAccount == adapter.account.pk && msg.mailId == message.message!!.id!! && msg.threadId == message.message!!.threadId) {
                return true
            }
            return false
        }

        /**
         * Overwrites every alias field from the received entry and saves the row, so both add and
         * update persist their result. When smtpMsa is absent, the host, username, password and
         * security mode become null and the port becomes -1.
         */
        private fun copySendAsToAlias(
            received: GMailSendAs.SendAs,
            inDb: MailAlias,
        ) {
            inDb.sendAsEmail = received.sendAsEmail
            inDb.displayName = received.displayName
            inDb.replyToAddress = received.replyToAddress
            inDb.signature = received.signature
            inDb.isDefault = received.isDefault
            inDb.isPrimary = received.isPrimary
            inDb.treatAsAlias = received.treatAsAlias

            inDb.smtpMsa_host = received.smtpMsa?.host
            inDb.smtpMsa_port = received.smtpMsa?.port ?: -1
            inDb.smtpMsa_username = received.smtpMsa?.username
            inDb.smtpMsa_password = received.smtpMsa?.password
            inDb.smtpMsa_securityMode = received.smtpMsa?.securityMode

            inDb.verificationStatus = received.verificationStatus

            DatabaseAccess.getInstance().save(inDb)
        }
    }
}
