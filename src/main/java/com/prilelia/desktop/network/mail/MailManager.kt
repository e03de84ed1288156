/*
 * Coordinates mail work across every account as one process-wide object. Each operation finds the
 * account for a message or label in the shared store, then fetches or lazily creates that
 * account's protocol-specific sync adapter through getAdapter, and hands the server work to it.
 * Local edits such as seen flags, label moves and deletions are written to the store first with
 * needsUpload set. They are then pushed to the server from background threads or the executor via
 * uploadChanges, setRead or uploadLabels. syncAll runs full syncs under a lock and the activity
 * tracker, with accounts in parallel, and store listeners are notified on the JavaFX thread
 * afterwards.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.common.http.NotFoundException
import com.prilelia.common.exchange.ListMap
import com.prilelia.desktop.controller.AccountErrorController
import com.prilelia.desktop.controller.MailNotificationController
import com.prilelia.desktop.foundation.ActivityTracker
import com.prilelia.desktop.foundation.ChangeNotifier
import com.prilelia.desktop.foundation.ChoiceListener
import com.prilelia.desktop.foundation.ItemCache
import com.prilelia.desktop.foundation.MailAuthenticationException
import com.prilelia.desktop.foundation.PriorityCallable
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAccount.MailAccountType
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailMessage.ChangeType
import com.prilelia.desktop.model.db.mails.MailMessageList
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.exchange.ExchangeMailSync
import com.prilelia.desktop.network.gmail.GMailSyncAdapter
import com.prilelia.desktop.network.imap.IMAPSync
import com.prilelia.desktop.network.imap.MailConnector
import com.prilelia.desktop.network.pop3.Pop3Sync
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.ThreadPools
import com.prilelia.desktop.view.mails.MailFolderListener
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.javafx.collections.ObservableListWrapper
import com.sun.mail.gimap.GmailMessage
import com.sun.mail.imap.IMAPFolder
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.ResourceBundle
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.logging.Logger
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.beans.property.SimpleBooleanProperty
import javafx.collections.FXCollections
import javafx.collections.ObservableList
import javafx.scene.control.ButtonBar.ButtonData
import javafx.scene.control.ButtonType
import javafx.stage.Window
import javax.mail.AuthenticationFailedException
import javax.mail.Message
import javax.mail.UIDFolder
import microsoft.exchange.webservices.data.autodiscover.exception.AutodiscoverLocalException
import microsoft.exchange.webservices.data.core.exception.http.HttpErrorException
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException
import org.apache.commons.lang.StringUtils

/**
 * As a Kotlin object, its init block runs once on first access, and every field below is shared by
 * all callers and threads.
 */
object MailManager {

    /**
     * Handed to each adapter when getAdapter creates it. The setter is private, so only this
     * object can replace the store, and adapters already cached keep the instance they were built
     * with.
     */
    @JvmStatic
    var store = MailStore()
        private set

    /**
     * Only sendAndStore adds to this cache, and only for messages the adapter reports as sent.
     */
    val messageCache = ItemCache<MailMessage>()

    /**
     * Told about the messages sent from here.
     */
    @JvmStatic
    val mailChangeNotifier = ChangeNotifier<MailMessage>()

    /**
     * The selected resource bundle - can be null at start.
     */
    @JvmStatic
    var resourceBundle: ResourceBundle? = null

    /**
     * Program settings.
     */
    @JvmStatic
    var programSettings: ViewContext? = null

    /**
     * Background pool for server uploads, seen-flag updates, label uploads and folder watching. It
     * is a var, so each submission uses whichever pool is set at that moment.
     */
    @JvmStatic
    var executor: ExecutorService = ThreadPools.mailExecutor
    /**
     * Runs the remote part of loadRelatedEmails, wrapped in a PriorityCallable with priority 1.
     */
    @JvmStatic
    var relatedExecutor = ThreadPools.relatedExecutor


    /**
     * Marks a mail sync as running while it is in progress.
     */
    @JvmStatic
    val syncGuard: ActivityTracker = ActivityTracker()

    @JvmStatic
    val syncRunning = SimpleBooleanProperty()

    /**
     * Store the adapters in a hash map to load the right one for an account.
     */
    private val syncAdapters = HashMap<MailAccount, MailSyncAdapter>()

    /**
     * To prevent races.
     */
    private val syncLock = Any()

    /**
     * Runs once when the object is first touched, so registration happens before getAdapter can
     * create any adapter.
     */
    init {
        MailConnector.registerSecurityProvider()
        MailNotificationController.registerMailListener()
    }

    /**
     * Keeps one adapter per account in syncAdapters. The whole lookup-and-create runs under the
     * map's monitor, so two threads asking for the same account at once get the same instance.
     * Lookup relies on MailAccount's equals and hashCode. Example: a POP3 account gets a new
     * Pop3Sync on the first call and that same Pop3Sync on every later call. An account type not
     * listed throws IllegalArgumentException and nothing is cached.
     */
    fun getAdapter(account: MailAccount): MailSyncAdapter {
        synchronized(syncAdapters) {
        val existing = syncAdapters.get(account)
        if (existing != null) {
            return existing
        }
        // GOOGLE_IMAP and IMAP share IMAPSync, and GOOGLE is the only branch given no resource
        // bundle. The bundle is read at creation time, so a bundle set later does not reach
        // adapters already cached.
        val adapter = when (account.accountType) {
            MailAccountType.GOOGLE -> GMailSyncAdapter(account, store)
            MailAccountType.GOOGLE_IMAP, MailAccountType.IMAP -> IMAPSync(account, store, resourceBundle)
            MailAccountType.POP3 -> Pop3Sync(account, store, resourceBundle)
            MailAccountType.EXCHANGE -> ExchangeMailSync(account, store, resourceBundle)
            else -> throw IllegalArgumentException()
        }
        syncAdapters.put(account, adapter)
        return adapter
        }
    }

