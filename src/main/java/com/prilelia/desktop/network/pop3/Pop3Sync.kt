/*
 * Synchronizes a mail account over POP3 by reusing the IMAP sync base class and overriding its
 * connection, session, sync and label operations. fullSync opens the single INBOX folder and reads
 * each server message's UID. It skips messages already known from local label links or stored
 * Pop3UID rows, and falls back to the Message-ID when the server gives no UID. New messages are
 * written raw into the account's archive file, converted into local messages and recorded as
 * Pop3UID rows. Server-side deletion happens only in fullSync, by flagging messages older than a
 * cutoff and expunging them on close.
 */
package com.prilelia.desktop.network.pop3

import app.color.ColorUtils
import com.prilelia.desktop.model.archive.MailArchiveFiles
import com.prilelia.desktop.model.archive.SanitizedFile
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.Pop3UID
import com.prilelia.desktop.network.imap.IMAPSync
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailStore
import com.prilelia.desktop.network.mail.MailUtils
import com.prilelia.desktop.network.mail.ProgressListener
import com.prilelia.desktop.network.mail.SyncOptions
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.mails.SyncMailsProgressView
import com.sun.mail.pop3.POP3Folder
import com.sun.mail.pop3.POP3Message
import com.sun.mail.pop3.POP3Store
import com.sun.mail.util.MailSSLSocketFactory
import de.schlichtherle.truezip.file.TArchiveDetector
import de.schlichtherle.truezip.file.TFile
import de.schlichtherle.truezip.file.TFileOutputStream
import de.schlichtherle.truezip.file.TVFS
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.Date
import java.util.Properties
import java.util.ResourceBundle
import java.util.logging.Logger
import javafx.beans.property.BooleanProperty
import javax.mail.FetchProfile
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Session
import javax.mail.Store
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import org.apache.commons.lang.StringUtils

/**
 * Host, port and credentials come from the account's imap fields, which serve the POP3 server here
 * as well.
 */
class Pop3Sync(mailAccount: MailAccount, mailStorage: MailStore, bundle: ResourceBundle?) : IMAPSync(mailAccount, mailStorage, bundle) {


    /**
     * The session is built first so its protocol and timeout settings apply to the store that is
     * then connected.
     */
    override fun connectStore(ssl: Boolean, secure: Boolean, debug: Boolean): Store? {
        val session = createSession(ssl, secure, debug)

        // Create the POP3 store object and connect with the pop server
        val store = session.getStore(if (secure) "pop3s" else "pop3") as POP3Store

        store.connect(mailAccount.imapHost, mailAccount.imapPort, mailAccount.username, mailAccount.getPassword(ColorUtils()))

        return store
    }

    override fun createSession(ssl: Boolean, secure: Boolean, debug: Boolean): Session {
        // create properties for the mail session
        val props = Properties(System.getProperties())
        if (secure) {
            props.setProperty("mail.store.protocol", "pop3s")
        } else {
            props.setProperty("mail.store.protocol", "pop3")
        }
        // Both protocol names get a 30000 ms timeout because the secure flag decides which one the
        // store uses.
        props.put("mail.pop3.timeout", "30000")
        props.put("mail.pop3s.timeout", "30000")
        // With ssl a custom socket factory is set for pop3s; a plain connection asks for STARTTLS
        // instead; a secure connection without ssl gets neither.
        if (ssl) {
            val sf = MailSSLSocketFactory()
            sf.isTrustAllHosts = true
            props.put("mail.pop3s.ssl.socketFactory", sf)
        } else if (!secure) {
            props.put("mail.pop3.starttls.enable", "true")
        }

        // create the session object
        val session = Session.getInstance(props, null)
        session.setDebug(debug)
        return session
    }

