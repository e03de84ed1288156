/*
 * Runs the mail composer window. setProgramSettings must be called first: it builds the editor
 * wrapper, the three recipient fields, the sender and priority combos, and the draft timer.
 * setMailMessage then fills the window and must come before restoreDraft, which uses the
 * attachment view that setMailMessage creates. buildMessage turns the controls into a MailMessage.
 * Both saveDraft, run every minute or on request from a background thread, and onSend, whose
 * checks and sending also run in the background, build on it. draftPk links saves and deletions to
 * one stored draft row.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.common.http.HttpClientFactory
import com.prilelia.common.sync.ListMerger
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.mails.EmailPriority
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailDraft
import com.prilelia.desktop.model.db.mails.MailDraftAttachment
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailSenderAddress
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.FontSpec
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.MultiAutocompleteField
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.io.File
import java.net.URI
import java.text.DateFormat
import java.net.URLConnection
import java.util.Date
import java.util.Timer
import java.util.UUID
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SplitPane
import javafx.scene.control.TextField
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.text.FontWeight
import javafx.scene.web.HTMLEditor
import javafx.stage.WindowEvent
import okhttp3.Request
import org.apache.commons.lang.StringEscapeUtils
import org.apache.commons.lang.StringUtils

/**
 * Controller of mailcomposer.fxml: writes a new mail, a reply or a draft and sends it through the
 * account's adapter. The draft is saved every minute while the window is open.
 */
class MailComposerView : ProgramSettingsAware2 {

    @FXML lateinit var comboFrom: ComboBox<MailSenderAddress>
    @FXML lateinit var hBoxTo: HBox
    @FXML lateinit var textFieldTo: TextField
    @FXML lateinit var hBoxCc: HBox
    @FXML lateinit var textFieldCc: TextField
    @FXML lateinit var hBoxBcc: HBox
    @FXML lateinit var textFieldBcc: TextField
    @FXML lateinit var textFieldSubject: TextField
    @FXML lateinit var comboPriority: ComboBox<EmailPriority>
    @FXML lateinit var htmlEditor: HTMLEditor
    @FXML lateinit var splitPaneAttachments: SplitPane
    @FXML lateinit var vBoxAttachments: Region
    @FXML lateinit var listViewAttachments: ListView<MailAttachment>
    @FXML lateinit var buttonAddAttachment: Button
    @FXML lateinit var paneRecentEmojis: Pane
    @FXML lateinit var buttonSend: Button
    @FXML lateinit var labelStatus: Label

    private lateinit var context: ViewContext
    /**
     * Gives access to the context set in setProgramSettings. It must not be read before that call.
     */
    val programSettings: ViewContext get() = context
    lateinit var htmlMailEditor: MailHtmlEditor
    lateinit var listViewAttachmentsObject: MailAttachmentsView
    lateinit var multiAutocompleteFieldTo: MultiAutocompleteField
    lateinit var multiAutocompleteFieldCc: MultiAutocompleteField
    lateinit var multiAutocompleteFieldBcc: MultiAutocompleteField

    /** The message as handed in: the mail replied to, or the draft or copy being edited. */
    private var mailMessage: MailMessage? = null
    /**
     * True when the handed-in message itself is being edited, false when a new mail answers or
     * forwards it.
     */
    private var isDraft = false
    /**
     * Read only inside setMailMessage, so setQuoteEmail has to be called before it.
     */
    private var quoteEmail = true
    /**
     * 0 means no draft row is stored yet. It is read back from the draft after every save, so
     * later saves and deleteDraft use the same row.
     */
    private var draftPk = 0
    private val fontScaler = WebFontScaler(this)
    /**
     * Daemon timer, so it never keeps the JVM running after the windows close.
     */
    private val draftTimer = Timer(true)
    /**
     * Nullable because it is created in setProgramSettings. The emoji callback runs only on later
     * clicks, once it is set.
     */
    private var recentEmojis: RecentEmojiPane? = null

