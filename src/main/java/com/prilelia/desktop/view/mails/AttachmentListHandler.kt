/*
 * Attaches mouse, key and context-menu handlers to an attachment list node, and provides the
 * actions those handlers call on the attachment held in a MailAttachmentHolder. Actions include
 * previewing in built-in viewers, opening externally or as a calendar event, saving with overwrite
 * checks, zipping, copying an image to the clipboard and uploading to Google Drive. Most companion
 * functions take the handler as an argument and read selection.selectedAttachment with !!, so a
 * selected attachment must exist before they are called. The last save directory is kept in the
 * property "genSaveDirAttachments". Drive uploads run on an IO thread, and their results return on
 * the JavaFX thread through the onFileNamed callback.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.android.ConvertTranslations
import com.prilelia.common.account.Account2
import com.prilelia.common.http.drive.DriveFileService
import com.prilelia.common.json.AttachmentEntity
import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.controller.GoogleDriveUploadController
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.drive.GoogleDriveClient
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.formatWith
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailMessageGroup
import com.prilelia.desktop.network.contacts.CalendarEventDraft
import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.icsimport.ICSParser
import com.prilelia.desktop.view.modularlayout.ViewContext
import io.reactivex.Single
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import java.awt.event.KeyEvent
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.charset.Charset
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javafx.collections.FXCollections
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.ButtonType
import javafx.scene.control.TextArea
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.layout.StackPane
import javafx.stage.DirectoryChooser
import javafx.stage.FileChooser
import javafx.stage.Screen
import javafx.stage.Stage
import javax.mail.internet.ContentType
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.KeyStroke
import org.apache.commons.lang.StringEscapeUtils
import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.SystemUtils
import org.apache.http.entity.ByteArrayEntity
import org.icepdf.ri.common.ComponentKeyBinding
import org.icepdf.ri.common.MyAnnotationCallback
import org.icepdf.ri.common.SwingController
import org.icepdf.ri.common.SwingViewBuilder

/**
 * Handles reading and displaying attachments.
 */