    override fun fullSync(view: SyncMailsProgressView?, syncParams: SyncOptions, force: Boolean) {
        // The sync guard is started inside try so that the finally block stops it even when
        // opening the folder or fetching fails.
        synchronized(lock) {
            try {
                Logger.getGlobal().info("POP3 sync start")
                MailManager.syncGuard.start(this)

                // A null day count is read as -1, which disables deletion: deleting with 30 days
                // gives true, deleting with null days gives false.
                val deleteOld = mailAccount.isPop3deletemessages && (mailAccount.pop3deleteafterxdays ?: -1) >= 0

                val labelName = "INBOX" // single folder

                // open the inbox folder, writable only when old messages get deleted
                val emailFolder = connectedStore.getFolder(labelName) as POP3Folder

                // Flags set on messages are only applied when the folder is writable and closed
                // with expunge.
                if (deleteOld) {
                    emailFolder.open(Folder.READ_WRITE)
                } else {
                    emailFolder.open(Folder.READ_ONLY)
                }

                Logger.getGlobal().info("Label")

                // The label from this call supplies labelPk for the Pop3UID rows and the link
                // updates further down.
                val mailLabel = mailStorage.labels.findOrCreateLabel(mailAccount.pk, labelName, true, false)

                Logger.getGlobal().info("Existing emails")


                // existing Uids
                val existingBareLinks = mailStorage.labelLinks.getLinksForLabel(mailStorage.labels.findOrCreateLabel(mailAccount.pk, labelName, false, false)).filter { !it.deleted }
                val existingUids = HashSet(existingBareLinks.map { l -> l.mailPop3Uid })
                // Links whose message no longer exists are dropped, and when Message-IDs repeat
                // the last one wins.
                val existingEmails = existingBareLinks.map { l -> MailManager.store.messages.findByPk(l.fkMailMessage) }.filterNotNull().associateBy { it.messageId }

                try {
                    val fp = FetchProfile()
                    fp.add(UIDFolder.FetchProfileItem.UID)
                    emailFolder.fetch(emailFolder.messages, fp)
                } catch (e: Exception) {
                    // prefetching the UIDs is optional, they are also looked up per message below
                    e.printStackTrace()
                }

                val labelPk = mailLabel?.pk


                // Lazy, so the query runs at most once per sync and only for the first message
                // whose UID is not in existingUids.
                val existingUidsFromDB by lazy {
                    val links = DatabaseAccess.getInstance().findWhere(Pop3UID::class.java, "fkMailLabel=?", labelPk)
                    links.map { l -> l.uid }
                }
                val existingMessageIdsFromDB by lazy {
                    val links = DatabaseAccess.getInstance().findWhere(Pop3UID::class.java, "fkMailLabel=?", labelPk)
                    links.map { l -> l.messageid }
                }

                // The non-null assertion holds because this is read only when deleteOld is true.
                // With 30 days, a run on March 31 gives March 1 at the same time of day.
                val deleteCutoffDate by lazy {
                    // delete old messages
                    val c = Calendar.getInstance()
                    c.add(Calendar.DAY_OF_MONTH, -mailAccount.pop3deleteafterxdays!!)
                    c.time
                }

                val messages = emailFolder.messages
                for (message in messages) {
                    // The UID is null when the server supplies none, which switches the check
                    // below to the Message-ID.
                    val uid = emailFolder.getUID(message as POP3Message)

                    // True when the message is already known locally.
                    val mailMessage = if (uid != null) {
                        existingUids.contains(uid) || existingUidsFromDB.contains(uid)
                    } else {
                        // When the UID is not present
                        existingEmails.containsKey(message.messageID) || existingMessageIdsFromDB.contains(message.messageID)
                    }

                    if (!mailMessage) {
                        // The raw message is buffered and then stored as an entry named after the
                        // sanitized Message-ID. TArchiveDetector.NULL keeps that entry a plain
                        // file rather than a nested archive, and umount flushes the archive to
                        // disk.
                        val baos = ByteArrayOutputStream()
                        message.writeTo(baos)

                        val archiveFile = TFile(SanitizedFile(MailArchiveFiles.getMailArchiveFile(mailAccount.pk)).file)
                        TFileOutputStream(TFile(archiveFile, SanitizedFile.sanitize(message.messageID), TArchiveDetector.NULL)).use { fos ->
                            fos.write(baos.toByteArray())
                        }
                        TVFS.umount(archiveFile)

                        // The converted message is stored locally, and its pk is used below to
                        // find its label links.
                        val m = convertMessage(message, true, true, true, emailFolder, null, true, null)

                        // Putting the UID on the new links lets the next run find it in
                        // existingUids without querying Pop3UID rows.
                        if (uid != null && mailLabel != null) {
                            MailManager.store.labelLinks.getLinks(m.pk).filter { l -> l.fkMailLabel == labelPk }.forEach { it.mailPop3Uid = uid; MailManager.store.labelLinks.saveLink(it) }

                            if (!existingUidsFromDB.contains(uid)) { // double-check to not save duplicated UIDs
                                DatabaseAccess.getInstance().save(Pop3UID(labelPk!!, uid, message.messageID, message.receivedDate ?: Date()))
                            }
                        } else {
                            // Without a UID a row is kept only when both the Message-ID and the
                            // label are known, and it is stored with a null UID.
                            if (message.messageID != null && labelPk != null && !existingMessageIdsFromDB.contains(message.messageID)) {
                                DatabaseAccess.getInstance().save(Pop3UID(labelPk, uid, message.messageID, message.receivedDate ?: Date()))
                            }
                        }
                    }

                    // Age is checked for every message, including ones that were already known.
                    if (deleteOld) {
                        if (MailUtils.getMessageDate(message).before(deleteCutoffDate)) {
                            message.setFlag(Flags.Flag.DELETED, true)
                        }
                    }
                }

                // Flagged messages are expunged only when deletion is enabled, which matches the
                // writable open mode.
                emailFolder.close(deleteOld)
            } finally {
                Logger.getGlobal().info("POP3 sync stop")
                MailManager.syncGuard.stop(this)
            }
        }


    }