    override fun setProgramSettings(context: ViewContext) {
        this.context = context
        // Reads the stored composer text style with the given default. Only size and family are
        // used, and the weight is forced to normal.
        htmlMailEditor = MailHtmlEditor(htmlEditor, PropertyUtils.getTextStyleProperty("emailcomposerfont", "11:0:Normal:Roboto")
                .let { FontSpec(it.fontSize, FontWeight.NORMAL, it.fontFamily) }, context)
        // Each recipient field wraps its box and text field pair and supplies address
        // autocompletion.
        multiAutocompleteFieldTo = MultiAutocompleteField(hBoxTo, textFieldTo, context)
        multiAutocompleteFieldCc = MultiAutocompleteField(hBoxCc, textFieldCc, context)
        multiAutocompleteFieldBcc = MultiAutocompleteField(hBoxBcc, textFieldBcc, context)

        comboFrom.items = MailManager.store.senderAddresses.senderAddresses
        comboFrom.setCellFactory { SenderAddressCell() }
        // The button cell is a separate instance because a cell node cannot sit in the popup and
        // the button at once.
        comboFrom.buttonCell = SenderAddressCell()
        comboPriority.items.setAll(*EmailPriority.values())
        comboPriority.cellFactory = PriorityCellFactory(context.bundle)
        comboPriority.buttonCell = PriorityCell(context.bundle)
        // Preselects a priority, so buildMessage has one even if the user never touches the combo.
        comboPriority.selectionModel.select(EmailPriority.DEFAULT)

        // A clicked emoji is inserted into the editor and moved into the recent list.
        recentEmojis = RecentEmojiPane(paneRecentEmojis, { emoji ->
            htmlMailEditor.insertEmoji2(emoji)
            recentEmojis?.addRecentEmoji(emoji)
        }, context.bundle)

        // Filters run before the HTML editor's own handlers. File drags are therefore accepted and
        // handled by FileDropHandler; other drags are left to the editor.
        htmlEditor.addEventFilter(DragEvent.DRAG_OVER) { if (it.dragboard.hasFiles()) it.acceptTransferModes(*TransferMode.COPY_OR_MOVE) }
        htmlEditor.addEventFilter(DragEvent.DRAG_DROPPED, FileDropHandler<DragEvent>(this))
        // Later changes of the composer scale property trigger a redraw, and the first redraw
        // applies the current scale right away.
        PropertyUtils.registerRedrawListener(fontScaler, "emailfontscalecomposer")
        fontScaler.redraw()

        // The first save happens after 60 seconds and then every 60 seconds on the timer thread.
        // The timer is cancelled when the window is hidden, and cannot be scheduled again after
        // that.
        draftTimer.schedule(SaveDraftTask(this), 60_000L, 60_000L)
        // The editor sits in a split pane, whose skin adds it to the scene only once the window is shown.
        htmlEditor.sceneProperty().flatMap { it.windowProperty() }.addListener { _, _, window ->
            window?.addEventHandler(WindowEvent.WINDOW_HIDDEN) { draftTimer.cancel() }
        }
    }

    /** With false the replied-to mail is not quoted below the new text. */
    fun setQuoteEmail(quote: Boolean) {
        quoteEmail = quote
    }

