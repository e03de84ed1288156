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
    fun sync(mailListener: SyncMailsProgressView?, syncOptions: SyncOptions)

    fun disconnect()

    /**
     * Unlike findMessage, the return type is never null.
     */
    fun getMessage(id: String, headers: String): MailMessage

    /** Returns the message or null if it does not exist. */
    fun findMessage(id: String, headers: String): MailMessage?

    fun loadParts(
        mailMessage: MailMessage,
        headers: String,
        parts: MailManager.LoadMailParts,
        fresh: Boolean
    ): MailMessage

    /**
     * The callback is optional. The progress listener and the loadingInProgress property report on
     * the load while it runs.
     */
    fun loadBody(
        mailMessage: MailMessage,
        maxCharacters: Int,
        callback: ((MailMessage) -> Unit)?,
        loadingInProgress: BooleanProperty,
        loadBodyProgressListener: LoadBodyProgressListener
    )

    fun setRead(mailMessage: MailMessage, read: Boolean)

    fun setStarred(mailMessage: MailMessage, starred: Boolean)

    fun setImportant(mailMessage: MailMessage, important: Boolean)

    fun setDeleted(mailMessage: MailMessage, deleted: Boolean)

    /**
     * Batch form of setRead for several messages at once.
     */
    fun setRead(mailMessages: List<MailMessage>, read: Boolean)

    fun setLabel(mailMessage: MailMessage, label: MailLabel?)

    fun syncLabel(mailLabel: MailLabel, listener: MailFolderListener)

    fun syncFolder(mailFolder: String, listener: MailFolderListener)

    fun removeLabel(mailLabel: MailLabel)

    fun deleteMessages(mailMessages: List<MailMessage>)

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
    fun updateLabel(label: MailLabel)

    fun createLabel(newlabel: String): MailLabel

    fun renameLabel(label: MailLabel, newname: String)

    /** Writes the message to the stream. */
    fun writeMessage(it: MailMessage, os: OutputStream)

    /**
     * Returns a live list. onChange may be null.
     */
    fun messageList(filterText: String, forLabel: MailLabel, onChange: Runnable?): ObservableList<MailMessage>

    fun unassignLabel(message: MailMessage, label: MailLabel)

    enum class MessageField {
        MESSAGE_ID,
        IN_REPLY_TO
    }
}
