/*
 * Mirrors an Exchange mailbox, reached through EWS, into the local MailStore, and pushes local
 * changes back to the server. A sync request goes through fullSync. It first rebuilds the folder
 * list when no single label is asked for: fetchFolders walks the remote folders, merges them with
 * the stored labels, starts push sync and drops messages that no longer have any label. It then
 * runs syncAllLabels, which fetches each label's changes in parallel using the incremental sync
 * state stored on the label, and afterwards prefetches inbox contents. The other direction is
 * uploadChanges, which walks the account's stored messages and either deletes them remotely or
 * moves them to their newly assigned folder, then clears their needsUpload flags. The instance
 * shares inboxLabel, which initInbox sets once, and it locks label objects that the parallel tasks
 * write.
 */
package com.prilelia.desktop.network.exchange

import app.color.ColorUtils
import com.prilelia.common.account.Account2
import com.prilelia.common.exchange.ExchangeCalendarSyncManager2
import com.prilelia.common.exchange.ExchangeConnection
import com.prilelia.common.sync.ListMerger
import com.prilelia.desktop.controller.ExchangeInboxFolderConfiguration
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.PushExchangeListener
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.imap.MailMessageDateComparator
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailManager.LoadMailParts
import com.prilelia.desktop.network.mail.MailStore
import com.prilelia.desktop.network.mail.MailSyncAdapter
import com.prilelia.desktop.network.mail.ProgressListener
import com.prilelia.desktop.network.mail.SyncOptions
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.view.AttachmentHelper
import com.prilelia.desktop.view.mails.MailFolderListener
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import com.sun.javafx.collections.ObservableListWrapper
import java.io.OutputStream
import java.util.ArrayList
import java.util.HashSet
import java.util.ResourceBundle
import java.util.logging.Logger
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.collections.ObservableList
import javax.mail.internet.InternetAddress
import kotlin.math.min
import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.core.service.item.EmailMessage
import microsoft.exchange.webservices.data.core.service.item.MeetingCancellation
import microsoft.exchange.webservices.data.core.service.response.ResponseMessage
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.Mailbox
import microsoft.exchange.webservices.data.property.complex.MessageBody
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition
import microsoft.exchange.webservices.data.search.FolderView
import microsoft.exchange.webservices.data.search.ItemView
import microsoft.exchange.webservices.data.search.filter.SearchFilter
import microsoft.exchange.webservices.data.search.filter.SearchFilter.IsEqualTo
import org.apache.commons.lang.StringUtils

/**
 * One instance serves one Exchange mail account. It uses mailStorage for most label and message
 * reads, while many writes go through the shared MailManager.store. resourceBundle supplies the
 * progress text for each synced label.
 */