    /**
     * Works only on local data, without contacting the server. Deleted messages leave the
     * in-memory list and, when pop3delarchive is true (the default), their archive entry. Every
     * message then has needsUpload cleared, listeners are notified, the messages are saved and
     * deleted links are purged.
     */
    override fun uploadChanges() {
        // we delete the messages
        val delableMessages = mailStorage.messages.messagesNeedingUpload(mailAccount)
        for (mailMessage in delableMessages) {
            if (mailMessage.deleted) {
                mailStorage.messages.items.remove(mailMessage)

                if (PropertyUtils.getBooleanProperty("pop3delarchive", true)) {

                    val archiveFile = TFile(SanitizedFile(MailArchiveFiles.getMailArchiveFile(mailAccount.pk)).file)
                    TFile(archiveFile, SanitizedFile.sanitize(mailMessage.messageId), TArchiveDetector.NULL).rm()
                    TVFS.umount(archiveFile)
                }
            }
            mailMessage.needsUpload = false
            mailMessage.fireChangedListener(MailMessage.ChangeType.NEEDSUPLOAD)
        }
        mailStorage.messages.saveAll(delableMessages)
        mailStorage.labelLinks.purgeDeletedLinks(mailAccount.pk)
    }


    override fun setRead(mailMessages: List<MailMessage>, read: Boolean) {
        // no seen state is sent to the server
    }

    /**
     * Related messages are searched locally: a sender or recipient field containing the sender's
     * address, ignoring case, or a Message-ID listed in the message's references.
     */
    override fun downloadRelatedEmails(mailMessage: MailMessage, depth: Int, function: ((MailMessage) -> Unit)?, continueDownloadOfRelatedMessages: BooleanProperty, relatedEmailsProgress: ProgressListener) {
        // related messages are taken from the local messages: same sender address or matching references
        val from = InternetAddress(mailMessage.mailFrom).address

        val relatedMessages = mailStorage.messages.items.filter { email -> StringUtils.containsIgnoreCase(email.mailFrom, from) || StringUtils.containsIgnoreCase(email.mailTo, from) || mailMessage.getMailReferencesList().contains(email.messageId) }


        // At most 50 matches are handed to the callback.
        for (m in relatedMessages.take(50)) {
            if (function != null) {
                function(m);
            }
        }

        // Progress is reported as complete once the loop ends.
        relatedEmailsProgress.progress(1f)
    }

    /**
     * The label is built in memory only, and the caller decides whether to save it.
     */
    override fun createLabel(labelName: String): MailLabel {
        val mailLabel = MailLabel(labelName, labelName)
        mailLabel.messageListVisibility = "show"
        mailLabel.labelListVisibility = "labelShow"
        mailLabel.type = "user"
        mailLabel.fkMailAccount = mailAccount.pk
        return mailLabel
    }

    /**
     * A new INBOX label is saved only when the account has none with exactly that name.
     */
    override fun ensureInboxLabel(syncParams: SyncOptions, function: ((String) -> Unit)?) {
        val existingLabels = mailStorage.labels.labelsByAccount(mailAccount.pk)

        val defaultLabels = existingLabels.filter { l -> l.name == "INBOX" }.firstOrNull()

        if (defaultLabels == null) {
            mailStorage.labels.saveLabel(MailLabel(mailAccount.pk, "INBOX", "INBOX", MailLabel.LabelType.USER))
        }
    }

    override fun syncLabel(mailLabel: MailLabel) {
        // A null name counts as not INBOX, so only the inbox label triggers a sync.
        if (mailLabel.name?.equals("INBOX") ?: false) {
            syncMails(null, SyncOptions(mailLabel))
        }
    }

    /**
     * The rename is saved only in local storage.
     */
    override fun renameLabel(label: MailLabel, newName: String) {
        label.name = newName
        mailStorage.labels.saveLabel(label)
    }

    /**
     * The label is removed only from the in-memory list.
     */
    override fun deleteLabel(label: MailLabel) {
        mailStorage.labels.items.remove(label)
    }
}
