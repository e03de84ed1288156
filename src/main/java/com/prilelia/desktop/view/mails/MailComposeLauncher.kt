/*
 * Opens the mail composer and the account settings dialog, each through DialogUtils.openDialog
 * with an FXML path and a callback that prepares the loaded view. The private helpers build a
 * MailMessage for each case: a reply or reply-all from an existing message, a blank new message, a
 * restored draft, or a field copy. Reply-all reads sender addresses from MailManager.store to drop
 * the user's own addresses, dedupes To and Cc case-insensitively, and removes any Cc entry already
 * in To.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.settings.EmailAccountSettingsController
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailDraft
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.modularlayout.ViewContext
import org.apache.commons.lang.StringUtils
import java.util.Locale
import javax.mail.internet.InternetAddress

object MailComposeLauncher {

    @JvmField
    val instance = this

    /**
     * Open the compose window for the given message. With replyAll, fill To and Cc with the
     * recipients of the message, leaving out the own sender addresses.
     */
    fun composeMail(mail: MailMessage, programSettings: ViewContext, replyAll: Boolean) {
        // The composer entries share title key, FXML path and the final false flag; only the
        // callback filling the MailComposerView differs.
        DialogUtils.openDialog(
            programSettings.resourceBundle.getString("sendasemail"),
            "/com/prilelia/desktop/controller/mailcomposer.fxml",
            programSettings,
            { view: MailComposerView -> fillComposer(mail, replyAll, view) },
            false
        )
    }

    /**
     * Open the compose window starting a new mail.
     * @param accountPk primary key of the mail account to use. If null, use the first account.
     * @param attachments files the new mail starts with, such as those of a forwarded mail.
     */
    @JvmOverloads
    fun composeNew(
        accountPk: Int?,
        programSettings: ViewContext,
        mailFrom: String? = null,
        subject: String? = null,
        body: String? = null,
        attachments: List<MailAttachment>? = null
    ) {
        DialogUtils.openDialog(
            programSettings.resourceBundle.getString("sendasemail"),
            "/com/prilelia/desktop/controller/mailcomposer.fxml",
            programSettings,
            { view: MailComposerView -> initNewMessage(accountPk, mailFrom, subject, body, attachments, view) },
            false
        )
    }

    /**
     * Open the compose window displaying a draft.
     */
    fun composeDraft(mailDraft: MailDraft, programSettings: ViewContext) {
        DialogUtils.openDialog(
            programSettings.resourceBundle.getString("sendasemail"),
            "/com/prilelia/desktop/controller/mailcomposer.fxml",
            programSettings,
            { view: MailComposerView -> restoreDraftInto(mailDraft, view) },
            false
        )
    }

    /**
     * Opens the composer on a field copy of the given message, with quoting off.
     */
    fun openMessageCopy(mailDraft: MailMessage, programSettings: ViewContext) {
        DialogUtils.openDialog(
            programSettings.resourceBundle.getString("sendasemail"),
            "/com/prilelia/desktop/controller/mailcomposer.fxml",
            programSettings,
            { view: MailComposerView -> copyMessageInto(mailDraft, view) },
            false
        )
    }

    /**
     * Edit account settings window. Open the given account.
     */
    fun openAccountSettings(account: MailAccount, programSettings: ViewContext) {
        // For IMAP accounts, '@', the IMAP host, ':' and the port are appended after the address.
        var title = account.emailaddress
        if (account.accountType == MailAccount.MailAccountType.IMAP) {
            title += "@" + account.imapHost + ":" + account.imapPort
        }

        DialogUtils.openDialog(
            title,
            "/com/prilelia/desktop/controller/emailaccountsettings.fxml",
            programSettings,
            { controller: EmailAccountSettingsController -> setAccount(account, controller) },
            true
        )
    }

    /**
     * Keeps the first entry for each bare address in list order, comparing lowercased with
     * Locale.ROOT, so two entries differing only in case or personal name leave just the first.
     */
    private fun dedupeAddresses(internetAddresses: List<InternetAddress>): List<InternetAddress> {
        val seenAddresses = HashSet<String>()
        val result = mutableListOf<InternetAddress>()
        for (internetAddress in internetAddresses) {
            val address = internetAddress.address.lowercase(Locale.ROOT)
            if (seenAddresses.add(address)) {
                result.add(internetAddress)
            }
        }
        return result
    }

    /**
     * Check whether the address is one of the sender's addresses for that account.
     */
    private fun isOwnAddress(message: MailMessage, address: InternetAddress): Boolean {
        // Only sender addresses of the message's account count; the first case-insensitive match
        // returns true, and no match gives false.
        val senderAddresses = MailManager.store.senderAddresses.senderAddresses
        for (senderAddress in senderAddresses) {
            if (senderAddress.fkMailAccount == message.fkMailAccount) {
                // Parsing strips any personal name; if the constructor throws, the raw text is
                // compared instead, with null read as empty.
                val senderAddress2 = try {
                    InternetAddress(senderAddress.emailaddress ?: "").address
                } catch (ex: Exception) {
                    senderAddress.emailaddress ?: ""
                }

                if (StringUtils.equalsIgnoreCase(senderAddress2, address.address)) {
                    return true
                }
            }
        }
        return false
    }

    private fun fillComposer(
        message: MailMessage,
        replyAll: Boolean,
        view: MailComposerView
    ) {
        view.setMailMessage(message, false)

        // Keep the To addresses if the mail was sent from one of the own sender addresses.
        val senderAddresses = MailManager.store.senderAddresses.senderAddresses
        // A case-insensitive substring test, so the sender address still matches a From text that
        // wraps it in a name and angle brackets.
        val containsAddress = senderAddresses.any { senderAddress ->
            (senderAddress.fkMailAccount == message.fkMailAccount)
                    && message.mailFrom?.contains(senderAddress.emailaddress, true) == true
        }
        // For a message the user sent, To keeps the original recipients instead of pointing back
        // at the user; a null or empty To leaves the field alone.
        if (containsAddress) {
            val to = message.mailTo
            if (!to.isNullOrEmpty()) {
                view.multiAutocompleteFieldTo.setText(to)
            }
        }

        // With replyAll, To and Cc are both replaced below, so the To text set above does not
        // survive.
        if (replyAll) {
            // The reply-all addresses.
            val ccadresses = mutableListOf<InternetAddress>()

            // First try ReplyTo, then From.
            if (!message.mailReplyTo.isNullOrEmpty()) {
                // ReplyTo wins over From; InternetAddress.parse is strict and throws
                // AddressException on a malformed header.
                ccadresses.addAll(InternetAddress.parse(message.mailReplyTo))
            } else if (!message.mailFrom.isNullOrEmpty()) {
                ccadresses.addAll(InternetAddress.parse(message.mailFrom))
            }
            // Original To recipients join the list minus the user's own addresses; a null To
            // parses as empty and adds nothing.
            ccadresses.addAll(InternetAddress.parse(message.mailTo ?: "").filter { !isOwnAddress(message, it) })

            val ccAndCc = if (!message.mailCc.isNullOrEmpty()) {
                InternetAddress.parse(message.mailCc).toList().filter { !isOwnAddress(message, it) }
            } else {
                listOf<InternetAddress>()
            }

            val to = dedupeAddresses(ccadresses).toMutableList()
            val cc = dedupeAddresses(ccAndCc).toMutableList()

            // Remove intersection between the To and Cc.
            val toAddresses = to.map { it.address.lowercase(Locale.ROOT) }.toSet()
            // Cc keeps only addresses absent from To, ignoring case. Example: From F, To U (own)
            // and G, Cc G and H gives To F, G and Cc H.
            val uniqueCc = cc.filter { !toAddresses.contains(it.address.lowercase(Locale.ROOT)) }

            // The field texts are built from MailUtils copies of the address objects, not from the
            // lists above.
            val toCopy = MailUtils.copyInternetAddresses(to).toMutableList()
            val ccCopy = MailUtils.copyInternetAddresses(uniqueCc).toMutableList()

            val multiAutocompleteFieldTo = view.multiAutocompleteFieldTo
            multiAutocompleteFieldTo.setText(InternetAddress.toString(toCopy.toTypedArray()))
            val multiAutocompleteFieldCc = view.multiAutocompleteFieldCc
            multiAutocompleteFieldCc.setText(InternetAddress.toString(ccCopy.toTypedArray()))
        }
    }

    private fun initNewMessage(
        accountPk: Int?,
        mailFrom: String?,
        subject: String?,
        body: String?,
        attachments: List<MailAttachment>?,
        view: MailComposerView
    ) {
        val newMessage = MailMessage()
        // A null accountPk falls back to the first stored account; with no accounts, first()
        // throws NoSuchElementException.
        newMessage.fkMailAccount = accountPk ?: MailManager.store.accounts.items.first().pk
        newMessage.mailFrom = mailFrom
        newMessage.subject = subject
        newMessage._isReply = false
        // A null body becomes empty text, while null subject and sender are stored as given.
        newMessage.bodyHtml = body ?: ""
        newMessage._attachments = attachments
        // No quoting for a new message.
        view.setQuoteEmail(false)
        // Quoting is switched off before setMailMessage, so the flag is set when the message
        // arrives.
        view.setMailMessage(newMessage, false)
    }

    private fun restoreDraftInto(draft: MailDraft, controller: MailComposerView) {
        val message = MailMessage()
        // A non-null draftMessageId marks a saved draft: the message takes the draft's own ids and
        // InReplyTo, and setMailMessage gets true.
        if (draft.draftMessageId != null) {
            // This is a draft; define MailInReplyTo for quoting same as the draft's.
            message.fkMailAccount = draft.fkMailAccount
            message.mailFrom = draft.mailFrom
            message.subject = draft.subject
            // Set the body to empty.
            message.bodyHtml = ""
            message.mailInReplyTo = draft.mailInReplyTo
            message.messageId = draft.draftMessageId
            message.mailId = draft.draftMailId
            message.threadId = draft.draftThreadId
            controller.setMailMessage(message, true)
        } else {
            // This is a new message with quoting; the message referenced for quoting is its InReplyTo.
            message.fkMailAccount = draft.fkMailAccount
            message.mailFrom = draft.mailFrom
            message.subject = draft.subject
            // Set the body to empty.
            message.bodyHtml = ""
            // Ids are taken crosswise: messageId gets the draft's mailInReplyTo, so the message
            // stands for the one replied to, and mailInReplyTo gets the draft's messageId.
            message.messageId = draft.mailInReplyTo
            message.mailInReplyTo = draft.messageId
            message.mailId = draft.mailId
            message.threadId = draft.threadId
            controller.setMailMessage(message, false)
        }
        // Restore the remaining values of the draft.
        controller.restoreDraft(draft)
    }

    private fun copyMessageInto(message: MailMessage, controller: MailComposerView) {
        // Disable quoting
        controller.setQuoteEmail(false)

        // Work on a copy of the given message.
        val messageCopy = MailMessage().apply {
            // pk is copied too, so the copy carries the original's primary key; fields not set
            // here, such as _attachments and _isReply, keep MailMessage() defaults.
            pk = message.pk
            fkMailAccount = message.fkMailAccount
            mailFrom = message.mailFrom
            mailTo = message.mailTo
            mailCc = message.mailCc
            mailBcc = message.mailBcc
            subject = message.subject
            bodyHtml = message.bodyHtml
            bodyPlain = message.bodyPlain
            messageId = message.messageId
            mailInReplyTo = message.mailInReplyTo
            mailId = message.mailId
            threadId = message.threadId
        }

        controller.setMailMessage(messageCopy, true)
    }

    private fun setAccount(
        account: MailAccount,
        controller: EmailAccountSettingsController
    ) {
        controller.setMailAccount(account)
    }
}
