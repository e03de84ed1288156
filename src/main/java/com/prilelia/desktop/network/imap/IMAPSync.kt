/*
 * Keeps one mail account's local store in step with an IMAP server and sends its mail through
 * SMTP. Every server call goes through connectedStore, which connects lazily via getStore,
 * connectStore and createSession, and most operations hold the shared lock so they run one after
 * another. A sync first matches the account's labels to the server folders, then walks each
 * selected folder: it compares server UIDs with the label links to download new messages, update
 * flags and drop messages that are gone. Local changes marked needsUpload flow out through
 * uploadChanges, which runs uploadLabels (copies and appends first, removals after) and then
 * deletes messages or writes their flags. Folders are opened and closed around each step by
 * inFolder, while watched folders stay open in watchedFolders with one thread each until they are
 * replaced or disconnect runs.
 */
package com.prilelia.desktop.network.imap

import app.color.ColorUtils
import com.prilelia.common.http.NotFoundException
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailLabelRepository
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailStore
import com.prilelia.desktop.network.mail.MailSyncAdapter
import com.prilelia.desktop.network.mail.ProgressListener
import com.prilelia.desktop.network.mail.SyncOptions
import com.prilelia.desktop.view.mails.MailFolderListener
import com.prilelia.desktop.view.mails.MailMessageParser
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import com.sun.javafx.collections.ObservableListWrapper
import com.sun.mail.gimap.GmailSSLStore
import com.sun.mail.imap.IMAPFolder
import java.io.OutputStream
import java.util.Date
import java.util.Properties
import java.util.ResourceBundle
import java.util.logging.Logger
import javafx.application.Platform
import javafx.beans.property.BooleanProperty
import javafx.collections.ObservableList
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.FolderClosedException
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.Store
import javax.mail.Transport
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.search.BodyTerm
import javax.mail.search.FromStringTerm
import javax.mail.search.MessageIDTerm
import javax.mail.search.OrTerm
import javax.mail.search.RecipientStringTerm
import javax.mail.search.SubjectTerm

/**
 * The IMAP engine: connection, folders, full and incremental sync, upload of local changes,
 * sending through SMTP. Pop3Sync builds on it.
 */
open class IMAPSync(val mailAccount: MailAccount, val mailStorage: MailStore, val bundle: ResourceBundle?) : MailSyncAdapter {

    /** Held while the adapter talks to the server, so syncs and uploads of an account run in turn. */
    val lock = Any()

    /**
     * The last store handed out by connectedStore; disconnect sets it back to null, and both only
     * touch it under lock.
     */
    private var openStore: Store? = null

    /** Folders watched with IDLE, by folder name. */
    private val watchedFolders = HashMap<String, Folder>()

    /** The connected store; it is connected again when the connection was lost. */
    val connectedStore: Store
        get() = synchronized(lock) {
            // Example: after the server drops the connection isConnected is false, so a new store
            // is built with getStore and kept; a store that is still connected is reused.
            openStore?.takeIf { it.isConnected } ?: getStore(ImapConnectionCallback()).also { openStore = it }
        }

    /**
     * Connects to the incoming server. Implicit TLS is used unless the port is a plain one;
     * certificates are not checked when the account ignores certificate errors.
     */
    fun getStore(callback: ImapConnectionCallback): Store {
        var store: Store? = null
        // The block passed to connectWithFallback only records the store; the connection attempt
        // itself happens in connectStore with the trust flag the fallback hands in.
        MailConnector.connectWithFallback(mailAccount.isIgnoreCertificateErrors, { trustAllHosts ->
            store = connectStore(trustAllHosts, isImplicitTls(mailAccount.imapPort), DEBUG)
        }, bundle)
        // store is a captured var assigned inside the lambda; the !! throws a NullPointerException
        // when no store was assigned, for example when connectStore returned null.
        callback.onConnected(store!!)
        return store!!
    }

    /**
     * @param ssl the certificates of every host are trusted
     * @param secure implicit TLS (imaps) instead of a plain connection upgraded by STARTTLS
     */
    open fun connectStore(ssl: Boolean, secure: Boolean, debug: Boolean): Store? {
        // OAuth2 accounts skip createSession: authenticateOAuth2 runs first, then the access token
        // is passed to MailConnector.connectImap in place of a password.
        if (mailAccount.isOAuth2Account) {
            mailAccount.authenticateOAuth2(ColorUtils(), false)
            return MailConnector.connectImap(mailAccount.imapHost, mailAccount.imapPort, mailAccount.username,
                mailAccount.getOauth2accesstoken(ColorUtils()), ssl, bundle)
        }
        val session = createSession(ssl, secure, debug)
        // A missing host becomes the empty string so the contains checks below work on null too.
        val host = mailAccount.imapHost ?: ""
        // Host names containing either substring get JavaMail's GmailSSLStore; every other host
        // gets the imap or imaps store chosen by secure.
        val store = if (host.contains("gmail") || host.contains("googlemail")) {
            GmailSSLStore(session, null)
        } else {
            session.getStore(if (secure) "imaps" else "imap")
        }
        // A failed connect throws out of connectStore and so out of the block passed to the
        // fallback.
        store.connect(host, mailAccount.imapPort, mailAccount.username, mailAccount.getPassword(ColorUtils()))
        return store
    }