    /**
     * Start a sync.
     *
     * @param view can be null.
     */
    fun syncAll(view: SyncMailsProgressView? = null, syncParams: SyncParams) {
        // Holding syncLock makes a second caller wait until the running sync finishes, so only one
        // full sync runs at a time; accounts inside it still sync in parallel.
        synchronized(syncLock) {
            // The try/finally stops syncGuard even when cleanup or a future.get throws, so the
            // application is not left in syncing state.
            try {
                val futures = ArrayList<Future<*>>()
                val pool = ThreadPools.syncExecutor
                Logger.getGlobal().info("MailManager sync start")
                // Set the application in syncing mail status.
                syncGuard.start(MailManager)
                // Remove data of accounts that do not exist anymore.
                DatabaseAccess.getInstance().deleteWhere("fkMailAccount NOT IN (SELECT pk FROM MailAccount)", MailThread::class.java, null as List<Any?>?)
                // Orphan cleanup runs before any account is synced: threads, messages, labels and
                // label links whose account no longer exists are deleted in turn.
                DatabaseAccess.getInstance().deleteWhere("fkMailAccount NOT IN (SELECT pk FROM MailAccount)", MailMessage::class.java, null as List<Any?>?)
                DatabaseAccess.getInstance().deleteWhere("fkMailAccount NOT IN (SELECT pk FROM MailAccount)", MailLabel::class.java, null as List<Any?>?)
                DatabaseAccess.getInstance().deleteWhere("fkMailAccount NOT IN (SELECT pk FROM MailAccount)", MailLabelToMessage::class.java, null as List<Any?>?)
                // Links pointing at labels removed just above are dropped here. This lets the
                // final statement delete every message left without any label link.
                DatabaseAccess.getInstance().deleteWhere("fkMailLabel NOT IN (SELECT pk FROM MailLabel)", MailLabelToMessage::class.java, null as List<Any?>?)
                // Remove dangling label references.
                DatabaseAccess.getInstance().executeUpdate("DELETE FROM MailLabelToMessage WHERE fkMailLabel NOT IN (SELECT pk FROM MailLabel)", null as List<Any?>?)
                // Remove messages without any label.
                DatabaseAccess.getInstance().deleteWhere("pk NOT IN (SELECT fkMailMessage FROM MailLabelToMessage)", MailMessage::class.java, null as List<Any?>?)

                // With no label in syncParams, every account with isSync is synced. With a label,
                // only the account owning it is synced, whatever its isSync says. Example: a label
                // whose fkMailAccount is 3 syncs just account 3.
                for (account in store.accounts.items) {
                    if ((account.isSync && syncParams.label == null) || (syncParams.label?.fkMailAccount == account.pk)) {
                        Logger.getGlobal().info("MailManager start sync for account ${account.name}")
                        // Each account runs as its own task on the sync pool. runAccountSync
                        // catches exceptions itself, so one failing account does not cancel the
                        // others.
                        futures.add(pool.submit {
                            runAccountSync(account, view, syncParams)
                        })
                    }
                }
                // Wait for each one to finish
                for (future in futures) {
                    // Blocking here keeps syncLock and the syncing state held until every
                    // submitted account task has ended. get rethrows, wrapped, anything that
                    // escaped a task.
                    future.get()
                }
            } finally {
                Logger.getGlobal().info("MailManager sync stop")
                // Set the application no longer in syncing mail status.
                syncGuard.stop(MailManager)
            }
        }
    }