    /**
     * With isDraft the message itself is edited (a draft or a copy of a sent mail); otherwise a
     * mail answering it is set up: to its sender, with "Re:" and the message quoted when it is a
     * reply, or with its body as the text of a new mail.
     */
    fun setMailMessage(message: MailMessage, isDraft: Boolean) {
        mailMessage = message
        this.isDraft = isDraft
        // A missing account or signature leaves the signature empty.
        val account = MailManager.store.accounts.findByPk(message.fkMailAccount)
        // The sender is chosen before the fields are filled, since it depends only on the
        // message's account and addresses.
        selectSender(message)
        // The signature is wrapped in a div with a fixed id so it can be found in the html.
        val signature = account?.signature?.let { "<div id=\"calengoosignature\">$it</div>" } ?: ""
        if (isDraft) {
            multiAutocompleteFieldTo.setText(message.mailTo ?: "")
            multiAutocompleteFieldCc.setText(message.mailCc ?: "")
            multiAutocompleteFieldBcc.setText(message.mailBcc ?: "")
            textFieldSubject.text = message.subject ?: ""
            comboPriority.selectionModel.select(message.emailPriority ?: EmailPriority.DEFAULT)
            htmlMailEditor.loadEditorHtml(message.bodyHtml ?: "")
            listViewAttachmentsObject = attachmentsView(message, true)
        } else {
            (message.mailReplyTo ?: message.mailFrom)?.let { multiAutocompleteFieldTo.setText(it) }
            // For a reply, the subject gets the reply prefix from MailManager; a null subject
            // counts as empty.
            if (message._isReply) {
                textFieldSubject.text = MailManager.prefixReplySubject(StringUtils.defaultString(message.subject))
            } else {
                textFieldSubject.text = message.subject ?: ""
            }
            // A reply starts with an empty paragraph to type in, then the signature, then the
            // quote if quoteEmail is true. A new mail takes over the message body without local
            // file images, with the signature after it.
            val body = if (message._isReply) "<p><br></p>$signature" + (if (quoteEmail) quote(message) else "")
                       else dropLocalImages(message.bodyHtml ?: "") + signature
            htmlMailEditor.loadEditorHtml(body)
            // A new mail keeps the files it was handed (a forward's); a reply starts without any.
            listViewAttachmentsObject = attachmentsView(MailMessage().also {
                // A fresh message carries the account id, so the original message's attachment
                // list is never changed.
                it.fkMailAccount = message.fkMailAccount
                it._attachments = message._attachments.takeIf { !message._isReply }
            }, true)
        }
    }

    /**
     * Binds the attachment list, box, add button and split pane to the given message. The callback
     * lets the attachment view insert html into the editor.
     */
    private fun attachmentsView(message: MailMessage, copy: Boolean) = MailAttachmentsView(listViewAttachments, vBoxAttachments, message,
            programSettings, buttonAddAttachment, splitPaneAttachments, "emailcomposerdivider", 0.8, true, copy, false, false)
            { html -> htmlMailEditor.insertText2(html) }