    /**
     * Builds the JavaMail session for IMAP; the same settings are written under all three protocol
     * names because the store that reads them depends on the host and port chosen in connectStore.
     */
    open fun createSession(ssl: Boolean, secure: Boolean, debug: Boolean): Session {
        val props = Properties()
        for (protocol in listOf("imap", "imaps", "gimaps")) {
            // 30000 milliseconds, so a stalled connect or read fails after thirty seconds instead
            // of holding lock while it waits.
            props["mail.$protocol.timeout"] = "30000"
            props["mail.$protocol.connectiontimeout"] = "30000"
            // With partial fetch off, message parts are fetched whole in one request rather than
            // in chunks.
            props["mail.$protocol.partialfetch"] = "false"
            // Downloading a message must not mark it read on the server.
            props["mail.$protocol.peek"] = "true"
            if (ssl) {
                // "*" makes JavaMail trust the certificate of every host; it is only set when ssl
                // is true.
                props["mail.$protocol.ssl.trust"] = "*"
            }
        }
        if (!secure) {
            // Only the plain imap protocol gets STARTTLS, since the imaps store uses TLS from the
            // start.
            props["mail.imap.starttls.enable"] = "true"
        }
        val session = Session.getInstance(props)
        session.debug = debug
        return session
    }

    /** Connects to the SMTP server of the account and closes the connection again. */
    fun checkSmtpConnection() {
        // connectSmtp throws on a bad host or login; a transport that did connect is closed at
        // once.
        connectSmtp().close()
    }

    /**
     * Opens an SMTP transport; the SMTP user name falls back to the IMAP user name when none is
     * set.
     */
    private fun connectSmtp(): Transport {
        val user = mailAccount.smtpUsername ?: mailAccount.username
        if (mailAccount.isOAuth2Account) {
            mailAccount.authenticateOAuth2(ColorUtils(), false)
            return MailConnector.connectSmtp(mailAccount.smtpHost, mailAccount.smtpPort, user,
                mailAccount.getOauth2accesstoken(ColorUtils()), mailAccount.isIgnoreCertificateErrors, bundle)
        }
        var transport: Transport? = null
        MailConnector.connectWithFallback(mailAccount.isIgnoreCertificateErrors, { trustAllHosts ->
            val secure = isImplicitTls(mailAccount.smtpPort)
            val protocol = if (secure) "smtps" else "smtp"
            val props = Properties()
            props["mail.$protocol.auth"] = "true"
            props["mail.$protocol.timeout"] = "30000"
            props["mail.$protocol.connectiontimeout"] = "30000"
            if (!secure) {
                // With starttls.required the connection fails when the server offers no STARTTLS
                // instead of going on in plain text.
                props["mail.smtp.starttls.enable"] = "true"
                props["mail.smtp.starttls.required"] = "true"
            }
            if (trustAllHosts) {
                props["mail.$protocol.ssl.trust"] = "*"
            }
            val session = Session.getInstance(props)
            session.debug = DEBUG
            transport = session.getTransport(protocol).also {
                // Unlike the IMAP path, the password is read from smtpPassword directly rather
                // than through getPassword.
                it.connect(mailAccount.smtpHost, mailAccount.smtpPort, user, mailAccount.smtpPassword)
            }
        }, bundle)
        // Same pattern as getStore: the !! throws when the block never assigned a transport.
        return transport!!
    }

    /**
     * The folder with this name, opened for reading and writing. The folder is created on the
     * server when it is missing and create is set.
     */
    @JvmOverloads
    fun getFolder(name: String, create: Boolean = false): Folder {
        // Goes through connectedStore, so the call first reconnects when the connection was lost.
        val folder = connectedStore.getFolder(name)
        if (!folder.exists()) {
            if (!create) {
                // With create false a missing folder raises IMAPException before open is tried.
                throw IMAPException("Folder not found: $name")
            }
            folder.create(Folder.HOLDS_MESSAGES)
        }
        // The folder is returned open; the caller must close it, which inFolder does.
        folder.open(Folder.READ_WRITE)
        return folder
    }

    /**
     * Opens the folder, runs block and closes the folder even when block throws; close(true)
     * expunges, so messages flagged DELETED inside block leave the server at this point.
     */
    private fun <T> inFolder(name: String, create: Boolean = false, block: (Folder) -> T): T {
        val folder = getFolder(name, create)
        try {
            return block(folder)
        } finally {
            // Skips close when block already closed the folder or the server closed it.
            if (folder.isOpen) {
                folder.close(true)
            }
        }
    }

    /**
     * A plain sync never downloads known messages again.
     */
    override fun syncMails(mailListener: SyncMailsProgressView?, syncOptions: SyncOptions) {
        fullSync(mailListener, syncOptions, false)
    }

    /**
     * Syncs the folder list, then the messages of the folders the options select: new messages
     * are downloaded, flags of known ones updated and messages gone from the server removed.
     * With force, known messages are downloaded again as well.
     */
    open fun fullSync(view: SyncMailsProgressView?, syncParams: SyncOptions, force: Boolean) {
        // The whole sync holds lock, so uploads, loads and other syncs of this account wait until
        // it ends.
        synchronized(lock) {
            Logger.getGlobal().info("IMAP sync start ${mailAccount.name}")
            // Runs first so every server folder has a label before the labels of the account are
            // read below.
            ensureInboxLabel(syncParams) { view?.addMessage(it) }
            val labels = mailStorage.labels.labelsByAccount(mailAccount.pk).toList()
            for (label in labels) {
                // Example: with a label in the options only that label is synced and onlyInbox is
                // ignored; with no label and onlyInbox set, only inbox folders are synced; with
                // neither, every label is.
                val selected = syncParams.label?.let { it.pk == label.pk }
                    ?: (!syncParams.onlyInbox || label.isInboxFolder)
                if (selected) {
                    view?.addMessage(label.name)
                    syncFolderMessages(label, view, force)
                } else if (syncParams.loadUnreadCount) {
                    updateCounts(label)
                }
            }
            Logger.getGlobal().info("IMAP sync stop ${mailAccount.name}")
        }
    }