class ExchangeMailSync(val account: MailAccount,
                   private val mailStorage: MailStore,
                   private val resourceBundle: ResourceBundle?): ExchangeCalendarSyncManager2, MailSyncAdapter {

    /**
     * Built once when the instance is constructed, from the account's username, password and
     * imapHost. The account must also be an Account2, or the cast throws ClassCastException during
     * construction.
     */
    val connection = ExchangeConnection(account.username, account.getPassword(ColorUtils()),
            account.imapHost, account as Account2, ColorUtils())

    /**
     * Runs initInbox on the connection. Only the first call that finds a stored inbox label
     * creates the push listener, because initInbox does nothing once inboxLabel is set.
     * fetchFolders calls this after every folder merge.
     */
    private fun startPushSync() {
        Logger.getGlobal().info("Exchange init push sync ${account.name}")
        connection.execute { it.initInbox(this)  }
    }

    override fun syncMails(view: SyncMailsProgressView?, syncParams: SyncOptions) {
        fullSync(view, syncParams)
    }

    /**
     * The folder tree is refreshed only when syncParams has no label, so syncLabel runs touch
     * messages only. Folders come first so that labels newly merged by fetchFolders are already
     * stored when syncAllLabels reads them.
     */
    private fun fullSync(view: SyncMailsProgressView?, syncParams: SyncOptions) {
        Logger.getGlobal().info("Exchange full sync ${account.name}")
        if (syncParams.label == null) {
            syncFolders()
        }
        syncEmails(syncParams, view)
    }

    @Synchronized
    private fun syncEmails(syncParams: SyncOptions, view: SyncMailsProgressView?) {
        Logger.getGlobal().info("Exchange sync emails ${account.name}")
        connection.executeUncached { it.syncAllLabels(syncParams, this, view) }
    }

    /**
     * Called once at the end of each label's sync, and each call works on the inbox label,
     * whichever label was just synced. It looks the label up by the remote folder id held in
     * inboxLabel, sorts that label's messages with MailMessageDateComparator and takes the first
     * 40. With 12 messages, for example, min(40, 12) gives subList(0, 12). Each message is
     * prefetched in its own try block, so one failure does not stop the rest.
     */
    private fun prefetchContents(view: SyncMailsProgressView?) {
        Logger.getGlobal().info("Exchange prefetch contents ${account.name}")
        val labels = mailStorage.labels.labelsByAccount(account.pk)
        val label = labels.find { it.label == inboxLabel?.label }

        if (label != null) {
            val list = mailStorage.messages.messagesForLabel(label)
            Logger.getGlobal().info("Exchange prefetch contents start")
            if (list != null) {
                list.sortedWith(MailMessageDateComparator())
                        .subList(0, min(40, list.size))
                        .forEach {
                            try {
                                // Only messages whose content is not yet downloaded are announced
                                // on the progress view; the rest are still passed to
                                // prefetchContents.
                                if (!it.isContentDownloaded && view != null) {
                                    view.addMessage(it.subject)
                                }
                                MailManager.prefetchContents(it, false)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
            }
        }
        Logger.getGlobal().info("Exchange prefetch contents finished ${account.name}")
    }

    /**
     * Upserts one server message, keyed by account pk and the EWS unique id. A known message is
     * refilled in place and saved, keeping its label links and attachments as they were. A new
     * message is saved first so that it has a pk. Its attachments are then saved with that pk as
     * their foreign key, and it is linked to the label being synced. mailType is set on the
     * returned object after both save calls.
     */
    private fun saveExchangeMessage(mail: EmailMessage, label: MailLabel): MailMessage {
        val msg = MailManager.store.messages.findByAccountAndMailId(account.pk, mail.id.uniqueId)
                ?.let {
                    ExchangeMailMapper.fillMailMessage(mail, account, it, false)
                    MailManager.store.messages.save(it)
                    it
                } ?: run {
                    val msg = ExchangeMailMapper.toMailMessage(mail, account, false)
                    MailManager.store.messages.save(msg)
                    msg._attachments?.forEach {att ->
                        att.fkMailMessage = msg.pk
                        DatabaseAccess.getInstance().save(att)
                    }
                    MailManager.store.labelLinks.assignLabel(msg, label, null)
                    msg
                }
        msg.mailType = if (mail is MeetingCancellation)
        {
            MailMessage.Type.MEETING_CANCELLATION
        }
        else
        {
            MailMessage.Type.MAIL
        }
        return msg
    }

    /**
     * Serialized on the instance so that two folder refreshes, each with its label merge and
     * orphan cleanup, cannot interleave.
     */
    @Synchronized
    private fun syncFolders() {
        connection.execute {
            it.fetchFolders(this)
        }
    }

    /**
     * Stored label of the server Inbox. It is set once by initInbox and read by prefetchContents;
     * it stays null until a stored label with the Inbox folder id exists.
     */
    private var inboxLabel: MailLabel? = null
    /**
     * Folder class used to keep only mail folders when walking the folder tree, and given to every
     * folder created here.
     */
    private val folderClass: String = "IPF.Note"

    /**
     * Visits every stored message of this account, not only flagged ones. A deleted message is
     * removed on the server. For any other message, the label links still waiting for upload are
     * split into removals and additions. The first addition decides the folder the message is
     * moved to. When there is no addition but there are removals, the message is deleted on the
     * server. Any exception propagates out of the loop and leaves the remaining flags set, so the
     * next call retries those messages.
     */
    @Synchronized
    override fun uploadChanges() {
        Logger.getGlobal().info("Uploading changes Exchange email ${account.name}")

        MailManager.store.messages.items.filter { it.fkMailAccount == account.pk }.forEach {
            Logger.getGlobal().info("Uploading Exchange email ${it.mailId}")
            if (it.deleted) {
                deleteRemoteMessage(it)
            } else {
                val labelUnassignLinks = mutableListOf<MailLabelToMessage>()
                val labelAssignLinks = mutableListOf<MailLabelToMessage>()
                mailStorage.labelLinks.getLinks(it.pk).forEach { l ->
                    if (l.needsUpload) {
                        if (l.deleted) {
                            labelUnassignLinks.add(l)
                        } else {
                            labelAssignLinks.add(l)
                        }
                    }
                }
                // Only labelAssignLinks[0] counts. If a message gains labels A and B in one round,
                // it is moved to A's folder, and the cleanup below then drops the local link to B.
                val label = if (labelAssignLinks.size > 0) {
                    MailManager.store.labels.findByPk(labelAssignLinks[0].fkMailLabel)?.also { l ->
                        if (l.label.isBlank()) {
                            val folder = Folder(connection.service)
                            folder.displayName = l.name
                            folder.folderClass = folderClass
                            connection.service.createFolder(folder,
                                    FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.MsgFolderRoot))
                            l.label = folder.id.uniqueId
                            MailManager.store.labels.save(l)
                        }
                        val exc = EmailMessage.bind(connection.service,
                                ItemId.getItemIdFromString(it.mailId))
                        // The item returned by move has its own id, and that id replaces mailId so
                        // that later binds address the moved item.
                        it.mailId = exc.move(folderId(l.label)).id.uniqueId

                    }
                } else {
                    // Only removals and no additions means the message left its folder. It is
                    // soft-deleted on the server and dropped from the store's item list, and label
                    // stays null so the link cleanup below is skipped.
                    if (labelUnassignLinks.size > 0) {
                        deleteRemoteMessage(it)
                    }
                    null
                }

                // Flags are cleared only after the server calls above have succeeded. If a server
                // call threw, these links keep needsUpload set.
                labelUnassignLinks.forEach {
                    it.needsUpload = false
                    mailStorage.labelLinks.saveLink(it)
                }
                labelAssignLinks.forEach {
                    it.needsUpload = false
                    mailStorage.labelLinks.saveLink(it)
                }

                // Removes every other link of the message, so it ends up in exactly the target
                // label. Each removed label is corrected by hand. For example, an unseen message
                // moved out of Inbox (total 10, unread 3) into Work leaves Inbox at total 9 and
                // unread 2.
                if (label != null) {
                    MailManager.store.labelLinks.getLinks(it.pk)
                            .filter { l -> l.fkMailLabel != label.pk }
                            .also {l ->
                                MailManager.store.labelLinks.deleteLinks(l)
                                l.forEach { ll ->
                                    MailManager.store.labels.findByPk(ll.fkMailLabel)?.also { labelToRemove ->
                                        labelToRemove.messagesTotal -= 1
                                        // it here is the outer message, not a link, because the
                                        // inner lambdas all name their parameters.
                                        if (!it.seen) {
                                            labelToRemove.messagesUnread -= 1
                                        }
                                        MailManager.store.labels.save(labelToRemove)
                                    }
                                }
                            }
                }

                // Cleared and saved for every message the loop reaches, including ones with no
                // pending links. Listeners get NEEDSUPLOAD so views can refresh.
                it.needsUpload = false
                MailManager.store.messages.save(it)
                it.fireChangedListener(MailMessage.ChangeType.NEEDSUPLOAD)
            }
        }
        Logger.getGlobal().info("Uploading changes Exchange email finished ${account.name}")
    }

    /**
     * Soft-deletes the item on the server, then removes it from the store's in-memory list.
     * ErrorItemNotFound (already gone) and an invalid-uniqueId argument error both count as done.
     * Any other error is rethrown before the local removal, so the message stays in the list.
     */
    private fun deleteRemoteMessage(msg: MailMessage) {
        try {
            EmailMessage.bind(connection.service,
                    ItemId.getItemIdFromString(msg.mailId))
                    .delete(DeleteMode.SoftDelete)
        } catch (e: ServiceResponseException) {
            if (e.errorCode != ServiceError.ErrorItemNotFound) {
                throw e
            }
        } catch (e: Exception) {
            if (!StringUtils.equals("Argument uniqueId not valid", e.message))
                throw e
        }
        MailManager.store.messages.items.remove(msg)
    }

    override fun fetchMessage(mailId: String, folder: String): MailMessage? {
        return null
    }

    /**
     * Runs a query-string search in the given folder for an item with this Internet message id,
     * limited to one result. When nothing matches it returns a new empty MailMessage rather than
     * null. The hit is mapped without body content.
     */
    override fun findMessage(messageId: String, folder: String): MailMessage {
        val fp = connection.service.findItems(folderId(folder),
                "internetMessageId:$messageId", ItemView(1))
        return if (fp.items.size > 0) {
            val mail = ExchangeMailMapper.toMailMessage(fp.items[0] as EmailMessage, account, false)
            mail
        } else MailMessage()
    }

    /**
     * Asks for the first-class properties plus the body, with the body returned as HTML. The
     * result is mapped with content (true) and stored through mailStorage.saveMessage. The !!
     * throws if connection.execute yields null.
     */
    override fun loadMessage(mailMessage: MailMessage, folder: String, loadEmailParts: LoadMailParts, forceReload: Boolean): MailMessage {
        val props = PropertySet(BasePropertySet.FirstClassProperties, AppointmentSchema.Body)
        props.requestedBodyType = BodyType.HTML
        return connection.execute { EmailMessage.bind(it, ItemId.getItemIdFromString(mailMessage.mailId), props) }!!
                .let { ExchangeMailMapper.toMailMessage(it, account, true) }
                .also { mailStorage.saveMessage(account, it) }
    }

    /**
     * Fetches only the item's raw MIME content and writes those bytes to the stream in one call.
     * The stream is neither flushed nor closed here.
     */
    override fun writeMessage(mailMessage: MailMessage, outputStream: OutputStream) {
        val props = PropertySet(BasePropertySet.FirstClassProperties, ItemSchema.MimeContent)
        outputStream.write(connection.execute { EmailMessage.bind(it, ItemId.getItemIdFromString(mailMessage.mailId), props) }
                .mimeContent.content)
    }

    override fun downloadRelatedEmails(mailMessage: MailMessage, count: Int, function: ((MailMessage) -> Unit)?, continueDownloadOfRelatedMessages: BooleanProperty, relatedEmailsProgress: ProgressListener) {
        relatedEmailsProgress.progress(1f)
    }

    override fun setStarred(message: MailMessage, starred: Boolean) {
    }

    override fun setImportant(message: MailMessage, important: Boolean) {
    }

    override fun setFlagged(message: MailMessage, flagged: Boolean) {
    }

    /**
     * Each call binds the item and then updates it, so it makes two server round trips.
     * AlwaysOverwrite makes the read flag win over any newer server-side change to the item.
     */
    override fun setRead(message: MailMessage, read: Boolean) {
        EmailMessage.bind(connection.service,
                ItemId.getItemIdFromString(message.mailId))
                ?.let {
                    it.isRead = read
                    it.update(ConflictResolutionMode.AlwaysOverwrite)
                }
    }

    /**
     * Handled one message at a time. An exception from one message stops the loop, leaving later
     * messages unchanged.
     */
    override fun setRead(messages: List<MailMessage>, read: Boolean) {
        messages.forEach {
            setRead(it, read)
        }
    }

    override fun assignLabel(msg: MailMessage, label: MailLabel?) {
    }

    override fun watchFolder(folder: MailLabel, watcherInterface: MailFolderListener) {
    }

    override fun watchFolderByName(folderName: String, watcherInterface: MailFolderListener) {

    }

    /**
     * Passing the label makes fullSync skip the folder refresh and sync only this label's items.
     */
    override fun syncLabel(mailLabel: MailLabel) {
        fullSync(null, SyncOptions(mailLabel))
    }

    /**
     * The archive label comes from the account setting; if it cannot be found, nothing happens.
     * The archive folder is bound once and each message is moved into it. A failed move is logged
     * and the loop continues, and the local store is not changed here.
     */
    override fun archiveMessages(messages: List<MailMessage>) {
        MailUtils.findMailLabel(account.archiveFolderPkAndLabel, account)?.also { archive ->
            val folder = Folder.bind(connection.service, FolderId(archive.label))
            messages.forEach { msg ->
                EmailMessage.bind(connection.service, ItemId.getItemIdFromString(msg.mailId))?.also {
                    try {
                        val item = it.move(folder.id)
                        if (item == null) {
                            Logger.getGlobal().severe("Move email failed")
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * When the draft names an In-Reply-To, the Inbox is searched for one item whose extended
     * string property equals that value. A found message yields a reply (createReply(false), so
     * not reply-all). Any failure in this lookup is only printed, and the code falls back to
     * sending a fresh message.
     */
    override fun sendMessage(mailAccount: MailAccount, mailMessage: MailMessage, message: MailMessage?, thread: MailThread?, function: ((MailManager.SendingPhase) -> Unit)?): MailMessage? {
        function?.invoke(MailManager.SendingPhase.SENDING)
        var reply: ResponseMessage? = null
        try {
            if (mailMessage.mailInReplyTo != null) {
                val fp = connection.service.findItems(WellKnownFolderName.Inbox,
                        IsEqualTo(ExtendedPropertyDefinition(0x1035, MapiPropertyType.String), mailMessage.mailInReplyTo),
                        ItemView(1))
                if (fp.totalCount > 0) {
                    val orig = fp.first() as? EmailMessage
                    reply = orig?.createReply(false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The reply keeps its link to the original, while subject and body are replaced with the
        // local draft's. The addresses from the draft's headers are added to the reply's recipient
        // collections.
        if (reply != null) {
            reply.subject = mailMessage.subject
            reply.body = MessageBody.getMessageBodyFromText(mailMessage.bodyHtml)
            fun addRecipients(recipients: EmailAddressCollection, header: String?) {
                InternetAddress.parse(header ?: "")
                        .forEach {
                            val exchangeReceipents = connection.service.resolveName(it.toString())
                            if (exchangeReceipents.count > 0) {
                                recipients
                                        .add(exchangeReceipents.nameResolutionCollection(0).mailbox)
                            } else {
                                recipients
                                        .add(EmailAddress(it.personal, it.address))
                            }
                        }
            }
            addRecipients(reply.toRecipients, mailMessage.mailTo)
            addRecipients(reply.ccRecipients, mailMessage.mailCc)
            addRecipients(reply.bccRecipients, mailMessage.mailBcc)
            // save() stores the reply as a draft and returns an EmailMessage. Attachments, the
            // read-receipt flag and sending are then handled on that draft.
            reply.save().apply {
                attachments.clear()
                AttachmentHelper.getAttachments(mailMessage).forEach {
                    attachments.addFileAttachment(it.filename, it.data).apply {
                        contentId = it.cid
                        contentType = it.mimeType
                    }
                }
                isReadReceiptRequested = !StringUtils.isEmpty(mailMessage.mailDNT)
                sendAndSaveCopy()
            }
        } else {
            val msg = EmailMessage(connection.service)
            msg.subject = mailMessage.subject
            msg.body = MessageBody.getMessageBodyFromText(mailMessage.bodyHtml)
            // When the draft has no sender, the account's email address is used, falling back to
            // smtpUsername and then username. When mailFrom is set, from is left unset on this
            // path.
            if (mailMessage.mailFrom == null) {
                msg.from = EmailAddress.getEmailAddressFromString(mailAccount.emailaddress ?: mailAccount.smtpUsername
                ?: mailAccount.username)
            }

            fun addRecipients(recipients: EmailAddressCollection, header: String?) {
                InternetAddress.parse(header ?: "")
                        .forEach {
                            val exchangeReceipents = connection.service.resolveName(it.toString())
                            if (exchangeReceipents.count > 0) {
                                recipients
                                        .add(exchangeReceipents.nameResolutionCollection(0).mailbox)
                            } else {
                                recipients
                                        .add(EmailAddress(it.personal, it.address))
                            }
                        }
            }
            addRecipients(msg.toRecipients, mailMessage.mailTo)
            addRecipients(msg.ccRecipients, mailMessage.mailCc)
            addRecipients(msg.bccRecipients, mailMessage.mailBcc)
            msg.setInReplyTo(mailMessage.mailInReplyTo)
            msg.attachments.clear()
            AttachmentHelper.getAttachments(mailMessage).forEach {
                msg.attachments.addFileAttachment(it.filename, it.data).apply {
                    contentId = it.cid
                    contentType = it.mimeType
                }
            }
            // A read receipt is requested whenever mailDNT is non-empty; null and "" both turn it
            // off.
            msg.isReadReceiptRequested = !StringUtils.isEmpty(mailMessage.mailDNT)
            msg.sendAndSaveCopy()
        }
        // Returns the draft that was passed in, not the item Exchange created.
        return mailMessage
    }

    /**
     * The folder is created under MsgFolderRoot with the mail folder class, and its id is filled
     * in by createFolder. The returned USER label is not saved here.
     */
    override fun createLabel(labelName: String): MailLabel {
        val folder = Folder(connection.service)
        folder.displayName = labelName
        folder.folderClass = folderClass
        connection.service.createFolder(folder, FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.MsgFolderRoot))
        return MailLabel(account.pk, folder.id.uniqueId, folder.displayName, MailLabel.LabelType.USER)
    }

    /**
     * Binds by the stored remote id and renames on the server only. The local label's name is not
     * changed here.
     */
    override fun renameLabel(label: MailLabel, newName: String) {
        val folder = Folder.bind(connection.service, FolderId(label.label))
        folder.displayName = newName
        folder.update()
    }

    /**
     * Soft-deletes the remote folder only. The local label and its links are left as they are.
     */
    override fun deleteLabel(label: MailLabel) {
        val folder = Folder.bind(connection.service, FolderId(label.label))
        folder.delete(DeleteMode.SoftDelete)
    }

    /**
     * Returns the empty list at once and fills it from a new thread. Results are added on the
     * JavaFX thread at index 0, so they appear in reverse of the server's order. runnable, if
     * given, is posted once the search ends.
     */
    override fun searchMessages(text: String, label: MailLabel, runnable: Runnable?): ObservableList<MailMessage>
    {
        val msgs = ObservableListWrapper(ArrayList<MailMessage>())
        Thread { searchInService(text, this, label, runnable, msgs) }
                .start()
        return msgs
    }

    /**
     * Without a messageId, a new item is built. Otherwise the target folder is searched for an
     * item with that Internet message id: a hit is overwritten in place, and a miss gives a new
     * item. Subject, body, sender, recipients and attachments are all replaced from the local
     * message before the item is saved into the folder.
     */
    override fun saveToFolder(mailMessage: MailMessage, folderLabel: MailLabel) {
        val msg = (if (mailMessage.messageId == null) {
            EmailMessage(connection.service)
        }
        else {
            connection.service.findItems(folderId(folderLabel.label),
                    "internetMessageId:${mailMessage.messageId}", ItemView(1))
                    .let { if (it.items.size > 0)
                        it.items[0] as EmailMessage
                    else
                        EmailMessage(connection.service)
                    }
        }).apply {
            subject = mailMessage.subject
            body = MessageBody.getMessageBodyFromText(mailMessage.bodyHtml)
            // With no sender on the local message, the same account fallback as sendMessage is
            // used (emailaddress, then smtpUsername, then username); otherwise mailFrom is parsed.
            if (mailMessage.mailFrom == null) {
                from = EmailAddress.getEmailAddressFromString(account.emailaddress ?: account.smtpUsername
                ?: account.username)
            }
            else {
                from = EmailAddress.getEmailAddressFromString(mailMessage.mailFrom)
            }
            setInReplyTo(mailMessage.mailInReplyTo)

            fun addRecipients(recipients: EmailAddressCollection, header: String?) {
                InternetAddress.parse(header ?: "")
                        .forEach {
                            val exchangeReceipents = connection.service.resolveName(it.toString())
                            if (exchangeReceipents.count > 0) {
                                recipients
                                        .add(exchangeReceipents.nameResolutionCollection(0).mailbox)
                            } else {
                                recipients
                                        .add(EmailAddress(it.personal, it.address))
                            }
                        }
            }
            addRecipients(toRecipients, mailMessage.mailTo)
            addRecipients(ccRecipients, mailMessage.mailCc)
            addRecipients(bccRecipients, mailMessage.mailBcc)
            attachments.clear()
            AttachmentHelper.getAttachments(mailMessage).forEach {
                attachments.addFileAttachment(it.filename, it.data).apply {
                    contentId = it.cid
                    contentType = it.mimeType
                }
            }
        }
        msg.save(Folder.bind(msg.service, FolderId(folderLabel.label)).id)
    }

    /**
     * Appends the folder and then, depth first, its mail-class subfolders to list. Names are paths
     * joined with "/": "Inbox" with child "Projects" gives "Inbox/Projects", and a top-level
     * folder with a null prefix keeps its bare display name. IMAP-style attributes come from
     * comparing the folder id with the well-known folder ids passed in.
     */
    private fun collectFolderLabels(folder: Folder, inbox: String?, list: ArrayList<MailLabel>, service: ExchangeService,
                                    prefix: String?, drafts: String?, junk: String?,
                                    sent: String?, trash: String?) {
        val prefix = prefix ?: ""
        val name = prefix + (if (prefix.isNotEmpty()) "/" else "") + folder.displayName
        val ml = MailLabel().apply {
            this.name = name
            label = folder.id.uniqueId
            messagesTotal = folder.totalCount
            messagesUnread = folder.unreadCount
            isInbox = folder.id.uniqueId == inbox
            if (folder.id.uniqueId == drafts) {
                attributes = "\\Drafts"
            }
            if (folder.id.uniqueId == junk) {
                attributes = "\\Junk"
            }
            if (folder.id.uniqueId == sent) {
                attributes = "\\Sent"
            }
            if (folder.id.uniqueId == trash) {
                attributes = "\\Trash"
            }
        }
        list.add(ml)

        // Children are listed only when the server reports any. FolderView(Int.MAX_VALUE) asks for
        // them all in one page, and children of other classes, with their whole subtrees, are
        // skipped.
        if (folder.childFolderCount > 0) {
            val flds = service.findFolders(folder.id, FolderView(Int.MAX_VALUE))
            flds.folders
                    .filter { it.folderClass == folderClass}
                    .forEach {
                        collectFolderLabels(it, inbox, list, service, ml.name, drafts, junk, sent, trash)
                    }
        }
    }

    override fun disconnect() {
    }

    /** Uploads every pending change of the account. */
    override fun uploadLabels(mailMessages: List<MailMessage>) {
        uploadChanges()
    }

    /**
     * Marks the messages as deleted and pending, saves them, and then runs a full uploadChanges.
     * The server deletion happens there, together with every other pending change of the account.
     */
    override fun deleteMessages(mailMessages: List<MailMessage>) {
        mailMessages.forEach {
            it.deleted = true
            it.needsUpload = true
        }
        mailStorage.messages.saveAll(mailMessages)
        uploadChanges()
    }

    /**
     * These three properties expose the connection's login name, endpoint and EWS service for the
     * shared calendar code.
     */
    override val username: String?
        get() = connection.username

    override val serverUrl: String?
        get() = connection.serverUrl

    override val exchangeService: ExchangeService
        get() = connection.service

    private fun folderId(idurl: String): FolderId = ExchangeConnection.toFolderId(idurl)

    override fun syncCalendars(exchangeCalendarSyncManager: ExchangeCalendarSyncManager2): Boolean {
        return connection.syncCalendars(exchangeCalendarSyncManager)
    }

    /**
     * Lets other code run a block against this account's ExchangeService through the connection's
     * execute wrapper.
     */
    fun <T> runWithService(run: (it: ExchangeService) -> T): T = connection.execute(run)

    companion object {

        private fun startPushSyncTask(mailSync: ExchangeMailSync) {
            mailSync.startPushSync()
        }

        // Binds the Inbox with ids only, to learn its id, and does nothing once inboxLabel is set.
        // When a stored label has that id, it becomes inboxLabel and a PushExchangeListener is
        // created for this sync with an inbox folder configuration. If no label matches yet, a
        // later call tries again.
        private fun ExchangeService.initInbox(exchangeMailSync: ExchangeMailSync) {
            bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox), PropertySet.IdOnly)
                    .id.also { inbox ->
                        if (exchangeMailSync.inboxLabel == null) {
                            MailManager.store.labels.labelsByAccount(exchangeMailSync.account.pk)
                                    .find { it.label == inbox.uniqueId }
                                    ?.also {
                                        exchangeMailSync.inboxLabel = it
                                        PushExchangeListener(exchangeMailSync, ExchangeInboxFolderConfiguration(exchangeMailSync, it))
                                    }
                        }
                    }
        }

        // Syncs either the one requested label or every stored label of the account.
        // parallelStream spreads the labels over the common fork-join pool, which is why label
        // writes below are done inside synchronized(label). Each label catches its own exceptions,
        // so one failing folder does not stop the others.
        private fun ExchangeService.syncAllLabels(syncParams: SyncOptions, exchangeMailSync: ExchangeMailSync, view: SyncMailsProgressView?) {
            val labels: List<MailLabel> = if (syncParams.label != null) {
                listOf(syncParams.label!!)
            } else {
                MailManager.store.labels.labelsByAccount(exchangeMailSync.account.pk)
            }
            labels.parallelStream().forEach {
                syncLabelMessages(view, it, exchangeMailSync, syncParams)
            }
        }

        // First refreshes the label's counts from the server folder. Then it pulls changes in
        // pages of up to 250, starting from the label's stored syncState; a null state starts from
        // the beginning of the folder. The state is saved after each page, so a failure keeps the
        // progress of completed pages. Any exception is printed and ends this label's sync.
        private fun syncLabelMessages(view: SyncMailsProgressView?, label: MailLabel, exchangeMailSync: ExchangeMailSync, syncParams: SyncOptions) {
            if (view != null) {
                view.addMessage("${exchangeMailSync.resourceBundle?.getString("sync")}: ${label.name}")
            }

            var sc = exchangeMailSync.connection.service
            var state = label.syncState
            val mails = ArrayList<MailMessage>()
            try {
                Folder.bind(sc,
                        exchangeMailSync.folderId(label.label)).also {
                    it.load()
                    synchronized(label) {
                        label.messagesTotal = it.totalCount
                        label.messagesUnread = it.unreadCount
                        MailManager.store.labels.save(label)
                    }
                }
                val existing = HashSet<String>()
                // Get all changes since the last sync
                do {
                    val changes = sc.syncFolderItems(exchangeMailSync.folderId(label.label),
                            PropertySet.FirstClassProperties, null, 250,
                            SyncFolderItemsScope.NormalItems, state)!!

                    // Process changes
                    for (change in changes) {
                        if (change == null) continue
                        // Update and read-flag changes only copy the read state to a stored
                        // message; the other fields are not refreshed. Items not yet stored are
                        // ignored.
                        if (change.changeType === ChangeType.Update || change.changeType === ChangeType.ReadFlagChange) {
                            // get message and update readState
                            MailManager.store.messages.findByAccountAndMailId(exchangeMailSync.account.pk, change.itemId.uniqueId)
                                    ?.also {
                                        it.seen = change.isRead
                                        MailManager.store.messages.save(it)
                                    }
                        } else {
                            // A deleted item is removed only from the store's in-memory list; its
                            // label links are not touched here.
                            if (change.changeType === ChangeType.Delete) {
                                MailManager.store.messages.findByAccountAndMailId(exchangeMailSync.account.pk, change.itemId.uniqueId)
                                        ?.also {
                                            MailManager.store.messages.items.remove(it)
                                        }
                            } else {
                                // Any other change, such as a creation, is stored through
                                // saveExchangeMessage. Items that are not EmailMessage, such as
                                // calendar items, are skipped.
                                val email = change.item as? EmailMessage
                                if (email != null) {
                                    existing.add(email.id.uniqueId)
                                    mails.add(exchangeMailSync.saveExchangeMessage(email, label))
                                }
                            }
                        }
                    }

                    state = changes.syncState
                    synchronized(label) {
                        label.syncState = state
                        MailManager.store.labels.save(label)
                    }
                } while (changes.moreChangesAvailable)
                exchangeMailSync.prefetchContents(view)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Rebuilds the complete remote label list and merges it into the stored labels. The ids of
        // five well-known folders are fetched first, so that collectFolderLabels can mark the
        // inbox and the special folders. The result is true when any message of the account was
        // dropped for having no remaining label links.
        private fun ExchangeService.fetchFolders(exchangeMailSync: ExchangeMailSync): Boolean {
            val titems = this.findFolders(WellKnownFolderName.MsgFolderRoot, FolderView(Int.MAX_VALUE))
            val labels = ArrayList<MailLabel>()
            val inbox = bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Inbox), PropertySet.IdOnly)
                    .id.uniqueId
            val drafts = bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.Drafts), PropertySet.IdOnly)
                    .id.uniqueId
            val junk = bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.JunkEmail), PropertySet.IdOnly)
                    .id.uniqueId
            val sent = bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.SentItems), PropertySet.IdOnly)
                    .id.uniqueId
            val trash = bindToFolder(FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.DeletedItems), PropertySet.IdOnly)
                    .id.uniqueId
            titems.folders.filter { it.folderClass == exchangeMailSync.folderClass }
                    .forEach {
                        exchangeMailSync.collectFolderLabels(it, inbox, labels, this, null, drafts, junk, sent, trash)
                    }
            try {
                // The archive root is added only when it is not already among the top-level
                // folders. A ServiceResponseException, as for a mailbox without an archive, is
                // printed and the archive is skipped.
                val archive = bindToFolder(
                        FolderId.getFolderIdFromWellKnownFolderName(WellKnownFolderName.ArchiveMsgFolderRoot),
                        PropertySet.FirstClassProperties)
                if (!titems.folders.any { it.id == archive.id }) {
                    exchangeMailSync.collectFolderLabels(archive, inbox, labels, this, null, drafts, junk, sent, trash)
                }
            } catch (e: ServiceResponseException) {
                e.printStackTrace()
            }
            // Collect shared calendars
            val invalid = ArrayList<String>()
            val others = exchangeMailSync.account.exchangeSharedCalendars?.split(",")
                    ?.filter { !it.isBlank() }
                    ?.toMutableList()
            others?.forEach {
                try {
                    if (!StringUtils.isBlank(it.trim())) {
                        FolderId(WellKnownFolderName.Inbox, Mailbox.getMailboxFromString(it.trim())).also {
                            val flds2 = Folder.bind(exchangeMailSync.connection.service, it)
                            exchangeMailSync.collectFolderLabels(flds2, inbox, labels, this, null, drafts, junk, sent, trash)
                        }
                    }
                } catch (e: ServiceResponseException) {
                    // A mailbox reported as nonexistent is remembered in its untrimmed form, so
                    // that removeAll below matches the stored entry. Other service errors are only
                    // printed, and other exception types propagate out of fetchFolders.
                    if (e.errorCode == ServiceError.ErrorNonExistentMailbox) {
                        // mailbox has been removed
                        ColorUtils.logInfo("Exchange invalid mailbox $it")
                        invalid.add(it)
                    }
                    else {
                        e.printStackTrace()
                    }
                }
            }
            // Entries for removed mailboxes are written back without the invalid ones, and the
            // account is saved. When every entry was valid, the setting is left untouched.
            if (invalid.size > 0 && others != null)
            {
                others.removeAll(invalid)
                exchangeMailSync.account.exchangeSharedCalendars = others.joinToString(",")
                MailManager.store.accounts.save(exchangeMailSync.account)
            }

            // ListMerger reconciles the fresh remote labels with the stored ones through
            // MailLabelSyncListener. This has to happen before push sync starts, because initInbox
            // looks up the inbox among the stored labels.
            ListMerger.merge(labels, MailManager.store.labels.labelsByAccount(exchangeMailSync.account.pk),
                    MailLabelSyncListener(exchangeMailSync))
            exchangeMailSync.startPushSync()
            // Runs after the merge, so messages whose labels have all gone are removed from the
            // in-memory list.
            return MailManager.store.messages.items.removeIf {
                it.fkMailAccount == exchangeMailSync.account.pk &&
                        MailManager.store.labelLinks.getLinks(it.pk).size == 0
            }
        }

        // Searches only the label's folder, for items whose sender, recipients or subject contain
        // the text, with up to 500 results. Only EmailMessage hits are mapped, without content,
        // and each is posted to the JavaFX thread. Exceptions are not caught here, but the finally
        // block still posts runnable.
        private fun searchInService(text: String, exchangeMailSync: ExchangeMailSync, label: MailLabel, runnable: Runnable?, msgs: ObservableListWrapper<MailMessage>) {
            try {
                val sf1 = SearchFilter.ContainsSubstring(EmailMessageSchema.From, text)
                val sf2 = SearchFilter.ContainsSubstring(EmailMessageSchema.ToRecipients, text)
                val sf3 = SearchFilter.ContainsSubstring(ItemSchema.Subject, text)
                val sfCollection = SearchFilter.SearchFilterCollection(
                        LogicalOperator.Or, sf1, sf2, sf3)

                val findResults = exchangeMailSync.connection.service.findItems(
                        FolderId(label.label), sfCollection, ItemView(500))
                findResults.forEach {
                    (it as? EmailMessage)?.also {
                        val msg = ExchangeMailMapper.toMailMessage(it, exchangeMailSync.account, false)
                        Platform.runLater { msgs.add(0, msg)  }
                    }
                }
            }
            finally {
                if (runnable != null) {
                    Platform.runLater { runnable.run() }
                }

            }
        }
    }

}
