package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.view.mails.MailFolderListener
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import java.io.OutputStream
import javafx.beans.property.BooleanProperty
import javafx.collections.ObservableList

/**
 * A mail provider.
 */
interface MailSyncAdapter {
    fun syncMails(mailListener: SyncMailsProgressView?, syncOptions: SyncOptions)

    /**
     * Uploads the local changes of the account's messages (flags, labels, deletions).
     */
    fun uploadChanges()

    fun disconnect()

    /**
     * Fetches the message with the server's id; null when the server has none.
     */
    fun fetchMessage(mailId: String, folder: String): MailMessage?

    /** Returns the message with this Message-ID; a miss throws NotFoundException or yields an empty message. */
    fun findMessage(messageId: String, folder: String): MailMessage

    fun loadMessage(
        mailMessage: MailMessage,
        folder: String,
        parts: MailManager.LoadMailParts,
        fresh: Boolean
    ): MailMessage

    /**
     * Looks for messages related to mailMessage (same thread or sender) and hands each to the
     * callback while continueDownload is true. The progress listener reports on the load.
     */
    fun downloadRelatedEmails(
        mailMessage: MailMessage,
        maxMessages: Int,
        callback: ((MailMessage) -> Unit)?,
        continueDownload: BooleanProperty,
        progressListener: ProgressListener
    )

    fun setRead(mailMessage: MailMessage, read: Boolean)

    fun setStarred(mailMessage: MailMessage, starred: Boolean)

    fun setImportant(mailMessage: MailMessage, important: Boolean)

    fun setFlagged(mailMessage: MailMessage, flagged: Boolean)

    /**
     * Batch form of setRead for several messages at once.
     */
    fun setRead(mailMessages: List<MailMessage>, read: Boolean)

    fun assignLabel(mailMessage: MailMessage, label: MailLabel?)

    fun syncLabel(mailLabel: MailLabel)

    /** Watches the folder of the label for changes and reports them to the listener. */
    fun watchFolder(mailLabel: MailLabel, listener: MailFolderListener)

    fun watchFolderByName(mailFolder: String, listener: MailFolderListener)

    fun deleteLabel(mailLabel: MailLabel)

    fun deleteMessages(mailMessages: List<MailMessage>)

    fun archiveMessages(mailMessages: List<MailMessage>)

    /** Uploads the label assignments of the messages. */
    fun uploadLabels(mailMessages: List<MailMessage>)

    /**
     * The result may be null. Callers that pass onPhase are told about each sending phase.
     */
    fun sendMessage(
        account: MailAccount,
        email: MailMessage,
        inReplyTo: MailMessage?,
        thread: MailThread?,
        onPhase: ((MailManager.SendingPhase) -> Unit)?
    ): MailMessage?

    /** Stores the message (a draft) in the folder of the label on the server. */
    fun saveToFolder(mailMessage: MailMessage, folderLabel: MailLabel)

    /** Creates the folder on the server; the returned label is not saved. */
    fun createLabel(newlabel: String): MailLabel

    fun renameLabel(label: MailLabel, newname: String)

    /** Writes the message to the stream. */
    fun writeMessage(it: MailMessage, os: OutputStream)

    /**
     * Searches the folder of forLabel on the server. Returns a live list that is filled later;
     * onChange, which may be null, runs when the search has finished.
     */
    fun searchMessages(filterText: String, forLabel: MailLabel, onChange: Runnable?): ObservableList<MailMessage>
}