    /**
     * Brings the labels of the account in line with the folders on the server: the inbox and
     * every folder get a label, labels of removed folders are dropped.
     */
    open fun ensureInboxLabel(syncParams: SyncOptions, function: ((String) -> Unit)?) {
        // "*" lists folders at every depth; folders that can only hold other folders are skipped.
        val folders = connectedStore.defaultFolder.list("*").filter { (it.type and Folder.HOLDS_MESSAGES) != 0 }
        val existing = mailStorage.labels.labelsByAccount(mailAccount.pk).toList()
        for (folder in folders) {
            // A null result from findOrCreateLabel skips the folder.
            val label = mailStorage.labels.findOrCreateLabel(mailAccount.pk, folder.fullName, true, false) ?: continue
            // Attributes are joined with spaces to compare with the string kept on the label; a
            // folder that is not an IMAPFolder gives null.
            val attributes = (folder as? IMAPFolder)?.attributes?.joinToString(" ")
            val inbox = folder.fullName.equals("INBOX", ignoreCase = true)
            // The label is saved only when something changed or it has no separator yet, so a
            // repeated sync writes nothing.
            if (label.attributes != attributes || label.isInbox != inbox || label.pathSeparator == null) {
                label.attributes = attributes
                label.isInbox = inbox
                label.pathSeparator = folder.separator.toString()
                mailStorage.labels.save(label)
            }
        }
        // Folder names are compared ignoring case; a label that existed before this call and whose
        // folder the server no longer lists is reported through function and removed from the
        // repository.
        existing.filter { label -> folders.none { it.fullName.equals(label.label, ignoreCase = true) } }
            .forEach {
                function?.invoke(it.name)
                mailStorage.labels.items.remove(it)
            }
    }

    /**
     * Counts are read only when the folder exists; a missing folder leaves the label as it was.
     */
    private fun updateCounts(label: MailLabel) {
        val folder = connectedStore.getFolder(label.label)
        if (folder.exists()) {
            label.messagesTotal = folder.messageCount
            label.messagesUnread = folder.unreadMessageCount
            mailStorage.labels.save(label)
        }
    }

    /**
     * Reconciles one folder with its label: the server's UIDs are matched against the label's
     * links to choose which messages to download, which to update and which to remove locally.
     */
    private fun syncFolderMessages(label: MailLabel, view: SyncMailsProgressView?, force: Boolean) {
        val folder = connectedStore.getFolder(label.label)
        // Opened read-only, so the sync never changes flags or content on the server.
        folder.open(Folder.READ_ONLY)
        try {
            val uidFolder = folder as UIDFolder
            // A uidvalidity of -1 marks a label that was never synced.
            val firstSync = label.uidvalidity == -1L
            // A changed UIDVALIDITY means the stored UIDs no longer name the same messages; all
            // links of the label are deleted before links is read below, so every server message
            // counts as new.
            if (!firstSync && label.uidvalidity != uidFolder.uidValidity) {
                mailStorage.labelLinks.deleteLinks(mailStorage.labelLinks.getLinksForLabel(label))
            }
            label.uidvalidity = uidFolder.uidValidity

            val messages = folder.messages
            val profile = FetchProfile()
            profile.add(UIDFolder.FetchProfileItem.UID)
            profile.add(FetchProfile.Item.FLAGS)
            // The first pass fetches only UID and flags for all messages; envelope and content are
            // fetched later, and only for new messages.
            folder.fetch(messages, profile)

            // Links marked deleted wait for uploadLabels, so they must neither match a server
            // message nor be removed here.
            val links = mailStorage.labelLinks.getLinksForLabel(label).filter { !it.deleted }
            // Links with no known UID yet (not uploaded) cannot match a server message and are
            // left out of the map.
            val linksByUid = links.filter { isKnownUid(it.mailUid) }.associateBy { it.mailUid!! }
            val serverUids = HashSet<Long>()
            val newMessages = ArrayList<Message>()
            for (message in messages) {
                val uid = uidFolder.getUID(message)
                serverUids.add(uid)
                val stored = linksByUid[uid]?.let { mailStorage.messages.findByPk(it.fkMailMessage) }
                // Example: a UID missing from linksByUid means a new message to download; with
                // force every message is downloaded again, known or not.
                if (stored == null || force) {
                    newMessages.add(message)
                } else if (!stored.needsUpload && !mailStorage.pendingMessages.contains(stored) && stored.setFlagsFrom(message.flags)) {
                    mailStorage.messages.save(stored)
                    stored.fireChangedListener(MailMessage.ChangeType.FLAGS)
                }
            }

            val contentProfile = FetchProfile()
            contentProfile.add(FetchProfile.Item.ENVELOPE)
            contentProfile.add(FetchProfile.Item.CONTENT_INFO)
            val added = ArrayList<MailMessage>()
            // New messages are fetched in groups of ten with envelope and content info; each
            // loaded item carries the message and its UID.
            for (batch in FetchBatchIterable(newMessages, 10, folder, contentProfile)) {
                for (loaded in batch) {
                    view?.addMessage(loaded.message.subject ?: "")
                    // Headers, body and flags are parsed, and the UID from the batch is stored
                    // with the message.
                    added.add(processMessage(loaded.message, true, false, true, folder, null, true, loaded.uid))
                }
            }

            // Second pass: a link with a known UID that the server no longer lists is removed
            // locally; links waiting to upload are kept.
            for (link in links) {
                val uid = link.mailUid
                if (!isKnownUid(uid) || link.needsUpload || serverUids.contains(uid)) {
                    continue
                }
                removeLinkLocally(link)
            }

            label.messagesTotal = folder.messageCount
            label.messagesUnread = folder.unreadMessageCount
            mailStorage.labels.save(label)
            // Listeners hear of new inbox messages only on later syncs, so the first download of a
            // folder does not announce every message in it.
            if (!firstSync && label.isInboxFolder && added.isNotEmpty()) {
                mailStorage.messageListener.update(added)
            }
        } finally {
            // close(false) does no expunge, which matches the read-only open.
            folder.close(false)
        }
    }