    private fun quote(message: MailMessage): String {
        // The sender is html-escaped because it goes into markup.
        val from = StringEscapeUtils.escapeHtml(MailUtils.formatAddresses(message.mailFrom) ?: "")
        // Medium date with short time in the default locale. It is empty when the mail has no
        // date.
        val date = message.mailDateAsDate?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it) } ?: ""
        // The html body is preferred. A plain body is escaped and its line breaks become br tags,
        // for example "a<b\nc" becomes "a&lt;b<br>c".
        val original = message.bodyHtml ?: StringEscapeUtils.escapeHtml(message.bodyPlain ?: "").replace("\n", "<br>")
        // Both placeholders in the bundle text are replaced literally. The original is re-parsed
        // and only its body content is kept inside the bordered blockquote, so its head and html
        // tags are dropped.
        return "<p>" + programSettings.bundle.getString("emailquoteheader").replace("{0}", date).replace("{1}", from) + "</p>" +
                "<blockquote style=\"margin:0 0 0 .8ex;border-left:1px #ccc solid;padding-left:1ex\">" +
                MailUtils.parseHtmlDocument(dropLocalImages(original)).body().html() + "</blockquote>"
    }

    /** Removes images that point at local files from html taken over from a received mail. */
    private fun dropLocalImages(html: String): String {
        val doc = MailUtils.parseHtmlDocument(html)
        val localImages = doc.getElementsByTag("img").filter { it.attr("src").startsWith("file:") }
        // Without local images the string is returned untouched and is never re-serialised.
        if (localImages.isEmpty()) return html
        localImages.forEach { it.remove() }
        // Input that was a full document stays one, and a fragment stays a fragment. For example,
        // "<p>x<img src='file:/a.png'></p>" becomes "<p>x</p>".
        return if (html.contains("<html", true)) doc.outerHtml() else doc.body().html()
    }

    /** Chooses the sender address the mail was sent to, else the account's own address. */
    private fun selectSender(message: MailMessage) {
        // Only sender addresses of the message's account are candidates.
        val own = comboFrom.items.filter { it.fkMailAccount == message.fkMailAccount }
        val recipients = listOfNotNull(message.mailTo, message.mailCc, message.mailFrom).joinToString(",")
        // Looks for the first own address occurring in To, Cc or From, ignoring case. From covers
        // copies of mail sent from this account.
        val match = own.firstOrNull { !it.emailaddress.isNullOrEmpty() && recipients.contains(it.emailaddress, true) }
        // Falls back to the account's first address, then to the first address of any account.
        // When the combo is empty, nothing is selected.
        comboFrom.selectionModel.select(match ?: own.firstOrNull() ?: comboFrom.items.firstOrNull())
    }

    /** Restores recipients, text and attachments of a stored draft. */
    fun restoreDraft(draft: MailDraft) {
        // Taking over the pk makes later saves reuse this draft row and lets discard or send
        // delete it.
        draftPk = draft.pk
        multiAutocompleteFieldTo.setText(draft.mailTo ?: "")
        multiAutocompleteFieldCc.setText(draft.mailCc ?: "")
        multiAutocompleteFieldBcc.setText(draft.mailBcc ?: "")
        textFieldSubject.text = draft.subject ?: ""
        // The sender changes only when both account and address match exactly. Otherwise the
        // current selection stays.
        comboFrom.items.firstOrNull { it.fkMailAccount == draft.fkMailAccount && it.emailaddress == draft.mailFrom }
                ?.let { comboFrom.selectionModel.select(it) }
        htmlMailEditor.loadEditorHtml(draft.bodyHtml ?: "")
        // Stored attachment rows are rebuilt as MailAttachment objects and added after any items
        // already in the list.
        DatabaseAccess.getInstance().findWhere(MailDraftAttachment::class.java, "fkMailDraft=?", listOf<Any>(draft.pk)).forEach {
            listViewAttachments.items.add(MailAttachment(it.mimeType, it.isBodyPart, it.cid, it.data, it.filename))
        }
        // Requires listViewAttachmentsObject, which only setMailMessage assigns.
        listViewAttachmentsObject.updateSplitPaneVisibility()
    }

    /** Stores the mail as it stands as a draft; runs on any thread. */
    fun saveDraft() {
        // The controls are read on the FX thread through runAndWait, while the database work stays
        // on the calling thread.
        val message = DialogUtils.runAndWait { buildMessage() }
        val draft = MailDraft()
        draft.pk = draftPk
        draft.fkMailAccount = message.fkMailAccount
        draft.mailFrom = message.mailFrom
        draft.mailTo = message.mailTo
        draft.mailCc = message.mailCc
        draft.mailBcc = message.mailBcc
        draft.subject = message.subject
        draft.bodyHtml = message.bodyHtml
        draft.mailInReplyTo = message.mailInReplyTo
        // The ids of the handed-in message are always stored. They are repeated as draft ids only
        // when that message is itself being edited.
        draft.messageId = mailMessage?.messageId
        draft.mailId = mailMessage?.mailId
        draft.threadId = mailMessage?.threadId
        if (isDraft) {
            draft.draftMessageId = mailMessage?.messageId
            draft.draftMailId = mailMessage?.mailId
            draft.draftThreadId = mailMessage?.threadId
        }
        draft.lastSaved = Date()
        val db = DatabaseAccess.getInstance()
        db.save(draft)
        // From here on, deleteDraft and the next save refer to this row.
        draftPk = draft.pk
        // Each attachment of the built message, including the inline images buildMessage creates,
        // becomes a row keyed to the draft.
        val attachments = (message._attachments ?: listOf()).map {
            MailDraftAttachment().apply {
                fkMailDraft = draft.pk; filename = it.filename; mimeType = it.mimeType; cid = it.cid; isBodyPart = it.isBodyPart; data = it.data
            }
        }
        // The current rows and the rows stored for this draft are handed to ListMerger together
        // with AttachmentDbCallbacks.
        ListMerger.merge(attachments, db.findWhere(MailDraftAttachment::class.java, "fkMailDraft=?", listOf<Any>(draft.pk)),
                AttachmentDbCallbacks())
    }

    private fun deleteDraft() {
        // Does nothing when no draft was stored. Attachment rows go first, then the draft row, and
        // resetting to 0 makes a second call do nothing.
        if (draftPk != 0) {
            val db = DatabaseAccess.getInstance()
            db.deleteWhere("fkMailDraft=?", MailDraftAttachment::class.java, listOf<Any>(draftPk))
            db.findByPk(draftPk.toLong(), MailDraft::class.java)?.let { db.delete(it) }
            draftPk = 0
        }
    }

    /**
     * The mail as entered. Images inserted from files become inline attachments referenced by
     * cid.
     */
    fun buildMessage(): MailMessage {
        val m = MailMessage()
        val sender = comboFrom.selectionModel.selectedItem
        // The account comes from the chosen sender, else from the handed-in message, else it is 0.
        m.fkMailAccount = sender?.fkMailAccount ?: mailMessage?.fkMailAccount ?: 0
        // Uses the sender's name and address, else the account's bare address.
        m.mailFrom = sender?.nameAndEmail ?: MailManager.store.accounts.findByPk(m.fkMailAccount)?.emailaddress
        m.mailTo = multiAutocompleteFieldTo.getText()
        // Blank Cc and Bcc become null, while To is kept as entered, even if empty.
        m.mailCc = multiAutocompleteFieldCc.getText().ifBlank { null }
        m.mailBcc = multiAutocompleteFieldBcc.getText().ifBlank { null }
        m.subject = textFieldSubject.text
        m.emailPriority = comboPriority.selectionModel.selectedItem ?: EmailPriority.DEFAULT
        m.mailDateAsDate = Date()
        // The mail is stored as seen.
        m.seen = true
        // readReceiptBox may be null, and only an explicit tick asks for a receipt to the sender
        // address.
        if (htmlMailEditor.readReceiptBox?.isSelected == true) {
            m.mailDNT = m.mailFrom
        }
        val original = mailMessage
        // Editing a draft keeps its threading headers. A reply sets In-Reply-To to the original id
        // and appends that id to its references. For example, references a,b with id c give
        // "a,b,c".
        if (original != null && isDraft) {
            m.mailInReplyTo = original.mailInReplyTo
            m.mailReferences = original.mailReferences
            m.threadId = original.threadId
        } else if (original != null && original._isReply && original.messageId != null) {
            m.mailInReplyTo = original.messageId
            m.mailReferences = (original.getMailReferencesList().toList() + original.messageId).joinToString(",")
            m.threadId = original.threadId
        }
        // A copy of the items, so adding inline images does not change the shown list.
        val attachments = ArrayList(listViewAttachments.items)
        val doc = MailUtils.parseHtmlDocument(htmlMailEditor.getMailHtml())
        // Every img whose src is a file URL and whose file exists is read into memory and attached
        // as a body part. Its type is guessed from the file name, else application/octet-stream,
        // and its name comes from alt, else the file name. The src is rewritten to cid plus a new
        // UUID, while images of missing files keep their file URL.
        for (img in doc.getElementsByTag("img")) {
            val src = img.attr("src")
            if (src.startsWith("file:")) {
                val file = File(URI(src))
                if (file.exists()) {
                    val cid = UUID.randomUUID().toString()
                    attachments.add(MailAttachment(URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream",
                            true, cid, file.readBytes(), img.attr("alt").ifBlank { file.name }))
                    img.attr("src", "cid:$cid")
                }
            }
        }
        // The whole re-serialised document becomes the body.
        m.setBodyHtml(doc.outerHtml())
        m._attachments = attachments
        return m
    }

    /** Links in the mail that can't be loaded: the address and what the server answered. */
    private fun findInvalidUrls(html: String): ArrayList<InvalidURLEntry> {
        val result = ArrayList<InvalidURLEntry>()
        // Only http and https links are checked, each address once.
        val urls = MailUtils.parseHtmlDocument(html).getElementsByTag("a").map { it.attr("href") }
                .filter { it.startsWith("http://") || it.startsWith("https://") }.distinct()
        for (url in urls) {
            try {
                // Sends a HEAD request per link, one after another. Any status of 400 or more is
                // recorded with its code and message, for example 404.
                HttpClientFactory.getClient().newCall(Request.Builder().url(url).head().build()).execute().use {
                    if (it.code() >= 400) result.add(InvalidURLEntry(url, it.code(), it.message()))
                }
            } catch (e: Exception) {
                // A request that throws is recorded without a code, with the exception message,
                // else its class name.
                result.add(InvalidURLEntry(url, null, e.message ?: e.javaClass.simpleName))
            }
        }
        return result
    }

    fun onSend() {
        // The message is built on the FX thread before any background work.
        val message = buildMessage()
        // At least one of To, Cc or Bcc must hold text.
        if (StringUtils.isBlank(message.mailTo) && StringUtils.isBlank(message.mailCc) && StringUtils.isBlank(message.mailBcc)) {
            DialogUtils.showError(programSettings.bundle.getString("norecipients"))
            return
        }
        // The button stays disabled while sending, and is enabled again on cancel or error.
        buttonSend.isDisable = true
        labelStatus.text = programSettings.bundle.getString("pleasewait")
        DialogUtils.execute {
            try {
                // The link check makes network calls, so it runs in the background.
                val invalid = findInvalidUrls(message.bodyHtml ?: "")
                // The dialog runs on the FX thread. Cancel, or closing it without a button, gives
                // false and stops the send.
                val send = invalid.isEmpty() || DialogUtils.runAndWait {
                    InvalidURLsDialog(invalid, programSettings).showAndWait().map { it != ButtonType.CANCEL }.orElse(false)
                }
                if (!send) {
                    DialogUtils.runOnFxThread { buttonSend.isDisable = false; labelStatus.text = "" }
                    return@execute
                }
                // The status label follows the phases reported by MailManager: sending, then
                // saving.
                MailManager.sendMessage(message) { phase ->
                    DialogUtils.runOnFxThread { labelStatus.text = programSettings.bundle.getString(
                            if (phase == MailManager.SendingPhase.SENDING) "sending" else "saving") }
                }
                // Only after a successful send is the draft deleted and the window closed, which
                // also stops the draft timer.
                deleteDraft()
                DialogUtils.runOnFxThread { htmlEditor.scene?.window?.hide() }
            } catch (e: Exception) {
                e.printStackTrace()
                DialogUtils.runOnFxThread {
                    buttonSend.isDisable = false
                    labelStatus.text = ""
                    DialogUtils.showError(e)
                }
            }
        }
    }

    fun onDiscard() {
        // Deletes any stored draft and closes the window without saving first.
        deleteDraft()
        htmlEditor.scene?.window?.hide()
    }

    fun onSaveDraft() {
        // saveDraft runs in the background and reads the controls through runAndWait.
        DialogUtils.execute { saveDraft() }
    }
}