    /**
     * Turns one account's failures into reports instead of exceptions. Without a view, most errors
     * become dialogs; with a view, they become messages in the progress view.
     */
    private fun runAccountSync(account: MailAccount, view: SyncMailsProgressView?, syncParams: SyncParams) {
        try {
            Logger.getGlobal().info("MailManager running sync for account ${account.name}")
            view?.syncAccount(account)
            MailManager.syncAccount(account, view, syncParams)
            Logger.getGlobal().info("MailManager finished sync for account ${account.name}")
        } catch (e: UnknownHostException) {
            e.printStackTrace()
            DialogUtils.showError("A host could not be found. Please check your Internet connection. ${e.localizedMessage}")
        } catch (e: ServiceRequestException) {
            e.printStackTrace()
            val inner = e.cause
            if (inner?.cause != null) {
                val inner2 = inner.cause
                if (inner2 is HttpErrorException && inner2.httpErrorCode == 401) {
                    programSettings?.actionsManager?.reauthenticate(account)
                }
            }
            if (view == null) {
                DialogUtils.showException("Mail sync", e)
                return
            } else {
                view.addMessage("Error: ${e.localizedMessage}")
            }
        } catch (e: AutodiscoverLocalException) {
            e.printStackTrace()
            programSettings?.actionsManager?.reauthenticate(account)
        } catch (e: Exception) {
            e.printStackTrace()
            if (view == null) {
                DialogUtils.showException("Mail sync", e)
                return
            } else {
                view.addMessage("Error: ${account.name}: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Start the sync for one single account only
     */
    private fun syncAccount(account: MailAccount, view: SyncMailsProgressView?, syncParams: SyncParams) {
        // The account's pending local changes are uploaded before the adapter syncs mails.
        // Listener notification is posted to the JavaFX thread because this runs on a sync pool
        // thread.
        syncAccounts(account)
        getAdapter(account).syncMails(view, syncParams)
        Platform.runLater {
            notifyMailsChanged()
        }
    }

    /**
     * Only uploads pending changes; no download happens here. A null account means every account
     * in the store. That list is copied first, so changes to store.accounts.items during the
     * uploads do not affect the loop.
     */
    fun syncAccounts(account: MailAccount?) {
        val accounts = if (account != null) {
            listOf(account)
        } else {
            ArrayList(store.accounts.items)
        }

        for (mailAccount in accounts) {
            getAdapter(mailAccount).uploadChanges()
        }
    }

    /**
     * SAVING is reported by sendMessage after sendAndStore returns. The same callback is also
     * handed to the adapter's sendMessage.
     */
    enum class SendingPhase {
        SENDING,
        SAVING
    }

    /**
     * The message's account must exist, or !! throws. GOOGLE_IMAP skips the local sent-folder
     * copy. After sending, GOOGLE_IMAP and EXCHANGE mark the message deleted locally and queue
     * that upload. IMAP saves a sent copy on the server only when isSaveSentMails is on. Other
     * types do nothing more.
     */
    fun sendMessage(mailMessage: MailMessage, sendingPhaseChanged: ((SendingPhase) -> Unit)?) {
        val mailAccount = store.accounts.findByPk(mailMessage.fkMailAccount)!!

        val useOutbox = mailAccount.accountType != MailAccountType.GOOGLE_IMAP
        sendAndStore(mailAccount, mailMessage, null, null, useOutbox, sendingPhaseChanged)

        sendingPhaseChanged?.invoke(SendingPhase.SAVING)
        // The account is looked up again, so if it has disappeared by now, the when falls through
        // to else and nothing more happens.
        val mailAccount2 = store.accounts.findByPk(mailMessage.fkMailAccount);
        when (mailAccount2?.accountType) {
            MailAccountType.GOOGLE_IMAP -> {
                // markMessagesDeleted starts its own thread and returns at once, so sendMessage
                // does not wait for the save or upload.
                markMessagesDeleted(listOf(mailMessage))
            }
            MailAccountType.IMAP -> {
                if (mailAccount2.isSaveSentMails) {
                    (getAdapter(mailAccount2) as IMAPSync).saveSentMessage(mailMessage)
                }
            }
            MailAccountType.EXCHANGE -> {
                markMessagesDeleted(listOf(mailMessage))
            }
            else -> {}
        }
    }

    /**
     * Sends through the account's adapter. When useOutbox is set and the send returned a message,
     * that message is stored under the account's SENT_FOLDER label with needsUpload set, so a
     * later uploadChanges pushes it. Returns null, after logging, when the adapter returns null.
     */
    private fun sendAndStore(mailAccount: MailAccount, m: MailMessage, mailInReplyTo: MailMessage?, mailThread: MailThread?, useOutbox: Boolean, sendingPhaseChanged: ((SendingPhase) -> Unit)?): MailMessage? {
        if (m.messageId == null) {
            // A generated id is built from the current time in milliseconds and a random double,
            // giving a form such as <1234_0.5>.
            m.messageId = "<${System.currentTimeMillis()}_${Math.random()}>"
        }
        val sentMailMessage = getAdapter(mailAccount).sendMessage(mailAccount, m, mailInReplyTo, mailThread, sendingPhaseChanged)
        if (sentMailMessage != null && useOutbox) {
            val yahooOutbox = store.labels.findOrCreateLabel(mailAccount.pk, MailLabelRepository.SENT_FOLDER, false, true)
            sentMailMessage.needsUpload = true
            store.saveMessage(mailAccount, sentMailMessage, yahooOutbox)
        }
        if (sentMailMessage == null) {
            Logger.getGlobal().severe("sendMessage.mailMessage is null")
        }
        // Only a message the adapter returned is cached and broadcast to mailChangeNotifier
        // listeners.
        sentMailMessage?.let {
            messageCache.add(it)
            mailChangeNotifier.notifyListeners(it)
        }
        return sentMailMessage
    }

    /**
     * Reply to the given message with the given HTML body.
     */
    fun reply(mailMessage: MailMessage, body: String) {
        // The account of the original message must exist, or !! throws. The reply goes from the
        // account's address to the original's Reply-To, or to its sender when Reply-To is null,
        // and is sent with no phase callback.
        val mailAccount = store.accounts.findByPk(mailMessage.fkMailAccount)!!
        val replyMessage = MailMessage()
        replyMessage.mailFrom = mailAccount.emailaddress
        replyMessage.mailTo = mailMessage.mailReplyTo ?: mailMessage.mailFrom
        // A null subject becomes an empty string, which prefixReplySubject turns into Re: followed
        // by a space.
        replyMessage.subject = prefixReplySubject(StringUtils.defaultString(mailMessage.subject))
        replyMessage.setBodyHtml(body)
        replyMessage.fkMailAccount = mailAccount.pk
        val useOutbox = mailAccount.accountType != MailAccountType.GOOGLE_IMAP

        val inReplyTo = mailMessage
        // The thread handed to the adapter is the first stored thread with the same account and
        // threadId, or null when none matches.
        val messagesOfThread = ArrayList<MailThread>()
        for (filterThread in store.threads.items) {
            if (filterThread.fkMailAccount == mailMessage.fkMailAccount && filterThread.threadId == mailMessage.threadId) {
                messagesOfThread.add(filterThread)
            }
        }
        val mailThread = messagesOfThread.firstOrNull()
        sendAndStore(mailAccount, replyMessage, inReplyTo, mailThread, useOutbox, null)
    }

    /**
     * Prefix with the reply prefix if necessary.
     */
    fun prefixReplySubject(subject: String): String? {
        // Only the start of the subject is checked, ignoring case. Example: re: hello and AW:
        // Hallo stay unchanged, Hello becomes Re: Hello, and Fwd: Re: x still gains a prefix.
        if (subject.startsWith("Re:", /* ignoreCase= */ true) ||
                subject.startsWith("AW:", /* ignoreCase= */ true)) {
            return subject
        }

        return "Re: ${subject}"
    }

    /**
     * Get all messages for a Thread.
     */
    fun getThreadMessages(mailThread: MailThread): ObservableList<MailMessage> {
        // A missing account fails on the !! below. For GOOGLE accounts, the adapter fetches the
        // thread's messages, each is saved in the store, and that same list is returned wrapped as
        // an observable list.
        val theadAccount = store.accounts.findByPk(mailThread.fkMailAccount)
        when (theadAccount?.accountType!!) {
            MailAccountType.GOOGLE -> {
                val mailMessages = (getAdapter(theadAccount) as GMailSyncAdapter).getThreadMessages(theadAccount, mailThread.threadId, store)
                for (mailMessage in mailMessages) {
                    store.saveMessage(theadAccount, mailMessage)
                }
                return ObservableListWrapper(mailMessages);
            }

            MailAccountType.IMAP -> {
                TODO()
            }

            else -> {
                throw IllegalArgumentException()
            }
        }
    }

    /**
     * Load emails that might be related to this message.
     *
     * @param mailMessage the message to load the related emails for.
     * @param continueDownloadOfRelatedMessages the remote download only runs while this is true
     * @param relatedEmailsProgress progress callback
     */
    fun loadRelatedEmails(mailMessage: MailMessage, continueDownloadOfRelatedMessages: BooleanProperty, relatedEmailsProgress: RelatedEmailsProgress): ObservableList<MailMessage> {
        // A message whose fkMailAccount is not positive gets an empty immutable list. Otherwise,
        // the locally collected thread is returned at once, with progress set to 0.5. A background
        // task then adds remote hits to that same list.
        if (mailMessage.fkMailAccount > 0) {
            val loadRemoteEmailsList = MailMessageStore.collectThread(mailMessage, continueDownloadOfRelatedMessages)
            relatedEmailsProgress.progress(0.5f)
            // The task checks the flag again before contacting the adapter, so a cancel in between
            // skips the remote search. The same property is passed on, so the adapter can see
            // later cancels too.
            relatedExecutor.submit(PriorityCallable(1) {
                if (continueDownloadOfRelatedMessages.get()) {
                    val mailAccount = store.accounts.findByPk(mailMessage.fkMailAccount)
                    if (mailAccount != null) {
                        getAdapter(mailAccount).downloadRelatedEmails(mailMessage, 100, {
                            // Each hit is inserted on the JavaFX thread, because the returned list
                            // is observable and already in the caller's hands.
                            Platform.runLater {
                                addSorted(loadRemoteEmailsList, it as MailMessage)
                            }
                        }, continueDownloadOfRelatedMessages, relatedEmailsProgress)
                    }
                }
            })
            return loadRemoteEmailsList;
        }

        return FXCollections.emptyObservableList<MailMessage>();
    }

    /**
     * Add a {@link MailMessage} to a list and sort it using internal date and the email date reported by the sender.
     */
    private fun addSorted(list: ObservableList<MailMessage>, mailMessage: MailMessage) {
        // Skips a message whose messageId already appears in the list. StringUtils.equals treats
        // two nulls as equal, so a null-id message is skipped when another null-id entry exists.
        // Otherwise it is inserted before the first entry with a later date, using internalDate
        // and falling back to mailDateAsDate.
        var sortedList = MailMessageList(list)
        val found = sortedList.list.any { StringUtils.equals(mailMessage.messageId, it.messageId) }
        if (!found) {
            val internalDate = mailMessage.internalDate ?: mailMessage.mailDateAsDate
            var added = false
            // Example: with dates 1, 5, 9, a message dated 6 goes in at index 2. Entries with a
            // null date, or a new message with none, never match, so such a message goes to the
            // end. For an empty list, 0..-1 is empty and the message is appended.
            for (i in 0..(sortedList.list.size - 1)) {
                val dateOther = sortedList.list[i].internalDate ?: sortedList.list[i].mailDateAsDate
                if (internalDate != null && dateOther != null && internalDate.before(dateOther)) {
                    sortedList.list.add(i, mailMessage)
                    added = true
                    break
                }
            }
            if (!added) {
                sortedList.list.add(mailMessage)
            }
        }
    }

    /**
     * Does nothing when the content is already downloaded. The folder name is the name of the
     * message's first linked label, or All when it has none. Only the body is requested, without
     * forcing, and the result's content is copied into the original via takeContentFrom.
     */
    fun prefetchContents(mailMessage: MailMessage, forceUpdate: Boolean) {
        if (!mailMessage.isContentDownloaded) {
            // Load the message contents.
            Logger.getGlobal().info("Prefetch contents load message contents")
            val labelsForMessage = store.labelLinks.getLabels(mailMessage)
            val name = if (labelsForMessage.size > 0) labelsForMessage.first().name else "All"
            val mailAccount = store.accounts.findByPk(mailMessage.fkMailAccount)!!
            mailMessage.takeContentFrom(loadParts(mailAccount, mailMessage, name!!, LoadMailParts.ONLY_CONTENT, false));
        }
    }

    /**
     * Load parts of the message.
     */
    private fun loadParts(mailAccount: MailAccount, mailThread: MailMessage, name: String, parts: LoadMailParts, forceUpdate: Boolean): MailMessage {
        return getAdapter(mailAccount).loadMessage(mailThread, name, parts, forceUpdate)
    }

    /**
     * Find a message by its messageId in any visible account.
     * @throws NotFoundException if the message is not found.
     */
    fun findMessageById(account: MailAccount?, messageId: String, providedLabel: String?): MailMessage {
        // A blank id fails at once. With an account given, only that account is tried; otherwise
        // accounts are tried in store order, and the first hit is returned. Invisible accounts are
        // skipped, so an invisible given account also ends in NotFoundException. Authentication
        // failures are logged and treated like not found, so the search moves on.
        if (messageId.isBlank()) {
            throw NotFoundException()
        }

        // Search the given account, else any account.
        for (account in account?.let { listOf(it) } ?: store.accounts.items) {
            if (account.isVisible) {
                try {
                    // The folder is providedLabel when given. Otherwise searchFolder picks the
                    // account's all-mail folder, then its inbox label, then the literal INBOX.
                    return getAdapter(account).findMessage(messageId, providedLabel ?: searchFolder(account))
                } catch (e: AuthenticationFailedException) {
                    Logger.getGlobal().warning(e.localizedMessage)
                } catch (e: NotFoundException) {
                    // Try the next account.
                }
            }
        }

        throw NotFoundException()
    }

    /**
     * Tries to fetch the message directly from the mail server.
     * @throws NotFoundException if the message is not found.
     */
    fun fetchMessageById(account: MailAccount?, mailId: String, providedLabel: String?): MailMessage? {
        // A blank id fails at once. Unlike findMessageById, a given account is queried directly:
        // its visibility is not checked, and its exceptions, including NotFoundException, reach
        // the caller. Only the search over all accounts logs authentication failures and moves
        // past not-found ones.
        if (mailId.isBlank()) {
            throw NotFoundException()
        }

        if (account == null) {
            // Search any account.
            for (account in store.accounts.items) {
                if (account.isVisible) {
                    try {
                        return getAdapter(account).fetchMessage(mailId, providedLabel ?: searchFolder(account))
                    } catch (e: AuthenticationFailedException) {
                        Logger.getGlobal().warning(e.localizedMessage)
                    } catch (e: NotFoundException) {
                        // Try the next account.
                    }
                }
            }
        } else {
            return getAdapter(account).fetchMessage(mailId, providedLabel ?: searchFolder(account))
        }

        throw NotFoundException()
    }

    /**
     * Only update the seen flag and it does nothing with the thread.
     */
    fun updateSeenFlag(message: MailMessage, seen: Boolean) {
        // Hands the change to the adapter. Unlike markSeen, this method itself touches neither
        // label counters, the stored seen field, nor pendingMessages.
        val mailAccount = store.accounts.findByPk(message.fkMailAccount)!!
        getAdapter(mailAccount).setRead(message, seen)
    }

    /**
     * Only update the flagged state of the message on the server.
     */
    fun updateFlaggedFlag(message: MailMessage, flagged: Boolean) {
        // Like updateSeenFlag, this only calls the adapter; the account must exist, or !! throws.
        val mailAccount = store.accounts.findByPk(message.fkMailAccount)!!
        getAdapter(mailAccount).setFlagged(message, flagged)
    }

    /**
     * The folder searched for a message of the account: the folder holding all mails where the
     * account has one, else the inbox.
     */
    private fun searchFolder(account: MailAccount): String =
        store.labels.labelsByAccount(account.pk).let { labels ->
            (labels.firstOrNull { it.isAllMailsFolder } ?: labels.firstOrNull { it.isInboxFolder })?.label
        } ?: "INBOX"

    /**
     * Mark the mails as seen / unseen and upload
     *
     * @param selectedEmails
     * @param seen
     */
    fun markSeen(selectedEmails: List<MailMessage>, seen: Boolean) {
        // Update the list counters.
        for (selectedMessage in selectedEmails) {
            // Only messages whose flag actually changes adjust counters, so a repeated call does
            // not count twice. Example: marking an unread message seen lowers messagesUnread by
            // one on each of its labels.
            if (selectedMessage.seen != seen) {
                val mailingLabels = store.labelLinks.getLabels(selectedMessage)
                for (mailingLabel in mailingLabels) {
                    if (seen) {
                        mailingLabel.messagesUnread--
                    } else {
                        mailingLabel.messagesUnread++
                    }
                }

                selectedMessage.seen = seen
                // The message stays in pendingMessages until the background task below has sent
                // its account's update. It is saved locally right away.
                store.pendingMessages.add(selectedMessage)
                store.messages.save(selectedMessage)
            }
        }

        // The server update runs later with priority -1. It gets every selected message, grouped
        // by account, including those whose flag was already in the requested state.
        executor.submit(PriorityCallable(-1) {
            val messagesByAccount = groupByAccount(selectedEmails)
            for (accountId in messagesByAccount.keySet()) {
                val messages = messagesByAccount.get(accountId) ?: continue
                // The account must still exist when the task runs, or !! throws inside the task.
                val account = store.accounts.findByPk(accountId!!)!!
                getAdapter(account).setRead(messages, seen)
                for (message in messages) {
                    store.pendingMessages.remove(message)
                }
            }
        })

        // FLAGS listeners fire at once, before the server update, so views show the local change
        // without waiting.
        for (selectedMessage in selectedEmails) {
            selectedMessage.fireChangedListener(ChangeType.FLAGS)
        }
    }

    /**
     * Group the messages by account ID.
     */
    private fun groupByAccount(selectedEmails: List<MailMessage>): ListMap<Int, MailMessage> {
        // Keys are the messages' fkMailAccount values, so each adapter receives only its own
        // account's messages.
        val messagesByAccount = ListMap<Int, MailMessage>()
        for (mailMessage in selectedEmails) {
            messagesByAccount.add(mailMessage.fkMailAccount, mailMessage)
        }
        return messagesByAccount
    }

    fun watchFolder(mailAccount: MailAccount, folder: MailLabel, watcher: MailFolderListener) {
        // The adapter call runs on a pool thread; the caller returns as soon as the task is
        // submitted.
        executor.submit({
            getAdapter(mailAccount).watchFolder(folder, watcher)
        })
    }

    fun watchFolderByName(mailAccount: MailAccount, folderName: String, watcher: MailFolderListener) {
        // Same as watchFolder, but the folder is named by a string and resolved by the adapter.
        executor.submit({
            getAdapter(mailAccount).watchFolderByName(folderName, watcher)
        })
    }

    fun selectFolder(folder: MailLabel) {
    }

    fun reloadImapMessage(mailAccount: MailAccount, message: Message, markSeen: Boolean, loadHeadersSeparately: Boolean, canLoadBodySeparately: Boolean, selectedFolder: MailLabel) {
        // The account's adapter must be an IMAPSync, or the cast throws. The stored copy of the
        // server message is found, then reprocessed with the server data, and listeners are
        // notified on the JavaFX thread. When no stored copy is found, only a warning is logged.
        val imapSync = getAdapter(mailAccount) as IMAPSync
        val folder = selectedFolder.name;

        // Find the stored message for the given IMAP message.
        val imapFolder = imapSync.getFolder(folder, false)
        var existingMessage: MailMessage? = null
        if (message is GmailMessage) {
            // A Gmail message is first looked up by its numeric msgId written in hexadecimal.
            // Example: msgId 255 searches for mail id ff.
            existingMessage = imapSync.mailStorage.messages.findByAccountAndMailId(mailAccount.pk, message.msgId.toString(16))
        }
        if (existingMessage == null) {
            // The UID lookup in the given folder also covers a Gmail message not found by id. The
            // folder returned by getFolder must implement UIDFolder.
            val existingUid = (imapFolder as UIDFolder).getUID(message)
            existingMessage = imapSync.mailStorage.messages.findByLabelAndUid(selectedFolder, existingUid)
        }
        if (existingMessage != null) {
            imapSync.processMessage(message, loadHeadersSeparately, loadHeadersSeparately, canLoadBodySeparately, message.folder, existingMessage, markSeen, null)
            DialogUtils.runOnFxThread({ notifyMailsChanged() })
        } else {
            Logger.getGlobal().warning("reloadIMAPMessage didn't find message.")
        }
    }

    /**
     * Mark the given messages for upload, assign them to the inbox and upload their labels.
     */
    fun markForUpload(messages: List<MailMessage>?) {
        // A null list does nothing. Messages are flagged, given the Inbox label and saved at once.
        // A background task then assigns the inbox again, uploads labels per account, clears
        // needsUpload and saves again. LABELS listeners fire twice: right away and after the
        // upload.
        messages?.let {
            for (message in it) {
                message.needsUpload = true
            }

            assignInbox(it)
            store.messages.saveAll(it)

            executor.submit(PriorityCallable(-1) {
                assignInbox(it)
                val messagesByAccount = groupByAccount(it)
                for (accountId in messagesByAccount.keySet()) {
                    val accountMessages = messagesByAccount.get(accountId) ?: continue
                    val account = store.accounts.findByPk(accountId!!)!!
                    getAdapter(account).uploadLabels(accountMessages)
                    for (message in accountMessages) {
                        message.needsUpload = false
                    }
                    store.messages.saveAll(accountMessages)
                }
                for (message in it) {
                    message.fireChangedListener(ChangeType.LABELS)
                }
            })

            for (message in it) {
                message.fireChangedListener(ChangeType.LABELS)
            }
        }
    }

    private fun assignInbox(messages: List<MailMessage>) {
        for (mailMessage in messages) {
            // Each message's account label named Inbox comes from findOrCreateLabel, and the
            // account's adapter assigns it to the message.
            val mailLabel = store.labels.findOrCreateLabel(mailMessage.fkMailAccount, "Inbox", false, true)
            val mailAccount = store.accounts.findByPk(mailMessage.fkMailAccount)!!
            getAdapter(mailAccount).assignLabel(mailMessage, mailLabel)
        }
    }

    /**
     * Move to trash.
     */
    private fun moveToTrash(messages: List<MailMessage>?) {
        // Trash, Junk and Inbox are passed to moveToLabel as literal label names, resolved per
        // message account.
        moveToLabel(messages, "Trash")
    }

    /**
     * Move to junk.
     */
    fun moveToJunk(messages: List<MailMessage>?) {
        moveToLabel(messages, "Junk")
    }

    /**
     * Move to inbox.
     */
    fun moveToInbox(messages: List<MailMessage>?) {
        moveToLabel(messages, "Inbox")
    }

    private fun moveToLabel(messages: List<MailMessage>?, label: String) {
        // The target label is looked up with two different flag combinations. If both fail, the
        // adapter creates it on the server and a third lookup follows. A message whose label still
        // is not found is left untouched.
        moveToLabelInternal(messages, { message, messagesToSave, labelToMessagesToSave ->
            var targetMailLabel = store.labels.findOrCreateLabel(message.fkMailAccount, label, false, true)
            if (targetMailLabel == null) {
                targetMailLabel = store.labels.findOrCreateLabel(message.fkMailAccount, label, true, false)
            }
            if (targetMailLabel == null) {
                val mailAccount = store.accounts.findByPk(message.fkMailAccount)!!
                getAdapter(mailAccount).createLabel(label)
                targetMailLabel = store.labels.findOrCreateLabel(message.fkMailAccount, label, true, false)
            }
            if (targetMailLabel != null) {
                // Every current link of the message is marked deleted and for upload. A new link
                // to the target is added and the message itself is flagged, so the upload replaces
                // all old labels with the target.
                for (currentlyMailLabel in store.labelLinks.getLinks(message.pk)) {
                    // Mark it for deletion.
                    currentlyMailLabel.needsUpload = true
                    currentlyMailLabel.deleted = true
                    labelToMessagesToSave.add(currentlyMailLabel)
                }
                val newMailLabel = MailLabelToMessage(message.fkMailAccount, targetMailLabel.pk, message.pk, MailLabelToMessage._UNKNOWN_UID)
                // Mark existing and new messages as requiring upload.
                newMailLabel.needsUpload = true
                labelToMessagesToSave.add(newMailLabel)
                message.needsUpload = true
                messagesToSave.add(message)
            }
        })
    }

    /**
     * Move a list of messages to a given label.
     */
    private fun moveToLabelInternal(messages: List<MailMessage>?, consumer: (MailMessage, ArrayList<MailMessage>, ArrayList<MailLabelToMessage>) -> Unit) {
        // Runs on a new thread, so the caller returns at once. Links are saved before messages.
        // Listeners are notified on the JavaFX thread, then uploadAllAccountChanges is queued,
        // which uploads every account, not only the ones touched. A null list still saves empty
        // batches and queues the upload.
        Thread {
            val messageLabelsToSave = ArrayList<MailMessage>()
            val labelToMessagesToSave = ArrayList<MailLabelToMessage>()
            if (messages != null) {
                for (mailMessage in messages) {
                    consumer.invoke(mailMessage, messageLabelsToSave, labelToMessagesToSave)
                }
            }
            store.labelLinks.saveLinks(labelToMessagesToSave)
            store.messages.saveAll(messageLabelsToSave)
            Platform.runLater({
                notifyMailsChanged()
            })
            executor.submit({
                uploadAllAccountChanges()
            })
        }.start()
    }

    /**
     * Move the messages to the trash, asking for confirmation if configured.
     */
    fun deleteMessages(selectedEmails: List<MailMessage>, programSettings: ViewContext, owner: Window, okCallback: Runnable?) {
        // With emailtrashconf on, the default, a confirmation dialog decides, and only the delete
        // button moves the messages to trash and runs okCallback. With it off, both happen at
        // once. The prompt key is plural when more than one message is selected.
        if (PropertyUtils.getBooleanProperty("emailtrashconf", /* defaultValue= */ true)) {
            val delete = ButtonType(programSettings.bundle.getString("delete"), ButtonData.OK_DONE)
            val cancel = ButtonType(programSettings.bundle.getString("cancel"), ButtonData.CANCEL_CLOSE)

            val listener = ChoiceListener {
                confirmTrash(delete, selectedEmails, okCallback, it)
            }
            DialogUtils.showConfirmation(selectedEmails, programSettings, listener, listOf(cancel, delete), owner, programSettings.bundle.getString("trash"), programSettings.bundle.getString(if (selectedEmails.size > 1) "reallytrashemails" else "reallytrashemail"))
        } else {
            moveToTrash(selectedEmails)
            okCallback?.run()
        }
    }

    /**
     * Always asks for confirmation. On delete, the messages are marked deleted through
     * markMessagesDeleted instead of being moved to the Trash label.
     */
    fun deleteMessagesPermanently(selectedEmails: List<MailMessage>, programSettings: ViewContext, owner: Window, okCallback: Runnable?) {
        val delete = ButtonType(programSettings.bundle.getString("delete"), ButtonData.OK_DONE)
        val cancel = ButtonType(programSettings.bundle.getString("cancel"), ButtonData.CANCEL_CLOSE)

        val listener = ChoiceListener { choice ->
            confirmDelete(delete, selectedEmails, okCallback, choice)
        }
        DialogUtils.showConfirmation(selectedEmails, programSettings, listener, listOf(cancel, delete), owner, programSettings.bundle.getString("delete"), programSettings.bundle.getString(if (selectedEmails.size > 1) "reallydeleteemails" else "reallydeleteemail"))
    }

    /**
     * Mark the messages as deleted and upload the changes.
     */
    fun markMessagesDeleted(messages: List<MailMessage>?) {
        // On a new thread, each message gets deleted and needsUpload set, and all are saved
        // together. Listeners are notified on the JavaFX thread, then an upload of every account
        // is queued. Errors there are caught per account, so one failing account does not stop the
        // others.
        Thread({
            val messagesToUpdate = ArrayList<MailMessage>()
            if (messages != null) {
                for (message in messages) {
                    message.deleted = true
                    message.needsUpload = true
                    messagesToUpdate.add(message)
                }
            }
            store.messages.saveAll(messagesToUpdate)
            Platform.runLater({
                notifyMailsChanged()
            })
            executor.submit({
                uploadAllAccountChangesReportingErrors()
            })
        }).start()
    }

    /**
     * Each server message is reprocessed through IMAPSync. Its body is loaded when no stored
     * message has that UID in the folder, or when the stored one lacks content. The results reach
     * messageListener on the JavaFX thread.
     */
    fun syncImapMessagesForFolder(mailAccount: MailAccount, messages: Array<Message>?, selectedFolder: MailLabel) {
        val messagesToSave = ArrayList<MailMessage>()

        val imapSync = getAdapter(mailAccount) as IMAPSync
        if (messages != null) {
            for (msg in messages) {
                val existingUid = (store.messages.findByLabelAndUid(selectedFolder, (msg.folder as UIDFolder).getUID(msg)))
                messagesToSave.add(imapSync.processMessage(msg, true, true, existingUid == null || !existingUid.isContentDownloaded, msg.folder, null, true, null))
            }
        }

        DialogUtils.runOnFxThread({
            uploadLabelChanges(messagesToSave)
        })
    }

    /**
     * Only messages already stored under this label with the same UID are touched, and the label
     * is assigned to them again. Server messages with no stored match are skipped.
     */
    fun syncImapMessages(mailAccount: MailAccount, messages: Array<Message>?, label: MailLabel?, mailFolder: IMAPFolder?) {
        val imapSync = getAdapter(mailAccount) as IMAPSync
        if (messages != null) {
            for (msg in messages) {
                val existing = store.messages.findByLabelAndUid(label, (mailFolder as UIDFolder).getUID(msg))
                if (existing != null) {
                    imapSync.assignLabel(existing, label)
                }
            }
        }
        DialogUtils.runOnFxThread({ notifyMailsChanged() })
    }

    /**
     * The name of the first label linked to the message is used as the IMAP folder. A message
     * without labels makes first() throw NoSuchElementException.
     */
    fun getImapMessage(mailMessage: MailMessage): Message {
        val mailAccount = store.accounts.findByPk(mailMessage.fkMailAccount)!!
        val mailLabel = store.labelLinks.getLabels(mailMessage).first()
        val s = mailLabel.name

        val imapSync = getAdapter(mailAccount) as IMAPSync
        return imapSync.getImapMessage(mailMessage, imapSync.getFolder(s), LoadMailParts.NOTHING)
    }

    /**
     * A null label or an account that cannot be found does nothing apart from the two log lines.
     */
    fun syncLabelIfNecessary(mailLabel: MailLabel?) {
        Logger.getGlobal().info("MailManager sync if necessary start")
        if (mailLabel != null) {
            val mailAccount = store.accounts.findByPk(mailLabel.fkMailAccount)
            if (mailAccount != null) {
                getAdapter(mailAccount).syncLabel(mailLabel)
            }
        }
        Logger.getGlobal().info("MailManager sync if necessary stop")
    }

    /**
     * A null name becomes the empty string. The label returned by the adapter is added to the
     * in-memory list; this method does not save it.
     */
    fun addFolder(folderName: String?, mailAccount: MailAccount) {
        store.labels.items.add(getAdapter(mailAccount).createLabel(folderName ?: ""));
    }

    /**
     * The server rename comes first. The local name, the saved row and the list entry change only
     * if that call returns without throwing. A missing account does nothing.
     */
    fun renameLabel(label: MailLabel, name: String?) {
        val mailAccount = store.accounts.findByPk(label.fkMailAccount)
        if (mailAccount != null) {
            getAdapter(mailAccount).renameLabel(label, name ?: "")
            label.name = name
            store.labels.save(label)
            store.labels.items.update(label)
        }
    }

    /**
     * The label leaves the in-memory list after the adapter call returns; this method makes no
     * database change.
     */
    fun deleteLabel(label: MailLabel) {
        val mailAccount = store.accounts.findByPk(label.fkMailAccount)
        if (mailAccount != null) {
            getAdapter(mailAccount).deleteLabel(label)
            store.labels.items.remove(label)
        }
    }

    /**
     * Assign the given label to one or multiple messages. Removes the messages from any other label.
     */
    fun assignLabel(messages: List<MailMessage>, mailLabel: MailLabel, archive: Boolean) {
        // Moves each message to one label. Every link to another label is marked deleted and for
        // upload, and that label's total drops by one, as does its unread count when the message
        // is unread. Example: an unread message in A and B assigned to C leaves A and B one lower
        // in total and unread, and C one higher in each.
        for (selected in messages) {
            // Remove all old labels for the message.
            val mailLabelToMessageList = store.labelLinks.getLinks(selected.pk)
            for (oldMailLabelMessage in mailLabelToMessageList) {
                if (oldMailLabelMessage.fkMailLabel != mailLabel.pk) {
                    oldMailLabelMessage.deleted = true
                    oldMailLabelMessage.needsUpload = true

                    store.labelLinks.saveLink(oldMailLabelMessage)

                    val oldMailLabel = store.labels.findByPk(oldMailLabelMessage.fkMailLabel)
                    if (oldMailLabel != null) {
                        oldMailLabel.messagesTotal--
                        if (!selected.seen) {
                            // Update the unread counter.
                            oldMailLabel.messagesUnread--
                        }
                    }
                }
            }

            // Add the new one.
            if (mailLabelToMessageList.none { it.fkMailLabel == mailLabel.pk && !it.deleted }) {
                // Created only when no live link to the target exists, so assigning a message to a
                // label it already has leaves the counters unchanged.
                val newLink = MailLabelToMessage(selected.fkMailAccount, mailLabel.pk, selected.pk, MailLabelToMessage._UNKNOWN_UID)
                newLink.needsUpload = true
                store.labelLinks.saveLink(newLink)

                // Update the counters.
                mailLabel.messagesTotal++
                if (!selected.seen) {
                    mailLabel.messagesUnread++
                }
            }

            // Mark the message as needing upload.
            selected.needsUpload = true
            store.messages.save(selected)
            selected.fireChangedListener(ChangeType.LABELS)

            // Upload the changes of the message's account.
            executor.submit {
                // One task per message, each uploading all pending changes of that message's
                // account through syncAccounts.
                uploadMessageLabels(selected)
            }
        }
    }

    private fun uploadMessageLabels(mailMessage: MailMessage) {
        syncAccounts(store.accounts.findByPk(mailMessage.fkMailAccount))
    }

    /**
     * Notifies store listeners, then passes the processed messages to messageListener; no server
     * call happens here.
     */
    private fun uploadLabelChanges(messages: List<MailMessage>) {
        store.changeNotifier.notifyListeners()
        store.messageListener.update(messages)
    }

    /**
     * Acts only when the chosen button equals the delete button; cancel or a null choice does
     * nothing.
     */
    private fun confirmTrash(delete: ButtonType, selectedEmails: List<MailMessage>, okCallback: Runnable?, buttonType: ButtonType?) {
        if (buttonType == delete) {
            moveToTrash(selectedEmails)
            okCallback?.run()
        }
    }

    private fun confirmDelete(delete: ButtonType, selectedEmails: List<MailMessage>, okCallback: Runnable?, buttonType: ButtonType?) {
        if (buttonType == delete) {
            markMessagesDeleted(selectedEmails)
            okCallback?.run()
        }
    }

    private fun notifyMailsChanged() {
        store.changeNotifier.notifyListeners()
    }

    /**
     * Authentication errors open the account error dialog, which needs programSettings set by
     * then, or !! throws. Other errors are printed, and the loop continues with the next account.
     */
    private fun uploadAllAccountChangesReportingErrors() {
        for (mailAccount in store.accounts.items) {
            try {
                getAdapter(mailAccount).uploadChanges()
            } catch (e: MailAuthenticationException) {
                AccountErrorController.showAuthenticationError(e.account, programSettings!!, null)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * There is no try/catch: the first account whose upload throws ends the loop, and the
     * exception stays in the executor task.
     */
    private fun uploadAllAccountChanges() {
        for (mailAccount in store.accounts.items) {
            getAdapter(mailAccount).uploadChanges()
        }
    }

    /**
     * Each constant tells loadMessage which parts to fetch: ONLY_CONTENT fetches only the body,
     * HEADERS_AND_CONTENT fetches both, NOTHING fetches neither, and HEADERS fetches only the
     * headers.
     */
    enum class LoadMailParts(val loadHeaders: Boolean, val loadBody: Boolean) {
        ONLY_CONTENT(/* headers= */ false, /* body= */ true),
        HEADERS_AND_CONTENT(/* headers= */ true, /* body=  */ true),
        NOTHING(/* headers= */ false, /* body= */ false),
        HEADERS(/* headers= */ true, /* body=  */ false)
    }
}