    /**
     * Drops one link and deletes the message itself only when no link to any label is left, so a
     * message still in another folder stays.
     */
    private fun removeLinkLocally(link: MailLabelToMessage) {
        mailStorage.labelLinks.deleteLinks(listOf(link))
        if (mailStorage.labelLinks.getLinks(link.fkMailMessage).isEmpty()) {
            mailStorage.messages.findByPk(link.fkMailMessage)?.let { mailStorage.messages.items.remove(it) }
        }
    }

    /**
     * Converts the message and stores it with its folder's label; an existing message is filled
     * in place.
     */
    fun processMessage(message: Message, parseAllHeaders: Boolean, parseKnownHeaders: Boolean, parseBody: Boolean,
                       folder: Folder?, existing: MailMessage?, parseFlags: Boolean, uid: Long?): MailMessage =
        MailMessageParser.parseMessage(message, parseAllHeaders, parseKnownHeaders, parseBody, folder, existing,
            parseFlags, uid, mailStorage, mailAccount, true)

    /**
     * Like processMessage with the flags parsed. When the folder was closed meanwhile, it is
     * opened again and the conversion tried once more unless this is the retry.
     */
    @JvmOverloads
    fun convertMessage(message: Message, parseAllHeaders: Boolean, parseKnownHeaders: Boolean, parseBody: Boolean,
                       folder: Folder? = null, existing: MailMessage? = null, isRetry: Boolean = false,
                       listener: ProgressListener? = null): MailMessage {
        // The given folder wins; otherwise the folder the message object belongs to is used.
        val result = try {
            processMessage(message, parseAllHeaders, parseKnownHeaders, parseBody, folder ?: message.folder, existing, true, null)
        } catch (e: FolderClosedException) {
            if (isRetry) {
                throw e
            }
            // Reopened read-only, then the conversion runs once more with isRetry true, so a
            // second closed folder throws instead of looping.
            e.folder.open(Folder.READ_ONLY)
            return convertMessage(message, parseAllHeaders, parseKnownHeaders, parseBody, folder, existing, true, listener)
        }
        // Progress is reported only after a conversion that succeeded; the retry reports for
        // itself and its result is returned directly.
        listener?.progress(1f)
        return result
    }

    /** The folders and UIDs the message is known under on the server. */
    private fun serverCopies(message: MailMessage, includeDeleted: Boolean = false): List<Pair<MailLabel, Long>> =
        mailStorage.labelLinks.getLinks(message.pk)
            .filter { (includeDeleted || !it.deleted) && isKnownUid(it.mailUid) }
            .mapNotNull { link -> mailStorage.labels.findByPk(link.fkMailLabel)?.let { it to link.mailUid!! } }

    /**
     * The message on the server in the given folder, found by the UID stored for the folder's
     * label. Throws IMAPException when the server has no such message.
     */
    fun getImapMessage(mailMessage: MailMessage, folder: Folder, parts: MailManager.LoadMailParts): Message {
        // Folder names compare ignoring case; with no link to this folder that has a known UID
        // there is nothing to look up on the server.
        val uid = serverCopies(mailMessage).firstOrNull { it.first.label.equals(folder.fullName, ignoreCase = true) }?.second
            ?: throw IMAPException("No UID of message ${mailMessage.messageId} in ${folder.fullName}")
        // A folder handed in closed is opened read-write here and left open; closing stays with
        // the caller.
        if (!folder.isOpen) {
            folder.open(Folder.READ_WRITE)
        }
        val message = (folder as UIDFolder).getMessageByUID(uid)
            ?: throw IMAPException("Message ${mailMessage.messageId} not found in ${folder.fullName}")
        // Envelope and content info are prefetched only when headers or body will be parsed;
        // LoadMailParts.NOTHING skips the fetch.
        if (parts.loadHeaders || parts.loadBody) {
            val profile = FetchProfile()
            profile.add(FetchProfile.Item.ENVELOPE)
            profile.add(FetchProfile.Item.CONTENT_INFO)
            folder.fetch(arrayOf(message), profile)
        }
        return message
    }

    /**
     * Opens the folder that holds the message, fetches it by UID and fills the stored message in
     * place; flags are not parsed, so the local flag state is kept.
     */
    override fun loadMessage(mailMessage: MailMessage, folder: String, parts: MailManager.LoadMailParts, fresh: Boolean): MailMessage =
        synchronized(lock) {
            inFolder(serverFolderOf(mailMessage, folder)) {
                val message = getImapMessage(mailMessage, it, parts)
                processMessage(message, parts.loadHeaders, false, parts.loadBody, it, mailMessage, false, (it as UIDFolder).getUID(message))
            }
        }