class AttachmentListHandler(
        private val listViewAttachments: Node,
        private val programSettings: ViewContext,
        internal val selection: MailAttachmentHolder,
        internal val multiSelect: Boolean = false,
        private val onFileNamed: ((String) -> Unit)? = null,
        private val accountId: Int? = null) {

    /**
     * These internal getters expose the private constructor values to the handler classes in this
     * package, which only receive this object.
     */
    internal val settings: ViewContext get() = programSettings
    internal val attachmentView: Node get() = listViewAttachments

    /**
     * Each handler gets this instance so it can call the companion actions with it.
     */
    init {
        listViewAttachments.setOnContextMenuRequested(AttachmentContextMenuHandler<javafx.scene.input.ContextMenuEvent>(this))
        listViewAttachments.setOnMouseClicked(MouseClickHandler(this))
        listViewAttachments.setOnKeyPressed(AttachmentKeyHandler(this))
    }

    /**
     * Returns true if any of three checks matches: an exact MIME type from the list, a top-level
     * "image" or "text" type, or a listed file extension. For example, "application/octet-stream"
     * named "Report.PDF" fails the first two checks but gives "pdf" in the third. The third `when`
     * yields true or null, so the trailing `!= null` turns any listed extension into true and
     * anything else into false.
     */
    private fun canPreview(): Boolean =
            ContentType(selection.selectedAttachment?.mimeType).baseType.lowercase(Locale.ROOT).let {
                when (it) {
                    "application/pdf",
                    "application/json",
                    "application/ms-tnef",
                    "message/rfc822" -> true
                    else -> false
                }
            } || when (ContentType(selection.selectedAttachment?.mimeType).baseType.lowercase(Locale.ROOT).substringBefore("/")) {
                "image" -> true
                "text" -> true
                else -> false
            } || when(StringUtils.substringAfterLast(selection.selectedAttachment?.findFilename() ?: null, ".")?.lowercase(Locale.ROOT)) {
                "pdf",
                "png",
                "ini",
                "eml",
                "ics",
                "log",
                "jpeg",
                "jpg" -> true
                else -> null
            } != null

    /**
     * For an existing file, asks with an Overwrite/Cancel alert, and only the Overwrite button
     * leads to a write. A file that does not exist is written without asking.
     */
    private fun saveWithConfirm(it: File, selectedAttachment: MailAttachment) {
        val doSave =
                if (it.exists()) {
                    val alert = Alert(Alert.AlertType.CONFIRMATION)
                    alert.contentText = programSettings.bundle.getString("fileexistsoverwrite").formatWith(it.name)
                    val yes = ButtonType(programSettings.bundle.getString("overwrite"))
                    alert.buttonTypes.setAll(yes, ButtonType.CANCEL)
                    val result = alert.showAndWait()
                    result.get() == yes
                } else true
        if (doSave) {
            writeFile(it, selectedAttachment)
        }
    }

    companion object {

        /**
         * Inverts fileTypeExtensions so that each extension maps to its title and to all
         * extensions of that title, e.g. "docx" to ("Word Document", ["doc", "docx"]). The lazy
         * delegate matters because fileTypeExtensions is declared later: the map is built on first
         * access, once the companion is fully initialized.
         */
        val fileTypeMap by lazy {
            // Puts every extension of one title into the map, each sharing the same title and list
            // pair.
            fun MutableMap<String, Pair<String, List<String>>>.fillExtensionMap(title: String, list: List<String>) {
                list.forEach {
                    put(it, Pair(title, list))
                }
            }
            val extensionMap = hashMapOf<String, Pair<String, List<String>>>()
            fileTypeExtensions.forEach(extensionMap::fillExtensionMap)
            extensionMap
        }

        /**
         * The keys become the descriptions of the save dialog's extension filter on Windows.
         */
        private val fileTypeExtensions = mapOf(
                "Portable Document File" to listOf("pdf"),
                "Word Document" to listOf("doc", "docx"),
                "Excel Document" to listOf("xls", "xlsx"),
                "Powerpoint Document" to listOf("ppt"),
                "PNG Image" to listOf("png"),
                "BMP Image" to listOf("bmp"),
                "JPG Image" to listOf("jpg", "jpeg"),
                "MP4 Video" to listOf("mp4"),
                "MOV Video" to listOf("mov"),
                "AVI Video" to listOf("avi")
        )

        /**
         * Gives code outside this class access to the private canPreview check.
         */
        fun canPreviewOf(attachmentListHandler: AttachmentListHandler): Boolean = attachmentListHandler.canPreview()

        // True if the selected attachment is an image by MIME type or by file extension
        fun isImageAttachment(attachmentListHandler: AttachmentListHandler): Boolean =
                ContentType(attachmentListHandler.selection.selectedAttachment?.mimeType).baseType.lowercase(Locale.ROOT).substringBefore("/") == "image"
                        || when (StringUtils.substringAfterLast(attachmentListHandler.selection.selectedAttachment?.findFilename(), ".")?.lowercase(Locale.ROOT)) {
                    "jpg",
                    "png",
                    "jpeg" -> true
                    else -> false
                }

        /**
         * Turns .ics files into a calendar event draft. Any other file is written to a temporary
         * file and handed to the system browser.
         */
        fun openAttachment(attachmentListHandler: AttachmentListHandler) {
            val selectedAttachment = attachmentListHandler.selection.selectedAttachment!!
            val extension = StringUtils.substringAfterLast(selectedAttachment.findFilename(), ".")
            when (extension?.lowercase(Locale.ROOT)) {
                "ics" -> {
                    // The bytes are decoded as UTF-8, and the settings must be a DateFormats,
                    // since the cast throws otherwise.
                    val info = ICSParser().parseEventInfo(String(selectedAttachment.data, Charset.forName("utf-8")) , attachmentListHandler.programSettings.settings as DateFormats)
                    val eventDraft = CalendarEventDraft()
                    eventDraft.title = info.summary
                    eventDraft.start = info.startDateTime
                    eventDraft.end = info.endDateTime
                    // An event whose start carries no time of day becomes an all-day event.
                    eventDraft.allDay = !info.isStartHasTime
                    eventDraft.location = info.location
                    eventDraft.description = info.description
                    // Returning here keeps the calendar file from also being opened externally.
                    attachmentListHandler.programSettings.actionsManager.createEvent(null, eventDraft)
                    return
                }
                else -> {
                }
            }
            Browser.openURLWithSystemBrowser(MailUtils.saveAttachmentToTempFile(attachmentListHandler.selection.selectedAttachment!!))
        }


        /**
         * Tries the same cases as canPreview in a fixed order: top-level type first, then exact
         * MIME type, then file extension, and the first match returns. For example,
         * "text/calendar" is shown as text by the first check before its extension is looked at.
         * Nothing happens when canPreview is false.
         */
        fun previewAttachment(attachmentListHandler: AttachmentListHandler) {
            if (attachmentListHandler.canPreview()) {
                val selectedAttachment = attachmentListHandler.selection.selectedAttachment!!
                val mimeType = ContentType(attachmentListHandler.selection.selectedAttachment!!.mimeType).baseType.lowercase(Locale.ROOT)
                when (mimeType.substringBefore("/")) {
                    "image" -> {
                        attachmentListHandler.showImage(selectedAttachment)
                        return
                    }
                    "text" -> {
                        attachmentListHandler.showText(String(selectedAttachment.data, Charset.forName("utf-8")), selectedAttachment)
                        return
                    }
                }
                // For "application/x-ini", this branch is reached only if canPreview already
                // passed through its extension list, e.g. a name ending in ".ini".
                when (mimeType) {
                    "application/ms-tnef" -> {
                        // The viewer dialog is loaded from FXML, owned by the list's window, and
                        // its controller is given the raw bytes through the initializer from
                        // setWinMailData.
                        DialogUtils.openDialog(selectedAttachment.filename, "/com/prilelia/desktop/controller/winmaildatviewer.fxml",
                                attachmentListHandler.programSettings, setWinMailData(selectedAttachment.data, selectedAttachment), true,
                                attachmentListHandler.listViewAttachments.scene.window)
                        return
                    }
                    "application/pdf" -> {
                        openPdfViewer(selectedAttachment.data, selectedAttachment)
                        return
                    }
                    "application/json", "application/x-ini" -> {
                        attachmentListHandler.showText(String(selectedAttachment.data, Charset.forName("utf-8")), selectedAttachment)
                        return
                    }
                    "message/rfc822" -> {
                        attachmentListHandler.openEmbeddedMessage(selectedAttachment)
                        return
                    }
                }
                // Extension fallback for attachments whose MIME type matched none of the branches
                // above. If no extension branch matches either, no viewer opens.
                when (StringUtils.substringAfterLast(attachmentListHandler.selection.selectedAttachment!!.findFilename(), ".")?.lowercase(Locale.ROOT)) {
                    "jpg", "jpeg" -> attachmentListHandler.showImage(selectedAttachment)
                    "ics", "ini", "log" -> attachmentListHandler.showText(String(selectedAttachment.data, Charset.forName("utf-8")), selectedAttachment)
                    "eml" -> attachmentListHandler.openEmbeddedMessage(selectedAttachment)
                    "pdf" -> openPdfViewer(selectedAttachment.data, selectedAttachment)
                }
            }
        }

        /**
         * Decodes the attachment bytes as a JavaFX Image and replaces the system clipboard content
         * with it. The return value is always null.
         */
        fun copyImageToClipboard(attachmentListHandler: AttachmentListHandler): javafx.event.ActionEvent? {
            val selectedAttachment = attachmentListHandler.selection.selectedAttachment!!
            val image = Image(ByteArrayInputStream(selectedAttachment.data))
            val clipboard = Clipboard.getSystemClipboard()
            val content = ClipboardContent()
            content.putImage(image)
            clipboard.setContent(content)
            return null
        }

        /**
         * Opens the attachment info dialog, whose controller receives the selected attachment
         * through setAttachmentInfo.
         */
        fun showAttachmentInfo(attachmentListHandler: AttachmentListHandler) {
            val selectedAttachment = attachmentListHandler.selection.selectedAttachment!!
            DialogUtils.openDialog(attachmentListHandler.programSettings.bundle.getString("attachment"), "/com/prilelia/desktop/controller/attachmentinfocontroller.fxml",
                    attachmentListHandler.programSettings, setAttachmentInfo(selectedAttachment), true)
        }

        /**
         * The suggested name is built from the selected attachment, but the archive holds every
         * attachment in selection.attachments, one entry per filename.
         */
        fun saveAsZip(attachmentListHandler: AttachmentListHandler) {
            val selectedAttachment = attachmentListHandler.selection.selectedAttachment!!
            val fc = FileChooser()
            fc.title = attachmentListHandler.programSettings.bundle.getString("saveas")
            fc.initialFileName = selectedAttachment.findFilename() + ".zip"

            val file = fc.showSaveDialog(attachmentListHandler.listViewAttachments.scene.window)
            if (file != null) {
                val zipWrite = ZipOutputStream(FileOutputStream(file))
                attachmentListHandler.selection.attachments.forEach {
                    // ZipOutputStream rejects a second entry with the same name, so two
                    // attachments sharing a filename make this throw a ZipException.
                    zipWrite.putNextEntry(ZipEntry(it.findFilename()))
                    zipWrite.write(it.data)
                    zipWrite.closeEntry()
                }
                zipWrite.close()
            }
        }

        /**
         * For each attachment, opens a non-modal progress dialog and starts an asynchronous
         * upload, so the loop finishes before any upload does. The copy taken first is assigned
         * back to selection.attachments after all uploads have been started.
         */
        fun uploadAllToDrive(attachmentListHandler: AttachmentListHandler) {
            val attachments = ArrayList(attachmentListHandler.selection.attachments)
            attachments.forEach { attachment ->
                val account = attachmentListHandler.programSettings.settings.getGoogleDriveAccount()
                val driveClient = GoogleDriveClient.getInstance(ConvertTranslations())
                val progressWind = DialogUtils.openDialog(attachmentListHandler.programSettings.bundle.getString("pleasewait"),
                        "/com/prilelia/desktop/controller/googledriveupload.fxml",
                        attachmentListHandler.programSettings, prepareDriveUpload(attachment), false)
                // The upload runs on the IO scheduler and the result is handled on the JavaFX
                // thread. An exception thrown in the callable arrives as the Throwable argument,
                // with a null result.
                Single.fromCallable { uploadAttachmentToDrive(driveClient, account, attachment) }
                        .subscribeOn(Schedulers.io())
                        .observeOn(JavaFxScheduler.platform())
                        .subscribe { t1, t2 -> onDriveUploadFinished(attachmentListHandler, progressWind, t1, t2) }
            }
            // Assigns the list copy back so the attachments setter on the holder runs again.
            attachmentListHandler.selection.attachments = attachments
        }

        /**
         * With more than one attachment, every file is saved into a chosen directory. Otherwise
         * only the selected attachment is saved through a file dialog. Both paths start in the
         * remembered directory and store the directory that was used.
         */
        fun saveAttachments(attachmentListHandler: AttachmentListHandler) {
            try {
                // The count of the whole list decides the path, not the number of selected items.
                if (attachmentListHandler.selection.attachments.size > 1) {
                    val dc = DirectoryChooser()
                    dc.title = attachmentListHandler.programSettings.bundle.getString("saveas")
                    PropertyUtils.getProperty("genSaveDirAttachments")?.let {
                        dc.initialDirectory = File(it)
                    }
                    val dir = dc.showDialog(attachmentListHandler.listViewAttachments.scene.window)
                    if (dir != null) {
                        attachmentListHandler.selection.attachments.forEach {
                            // Each file goes into the chosen directory under the last path part of
                            // its own name, and existing files are confirmed one by one.
                            attachmentListHandler.saveWithConfirm(fileInDirectory(dir, it.findFilename()), it)
                        }
                        PropertyUtils.setProperty("genSaveDirAttachments", dir.path)
                    }
                    return
                }
                // else

                val selectedAttachment = attachmentListHandler.selection.selectedAttachment!!

                val fc = FileChooser()
                fc.title = attachmentListHandler.programSettings.bundle.getString("saveas")
                fc.initialFileName = selectedAttachment.findFilename()
                PropertyUtils.getProperty("genSaveDirAttachments")?.let {
                    fc.initialDirectory = File(it)
                }

                // The lowercased extension of the original name is used both for the Windows
                // filter and for re-adding the extension if the user drops it.
                val extension = StringUtils.substringAfterLast(selectedAttachment.findFilename(), ".").lowercase(Locale.ROOT)
                // The filter is only added on Windows and only for extensions listed in
                // fileTypeExtensions.
                if (SystemUtils.IS_OS_WINDOWS && fileTypeMap.containsKey(extension)) {
                    fileTypeMap[extension].let {
                        fc.extensionFilters.add(FileChooser.ExtensionFilter(it!!.first, it.second))
                    }
                }

                var i = fc.showSaveDialog(attachmentListHandler.listViewAttachments.scene.window)
                // Three outcomes: cancel writes nothing; a name that already ends in the original
                // extension, or an original name without one, is written directly; any other name
                // goes on to the extension check below.
                if (i == null) {
                    // No file was selected.
                } else if (StringUtils.isBlank(extension) || i.name.endsWith(".$extension", ignoreCase = true)) {
                    writeFile(i, selectedAttachment)
                } else {
                    // For example, with original "a.pdf", typing "report" gives no extension, so
                    // "report.pdf" is saved after the overwrite check. Typing "report.txt" raises
                    // a confirmation that names "txt".
                    val previousExtension = StringUtils.substringAfterLast(i.absolutePath, ".")
                    if (StringUtils.isBlank(previousExtension)) {
                        i = File(i.absolutePath + "." + extension)
                        attachmentListHandler.saveWithConfirm(i, selectedAttachment)
                    } else {
                        // The first handler appends the original extension, e.g. "report.txt.pdf".
                        // The second keeps the name as typed. Both go through the overwrite check.
                        DialogUtils.showConfirmation(attachmentListHandler.programSettings.bundle.getString("reallychangeextension").formatWith(previousExtension), "confirmation", attachmentListHandler.programSettings.bundle,
                                null,
                                {
                                    i = File(i!!.absolutePath + "." + extension)
                                    attachmentListHandler.saveWithConfirm(i!!, selectedAttachment)
                                },
                                {
                                    attachmentListHandler.saveWithConfirm(i!!, selectedAttachment)
                                })
                    }
                }
                // The elvis return skips storing when the dialog was cancelled. Appending an
                // extension never changes the parent, so the stored directory is the same either
                // way.
                PropertyUtils.setProperty("genSaveDirAttachments", (i ?: return).parent)
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                DialogUtils.showError(e)
            }
        }

        /**
         * Assigns the current list to itself, which only re-runs the holder's attachments setter.
         */
        fun refreshSelection(attachmentListHandler: AttachmentListHandler) {
            attachmentListHandler.selection.attachments = attachmentListHandler.selection.attachments
        }

        /**
         * Shows the PDF in an ICEpdf Swing viewer inside its own JFrame titled with the attachment
         * name, loading the document from the byte array over its whole length.
         */
        private fun openPdfViewer(data: ByteArray, attachment: MailAttachment) {
            val controller = SwingController()
            val factory = SwingViewBuilder(controller)
            val viewerComponentPanel = factory.buildViewerPanel()
            ComponentKeyBinding.install(controller, viewerComponentPanel)
            controller.documentViewController.setAnnotationCallback(MyAnnotationCallback(controller.documentViewController))
            val applicationFrame = JFrame(attachment.filename)
            applicationFrame.contentPane.add(viewerComponentPanel)
            applicationFrame.setSize(700, 800)
            applicationFrame.isVisible = true
            // Stores and restores the frame bounds under "emailpdfpos", starting from the default
            // 700 by 800 size.
            PropertyUtils.bindFrameBounds(applicationFrame, "emailpdfpos", "-1;-1;700;800", 700, 800, false)
            val inputMap = viewerComponentPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
            val stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)
            inputMap.put(stroke, "escape")
            viewerComponentPanel.actionMap.put("escape", CloseWindowAction(applicationFrame))
            // The Escape binding uses WHEN_IN_FOCUSED_WINDOW, so it closes the frame from
            // whichever viewer component has focus.
            controller.openDocument(data, 0, data.size, "", "")
        }

        /**
         * Returns a controller initializer that shows the file name, or "noname" if there is none,
         * and the size in bytes.
         */
        private fun prepareDriveUpload(attachment: MailAttachment): (GoogleDriveUploadController) -> Unit = { controller ->
            controller.setParameters(attachment.findFilename() ?: "noname", attachment.data.size.toLong())
        }

        private fun setAttachmentInfo(selectedAttachment: MailAttachment): (AttachmentInfoController) -> Unit = { controller ->
            controller.setAttachment(selectedAttachment)
        }

        private fun setWinMailData(data: ByteArray, selectedAttachment: MailAttachment): (WinMailDataViewerController) -> Unit = { controller ->
            controller.setData(data, selectedAttachment)
        }

        /**
         * Runs on the IO thread: it uploads the bytes as binary content and then makes the file
         * public. The account must be an Account2, and any failure, including a failed cast,
         * reaches onDriveUploadFinished as the error.
         */
        private fun uploadAttachmentToDrive(driveClient: GoogleDriveClient, account: Account, attachment: MailAttachment): AttachmentEntity {
            val fileAttachment = driveClient.uploadFile(account, attachment.findFilename(),
                    ByteArrayEntity(attachment.data, org.apache.http.entity.ContentType.DEFAULT_BINARY), "application/binary", attachment.findFilename(), null)
            // A new DriveFileService is built from the same account for the makePublic call.
            val driveService = DriveFileService(account as Account2, ConvertTranslations())
            driveService.makePublic(fileAttachment.fileId)
            return fileAttachment
        }

        /**
         * On success, passes an HTML link chip to onFileNamed, with the file URL and title
         * HTML-escaped. Nothing is passed if there is no callback. On failure, shows the exception
         * instead.
         */
        private fun onDriveUploadFinished(attachmentListHandler: AttachmentListHandler, progressWind: Stage, t1: AttachmentEntity?, t2: Throwable?) {
            if (t2 == null) {
                attachmentListHandler.onFileNamed?.invoke("""
                            <div class="gmail_chip gmail_drive_chip" style="width:396px;height:18px;max-height:18px;background-color:#f5f5f5;padding:5px;color:#222;font-family:arial;font-style:normal;font-weight:bold;font-size:13px;border:1px solid #ddd;line-height:1"><a href="${StringEscapeUtils.escapeHtml(t1?.fileUrl)}" target="_blank" style="display:inline-block;overflow:hidden;text-overflow:ellipsis;white-space:nowrap;text-decoration:none;padding:1px 0px;border:none;width:100%"><img style="vertical-align: bottom; border: none;" src="https://drive-thirdparty.googleusercontent.com/16/type/application/pdf"><span dir="ltr" style="color:#15c;text-decoration:none;vertical-align:bottom"> ${StringEscapeUtils.escapeHtml(t1?.title)}</span></a></div>
                        """.trimIndent())
            } else {
                DialogUtils.showException("Google Drive Upload", t2)
            }
            // The progress window is closed after both success and failure.
            progressWind.close()
        }

        /**
         * Keeps only the last path part of the name, so "sub/x.txt" becomes "x.txt" inside dir. A
         * null filename makes File throw a NullPointerException.
         */
        private fun fileInDirectory(dir: File, filename: String?): File =
                File(dir, File(filename).name)

        /**
         * Creates or truncates the file and writes all the attachment bytes in one call.
         */
        private fun writeFile(file: File, attachment: MailAttachment) {
            val fos = FileOutputStream(file)
            fos.write(attachment.data)
            fos.close()
        }

    }

    /**
     * Shows the image in a dialog owned by the list's window, scaled down when it does not fit on
     * the primary screen.
     */
    private fun showImage(attachment: MailAttachment) {
        var i = Image(ByteArrayInputStream(attachment.data))
        // If either side exceeds the screen's visual bounds, the image is decoded again to fit
        // those bounds, keeping its aspect ratio and using smooth scaling. For example, 4000 by
        // 3000 on bounds of 1920 by 1040 becomes about 1387 by 1040, because the height limit is
        // tighter.
        if (i.width > Screen.getPrimary().visualBounds.width
                || i.height > Screen.getPrimary().visualBounds.height) {
            i = Image(ByteArrayInputStream(attachment.data), Screen.getPrimary().visualBounds.width.toDouble(), Screen.getPrimary().visualBounds.height.toDouble(), true, true)
        }
        val imageView = ImageView(i)
        val p = StackPane(imageView)
        DialogUtils.showNodeDialog(attachment.filename, p, true, listViewAttachments.scene.window)
    }

    /**
     * Shows the text in a TextArea inside an 800 by 500 stage owned by the list's window, and
     * returns that stage.
     */
    private fun showText(it: String, selectedAttachment: MailAttachment): Stage {
        val p = TextArea(it)
        return DialogUtils.showInStage(selectedAttachment.filename, p, 800.0, 500.0, true, listViewAttachments.scene.window, listViewAttachments.scene.window)
    }

    /**
     * Parses the bytes as a MIME message, builds a mail message from it, and opens it as a
     * single-message group with that message selected. Any exception is shown as an error dialog.
     */
    private fun openEmbeddedMessage(attachment: MailAttachment) {
        try {
            val mimeMessage = MailMessageParser.parseMimeMessage(attachment.data)
            val mailMessage = MailMessageParser.parseMessage(mimeMessage, true, true, true, null, null, true, null, null, null)
            // Uses the handler's account id, or 0 if none was given.
            mailMessage.fkMailAccount = accountId ?: 0
            DialogUtils.prepareMailMessage(mailMessage)
            programSettings.actionsManager.openMailMessages(MailMessageGroup(FXCollections.singletonObservableList(mailMessage), mailMessage))
        } catch (e: Exception) {
            DialogUtils.showError(e)
        }
    }
}