    /** The named folder when the message is stored there, else the first folder that holds it. */
    private fun serverFolderOf(mailMessage: MailMessage, folder: String): String {
        val copies = serverCopies(mailMessage)
        // Example: asked for "Inbox" with copies in INBOX and Archive, the case-insensitive path
        // match picks INBOX; asked for a folder the message is not in, the first copy's folder is
        // used.
        return copies.firstOrNull { it.first.label.equals(folder, ignoreCase = true) || it.first.name.equals(folder, ignoreCase = true) }?.first?.label
            ?: copies.firstOrNull()?.first?.label
            ?: throw IMAPException("Message ${mailMessage.messageId} is on no server folder")
    }

    /**
     * Writes the raw server message, taken from the inbox copy when there is one, to output; the
     * stream is neither flushed nor closed here.
     */
    fun writeRawMessage(message: MailMessage, output: OutputStream) {
        synchronized(lock) {
            inFolder(serverFolderOf(message, "INBOX")) {
                getImapMessage(message, it, MailManager.LoadMailParts.NOTHING).writeTo(output)
            }
        }
    }

    override fun writeMessage(it: MailMessage, os: OutputStream) {
        writeRawMessage(it, os)
    }

    /**
     * Searches the folder by Message-ID and parses the first hit as a new message with headers,
     * body and flags; no hit throws NotFoundException.
     */
    override fun findMessage(messageId: String, folder: String): MailMessage = synchronized(lock) {
        inFolder(folder) {
            val found = it.search(MessageIDTerm(messageId)).firstOrNull() ?: throw NotFoundException()
            processMessage(found, true, false, true, it, null, true, (it as UIDFolder).getUID(found))
        }
    }

    /** IMAP servers know a message by its Message-ID only. */
    override fun fetchMessage(mailId: String, folder: String): MailMessage? = findMessage(mailId, folder)

    override fun setRead(mailMessage: MailMessage, read: Boolean) {
        setServerFlag(listOf(mailMessage), Flags.Flag.SEEN, read)
    }

    override fun setRead(mailMessages: List<MailMessage>, read: Boolean) {
        setServerFlag(mailMessages, Flags.Flag.SEEN, read)
    }

    override fun setFlagged(mailMessage: MailMessage, flagged: Boolean) {
        setServerFlag(listOf(mailMessage), Flags.Flag.FLAGGED, flagged)
    }

    /** IMAP has no stars apart from the flag. */
    override fun setStarred(mailMessage: MailMessage, starred: Boolean) {
        setFlagged(mailMessage, starred)
    }

    override fun setImportant(mailMessage: MailMessage, important: Boolean) {
    }

    /**
     * Copies of all messages are grouped by folder, so each folder is opened once and flagged in
     * one call; copies without a known UID are not touched.
     */
    private fun setServerFlag(messages: List<MailMessage>, flag: Flags.Flag, value: Boolean) {
        synchronized(lock) {
            val byFolder = messages.flatMap { serverCopies(it) }.groupBy({ it.first.label }, { it.second })
            for ((folderName, uids) in byFolder) {
                inFolder(folderName) { folder ->
                    val found = (folder as UIDFolder).getMessagesByUID(uids.toLongArray()).filterNotNull().toTypedArray()
                    folder.setFlags(found, Flags(flag), value)
                }
            }
        }
    }

    /**
     * Adds a link of the message to the label (kept local until the labels are uploaded).
     */
    override fun assignLabel(mailMessage: MailMessage, label: MailLabel?) {
        if (label == null) {
            return
        }
        val link = mailStorage.labelLinks.getLinks(mailMessage.pk).firstOrNull { it.fkMailLabel == label.pk }
        if (link == null) {
            // The new link has no server UID yet; needsUpload leaves it to uploadLabels, which
            // copies or appends the message.
            val newLink = MailLabelToMessage(mailMessage.fkMailAccount, label.pk, mailMessage.pk, MailLabelToMessage._UNKNOWN_UID)
            newLink.needsUpload = true
            mailStorage.labelLinks.saveLink(newLink)
        } else if (link.deleted) {
            link.deleted = false
            mailStorage.labelLinks.saveLink(link)
        }
    }

    /**
     * Uploads the label changes of the messages: a new link is a copy into its folder (or an
     * append when the server holds no copy yet), a link marked deleted removes the message from
     * its folder.
     */
    override fun uploadLabels(mailMessages: List<MailMessage>) {
        synchronized(lock) {
            for (message in mailMessages) {
                val links = mailStorage.labelLinks.getLinks(message.pk)
                // Copies of links marked deleted may serve as the source, since they stay on the
                // server until the removals further down.
                val source = serverCopies(message, true).firstOrNull()
                for (link in links.filter { it.needsUpload && !it.deleted && !isKnownUid(it.mailUid) }) {
                    val target = mailStorage.labels.findByPk(link.fkMailLabel) ?: continue
                    // Example: a message in INBOX under UID 42 that gets the Archive label is
                    // copied from INBOX UID 42; a message with no server copy at all is appended
                    // from its local content.
                    link.mailUid = if (source != null) {
                        copyMessage(message, source.first.label, source.second, target.label)
                    } else {
                        appendMessage(message, target.label)
                    }
                    // The UID can still be _UNKNOWN_UID when the server reported none and the
                    // search found nothing; the link counts as uploaded all the same.
                    link.needsUpload = false
                    mailStorage.labelLinks.saveLink(link)
                }
                // Removals run after the copies above, so a move puts the message in its new
                // folder before the old copy is flagged deleted.
                val removed = links.filter { it.deleted }
                for (link in removed.filter { isKnownUid(it.mailUid) }) {
                    mailStorage.labels.findByPk(link.fkMailLabel)?.let { deleteOnServer(it.label, link.mailUid!!) }
                }
                // Every deleted link is dropped locally, including those that never had a UID on
                // the server.
                mailStorage.labelLinks.deleteLinks(removed)
            }
        }
    }

    /**
     * Copies the message between folders and returns its UID in the target; a missing target
     * folder is created first.
     */
    private fun copyMessage(message: MailMessage, sourceFolder: String, uid: Long, targetFolder: String): Long {
        val target = connectedStore.getFolder(targetFolder)
        if (!target.exists()) {
            target.create(Folder.HOLDS_MESSAGES)
        }
        // The UID the server reports for the copy is used when it sends one; otherwise the target
        // folder is searched by Message-ID.
        return inFolder(sourceFolder) { source ->
            val serverMessage = (source as UIDFolder).getMessageByUID(uid)
                ?: throw IMAPException("Message ${message.messageId} not found in $sourceFolder")
            (source as IMAPFolder).copyUIDMessages(arrayOf(serverMessage), target)?.firstOrNull()?.uid
                ?: findUid(targetFolder, message.messageId)
        }
    }

    /**
     * Builds a MIME message from the local copy with its read and flag state and appends it,
     * creating the folder when missing; the UID falls back to a Message-ID search as in
     * copyMessage.
     */
    private fun appendMessage(message: MailMessage, targetFolder: String): Long = inFolder(targetFolder, true) { folder ->
        val mime = message.asJavaMailMessage(Session.getInstance(Properties()))
        mime.setFlag(Flags.Flag.SEEN, message.seen)
        mime.setFlag(Flags.Flag.FLAGGED, message.flagged)
        (folder as IMAPFolder).appendUIDMessages(arrayOf(mime))?.firstOrNull()?.uid
            ?: findUid(targetFolder, message.messageId)
    }

    /**
     * The last hit is taken, so of several copies with one Message-ID the highest in sequence
     * order wins; no Message-ID or no hit gives _UNKNOWN_UID.
     */
    private fun findUid(folderName: String, messageId: String?): Long = inFolder(folderName) { folder ->
        val found = messageId?.let { folder.search(MessageIDTerm(it)).lastOrNull() }
        found?.let { (folder as UIDFolder).getUID(it) } ?: MailLabelToMessage._UNKNOWN_UID
    }

    /**
     * Only sets the DELETED flag; the expunge happens when inFolder closes the folder. A UID no
     * longer on the server is ignored.
     */
    private fun deleteOnServer(folderName: String, uid: Long) {
        inFolder(folderName) { folder ->
            (folder as UIDFolder).getMessageByUID(uid)?.setFlag(Flags.Flag.DELETED, true)
        }
    }

    /**
     * Uploads what changed locally on the account's messages: label changes, deletions and the
     * read and flag state.
     */
    override fun uploadChanges() {
        synchronized(lock) {
            // A message that is not deleted but has no live link is in the middle of a move whose
            // new link is not saved yet; it waits for the next upload, so its only copy stays.
            val messages = mailStorage.messages.messagesNeedingUpload(mailAccount)
                .filter { it.deleted || mailStorage.labelLinks.getLinks(it.pk).any { link -> !link.deleted } }
            // Label changes go first, so new copies exist before the copies of deleted messages
            // are removed below.
            uploadLabels(messages)
            for (message in messages) {
                if (message.deleted) {
                    // A deleted message loses every server copy with a known UID, then its links
                    // and the message itself are removed locally.
                    serverCopies(message).forEach { deleteOnServer(it.first.label, it.second) }
                    mailStorage.labelLinks.removeLinksForMessage(message.pk)
                    mailStorage.messages.items.remove(message)
                } else {
                    // Read and flag state is written to every server copy, so all folders show the
                    // same state.
                    for ((label, uid) in serverCopies(message)) {
                        inFolder(label.label) { folder ->
                            (folder as UIDFolder).getMessageByUID(uid)?.let {
                                it.setFlag(Flags.Flag.SEEN, message.seen)
                                it.setFlag(Flags.Flag.FLAGGED, message.flagged)
                            }
                        }
                    }
                }
                // Also reset for deleted messages, which are already out of the repository at this
                // point.
                message.needsUpload = false
                message.fireChangedListener(MailMessage.ChangeType.NEEDSUPLOAD)
            }
            // Only kept messages are saved; deleted ones were removed above.
            mailStorage.messages.saveAll(messages.filter { !it.deleted })
            // Links still marked deleted are purged for the whole account once the uploads are
            // done.
            mailStorage.labelLinks.purgeDeletedLinks(mailAccount.pk)
        }
    }

    /**
     * The messages are marked and saved before the upload, so when uploadChanges fails they stay
     * marked and go out on a later upload.
     */
    override fun deleteMessages(mailMessages: List<MailMessage>) {
        for (message in mailMessages) {
            message.deleted = true
            message.needsUpload = true
        }
        mailStorage.messages.saveAll(mailMessages)
        uploadChanges()
    }

    /** Moves the messages into the archive folder set for the account, or "Archive". */
    override fun archiveMessages(mailMessages: List<MailMessage>) {
        // Without an archive folder setting, a label named "Archive" is used and created when
        // absent; the move itself goes through MailManager.
        val archive = MailUtils.findMailLabel(mailAccount.archiveFolderPkAndLabel, mailAccount)
            ?: mailStorage.labels.findOrCreateLabel(mailAccount.pk, "Archive", true, false)!!
        MailManager.assignLabel(mailMessages, archive, true)
    }

    /**
     * Sends through SMTP only; no copy is put into a server folder here.
     */
    override fun sendMessage(account: MailAccount, email: MailMessage, inReplyTo: MailMessage?, thread: MailThread?,
                             onPhase: ((MailManager.SendingPhase) -> Unit)?): MailMessage? {
        onPhase?.invoke(MailManager.SendingPhase.SENDING)
        if (email.mailFrom == null) {
            email.mailFrom = account.emailaddress
        }
        // A reply gets In-Reply-To and References from the original: references "<a>" and id "<b>"
        // give "<a> <b>"; an original without references gives just its id.
        if (inReplyTo != null && email.mailInReplyTo == null) {
            email.mailInReplyTo = inReplyTo.messageId
            email.mailReferences = listOfNotNull(inReplyTo.mailReferences, inReplyTo.messageId).joinToString(" ")
        }
        val message = email.asJavaMailMessage(Session.getInstance(Properties())) as MimeMessage
        // A message with no date gets the time of sending.
        message.sentDate = email.mailDateAsDate ?: Date()
        message.saveChanges()
        // saveChanges gives the message a new Message-ID; the one the message is stored under is kept.
        email.messageId?.let { message.setHeader("Message-ID", it) }
        // The transport is opened only once the message is built, and closed even when sending
        // fails.
        val transport = connectSmtp()
        try {
            transport.sendMessage(message, message.allRecipients)
        } finally {
            transport.close()
        }
        // The date that went out is copied back, and the sent message counts as read.
        email.mailDateAsDate = message.sentDate
        email.internalDate = message.sentDate
        email.seen = true
        return email
    }

    /** Appends the sent message to the sent folder on the server and links it to its label. */
    fun saveSentMessage(mailMessage: MailMessage) {
        // The account's sent folder is tried first; when it yields no label, a label named "Sent"
        // is used or created.
        val label = mailStorage.labels.findOrCreateLabel(mailAccount.pk, MailLabelRepository.SENT_FOLDER)
            ?: mailStorage.labels.findOrCreateLabel(mailAccount.pk, "Sent", true, false)!!
        saveToFolder(mailMessage, label)
    }

    /** Appends the message to the folder, replacing an earlier copy with the same Message-ID. */
    override fun saveToFolder(mailMessage: MailMessage, folderLabel: MailLabel) {
        // Earlier copies with the same Message-ID are flagged and expunged when inFolder closes,
        // before the append, so one copy stays.
        synchronized(lock) {
            mailMessage.messageId?.let { id ->
                inFolder(folderLabel.label, true) { folder ->
                    folder.search(MessageIDTerm(id)).forEach { it.setFlag(Flags.Flag.DELETED, true) }
                }
            }
            val uid = appendMessage(mailMessage, folderLabel.label)
            // A pk of 0 marks a message not stored locally yet, so no link is saved for it.
            if (mailMessage.pk != 0) {
                mailStorage.labelLinks.assignLabel(mailMessage, folderLabel, uid)
            }
        }
    }

    override fun createLabel(newlabel: String): MailLabel {
        synchronized(lock) {
            val folder = connectedStore.getFolder(newlabel)
            if (!folder.exists()) {
                folder.create(Folder.HOLDS_MESSAGES)
            }
            // The label path is the server's full name and the display name the folder's own name;
            // the label is returned without being saved.
            return MailLabel(mailAccount.pk, folder.fullName, folder.name, MailLabel.LabelType.USER)
        }
    }

    /**
     * Only label.label is changed in memory; the label is not saved here.
     */
    override fun renameLabel(label: MailLabel, newname: String) {
        synchronized(lock) {
            val folder = connectedStore.getFolder(label.label)
            val target = connectedStore.getFolder(newname)
            if (!folder.renameTo(target)) {
                throw IMAPException("Folder ${label.label} could not be renamed")
            }
            label.label = target.fullName
        }
    }

    /**
     * A folder that is already missing counts as deleted; delete(true) also removes its
     * subfolders.
     */
    override fun deleteLabel(mailLabel: MailLabel) {
        synchronized(lock) {
            val folder = connectedStore.getFolder(mailLabel.label)
            if (folder.exists() && !folder.delete(true)) {
                throw IMAPException("Folder ${mailLabel.label} could not be deleted")
            }
        }
    }

    override fun syncLabel(mailLabel: MailLabel) {
        syncMails(null, SyncOptions(mailLabel))
    }

    override fun watchFolder(mailLabel: MailLabel, listener: MailFolderListener) {
        watchFolderByName(mailLabel.label, listener)
    }

    /**
     * Opens the folder for watching and reports its changes to the listener. A thread waits
     * with IDLE (or polls when the server has no IDLE) until the folder is watched anew.
     */
    override fun watchFolderByName(mailFolder: String, listener: MailFolderListener) {
        // This folder stays open after the call until it is watched again, disconnect runs or the
        // server closes it.
        val folder = connectedStore.getFolder(mailFolder) as IMAPFolder
        folder.open(Folder.READ_ONLY)
        folder.addMessageCountListener(listener)
        folder.addMessageChangedListener(listener)
        synchronized(watchedFolders) {
            // put returns the folder watched before under this name; closing it makes its thread
            // leave its loop.
            watchedFolders.put(mailFolder, folder)?.let { closeQuietly(it) }
        }
        // Called once at the start so the listener can read the current state.
        listener.onFolderChanged(folder)
        // A daemon thread, so watching never keeps the application from exiting.
        Thread({
            // The loop ends when the folder closes or another folder replaced it in
            // watchedFolders; the identity check lets the old thread stop after a rewatch.
            while (folder.isOpen && synchronized(watchedFolders) { watchedFolders[mailFolder] === folder }) {
                try {
                    if (mailAccount.isHasIdleCapability) {
                        // idle blocks until the server reports a change or the idle ends; changes
                        // reach the listeners added above.
                        folder.idle()
                    } else {
                        // Without IDLE the thread sleeps a minute, then asks for the message count
                        // so JavaMail picks up changes.
                        Thread.sleep(POLL_MILLIS)
                        folder.messageCount
                    }
                } catch (e: FolderClosedException) {
                    break
                } catch (e: MessagingException) {
                    // Any other messaging error turns IDLE off for the account, so later rounds
                    // poll instead.
                    mailAccount.isHasIdleCapability = false
                } catch (e: InterruptedException) {
                    break
                }
            }
        }, "imap-watch").apply { isDaemon = true }.start()
    }

    /**
     * Close errors are only logged, so one failing folder does not stop the others from closing.
     */
    private fun closeQuietly(folder: Folder) {
        try {
            if (folder.isOpen) {
                folder.close(false)
            }
        } catch (e: MessagingException) {
            Logger.getGlobal().warning(e.localizedMessage)
        }
    }

    /**
     * Watched folders are closed first, which ends their threads; then the store is closed under
     * lock and forgotten, so the next connectedStore connects anew.
     */
    override fun disconnect() {
        synchronized(watchedFolders) {
            watchedFolders.values.forEach { closeQuietly(it) }
            watchedFolders.clear()
        }
        synchronized(lock) {
            openStore?.close()
            openStore = null
        }
    }

    /**
     * Searches sender, recipients, subject and body in the label's folder on the server; found
     * messages are stored like synced ones.
     */
    override fun searchMessages(filterText: String, forLabel: MailLabel, onChange: Runnable?): ObservableList<MailMessage> {
        // Returned at once and empty; hits are added on the JavaFX thread when the background
        // search ends.
        val result = ObservableListWrapper(ArrayList<MailMessage>())
        Thread {
            try {
                // The search holds lock like a sync, so it waits for a running sync to finish.
                val found = synchronized(lock) {
                    inFolder(forLabel.label) { folder ->
                        folder.search(OrTerm(arrayOf(FromStringTerm(filterText), RecipientStringTerm(Message.RecipientType.TO, filterText),
                            SubjectTerm(filterText), BodyTerm(filterText))))
                            .map { processMessage(it, true, false, true, folder, null, true, (folder as UIDFolder).getUID(it)) }
                    }
                }
                Platform.runLater { result.addAll(found) }
            } catch (e: MessagingException) {
                // Only messaging errors are caught; onChange runs either way.
                e.printStackTrace()
            } finally {
                // onChange runs on the FX thread after every search, including a failed one.
                onChange?.let { Platform.runLater(it) }
            }
        }.start()
        return result
    }

    /**
     * Looks in the inbox and the sent folder for messages from or to the sender of mailMessage.
     */
    override fun downloadRelatedEmails(mailMessage: MailMessage, maxMessages: Int, callback: ((MailMessage) -> Unit)?,
                                       continueDownload: BooleanProperty, progressListener: ProgressListener) {
        // Only the first address of the From header is used; no From or no address ends at once
        // with full progress.
        val from = mailMessage.mailFrom?.let { InternetAddress.parse(it).firstOrNull()?.address }
        if (from == null) {
            progressListener.progress(1f)
            return
        }
        // Only the inbox and sent folders of the account are searched.
        val folders = mailStorage.labels.labelsByAccount(mailAccount.pk).filter { it.isInboxFolder || it.isSentFolder }
        for ((index, label) in folders.withIndex()) {
            // Checked before every folder and again before every message, so cancelling stops
            // after the message being processed.
            if (!continueDownload.get()) {
                break
            }
            synchronized(lock) {
                // lock is taken per folder, so other work can run between two folders.
                inFolder(label.label) { folder ->
                    folder.search(OrTerm(FromStringTerm(from), RecipientStringTerm(Message.RecipientType.TO, from)))
                        .takeLast(maxMessages)
                        .forEach {
                            if (continueDownload.get()) {
                                // Only headers and flags are parsed, not bodies; takeLast keeps
                                // the last maxMessages hits of each folder, e.g. 5 of 20.
                                callback?.invoke(processMessage(it, true, false, false, folder, null, true, (folder as UIDFolder).getUID(it)))
                            }
                        }
                }
            }
            // Example: with two folders progress goes to 0.5, then 1.
            progressListener.progress((index + 1f) / folders.size)
        }
        // Reported after a cancel too, so the listener always ends at 1.
        progressListener.progress(1f)
    }

    companion object {
        private const val DEBUG = false
        /**
         * Poll interval when the server has no IDLE: one minute.
         */
        private const val POLL_MILLIS = 60_000L

        /** Ports on which servers talk plain text first (and offer STARTTLS). */
        private val PLAIN_PORTS = setOf(25, 110, 143, 587, 2525)

        /**
         * Example: 993 and 465 give true, 143 and 587 give false.
         */
        @JvmStatic
        fun isImplicitTls(port: Int) = port !in PLAIN_PORTS

        /**
         * Null or _UNKNOWN_UID marks a link whose message has no known place on the server yet.
         */
        private fun isKnownUid(uid: Long?) = uid != null && uid != MailLabelToMessage._UNKNOWN_UID
    }

    /**
     * A message part as converted for display: HTML body, attachments and the kind of content.
     */
    class ParsedEmail @JvmOverloads constructor(
        var body: String = "",
        var attachments: MutableList<MailAttachment> = mutableListOf(),
        var type: ContentType? = ContentType.MAIL
    )
}
