/*
 * Manages a mail message's attachment list. It loads the message's attachments, optionally
 * dropping inline ones or copying them, and lets the user add files by drag-and-drop or a file
 * chooser. Loading may run on a background thread. finishLoading is passed to
 * DialogUtils.runOnFxThread and fills the list only if cancelled is still false. After loading, a
 * snapshot of the list is kept, and every later list change recomputes unmodifiedProperty against
 * it. The optional split pane shows the attachments container only while the list has items.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.common.sync.MimeTypes
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.AttachmentHelper
import com.prilelia.desktop.view.DropTargetView
import com.prilelia.desktop.view.FileChooserHelper
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.javafx.collections.ObservableListWrapper
import java.io.File
import java.net.URLConnection
import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.collections.ListChangeListener
import javafx.event.ActionEvent
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.SplitPane
import javafx.scene.input.DragEvent
import javafx.scene.layout.Region
import kotlin.jvm.internal.Ref
import org.apache.commons.lang.StringUtils

class MailAttachmentsView(internal val attachmentList: ListView<MailAttachment>,
                          private val attachmentsContainer: Region,
                          private val mailMessage: MailMessage,
                          internal val programSettings: ViewContext,
                          private val actionButton: Button?,
                          private val splitPane: SplitPane?,
                          private val dividerKey: String?,
                          private val dividerDefault: Double?,
                          private val readOnly: Boolean,
                          private val copyAttachments: Boolean,
                          private val hideInline: Boolean,
                          async: Boolean,
                          private val onFilesAdded: ((String) -> Unit)?): MailAttachmentHolder {

    /**
     * True only when the list has the same non-empty set of attachments as right after loading;
     * false before loading finishes.
     */
    val unmodifiedProperty = SimpleBooleanProperty()

    /**
     * Snapshot of the list taken in finishLoading, compared against on every list change.
     */
    private var originalAttachments: MutableList<MailAttachment>

    /**
     * A single lambda instance is shared by the list's and the action button's drop handlers.
     */
    private val dropHandler: (DragEvent) -> Unit = { this.handleDragDropped(it) }

    /**
     * Set only when async is true, so callers see null for synchronous loading.
     */
    private var loadThread: Thread? = null

    /**
     * Backing flag for cancelled. When true, finishLoading leaves the list and placeholder
     * untouched.
     */
    private var loaded = false

    /** Set when another loader replaces this one: the loaded attachments are then not shown. */
    var cancelled: Boolean
        get() = loaded
        set(value) { loaded = value }

    val loaderThread: Thread? get() = loadThread

    init {
        // The placeholder reads "pleasewait" until finishLoading swaps its text to
        // "noattachments".
        val placeholderLabel = Label(programSettings.resourceBundle.getString("pleasewait"))
        placeholderLabel.styleClass.add("emptylisthint")

        attachmentList.placeholder = placeholderLabel
        DropTargetView.makeDropTarget(attachmentList)
            attachmentList.cellFactory = MailAttachmentCellFactory(this)
            attachmentList.selectionModel.selectionMode = SelectionMode.MULTIPLE

        attachmentList.onDragDropped = DragDropHandler(this.dropHandler)
        AttachmentListHandler(attachmentList, programSettings, this, readOnly,
                onFileNamed = onFilesAdded, accountId = mailMessage.fkMailAccount)

        // The list starts empty so the view is usable while attachments load. Any file added
        // before loading finishes is replaced when finishLoading sets the list.
        this.originalAttachments = ArrayList(listOf<MailAttachment>())
        this.attachmentList.items = ObservableListWrapper(listOf<MailAttachment>())

        val loadFunction = { this.loadAttachments(placeholderLabel) }
        // In async mode, the attachment reading and filtering happen off the FX thread. Only
        // finishLoading touches the controls.
        if (async) {
            loadThread = Thread { loadFunction() }
            loadThread?.start()
        } else {
            loadFunction()
        }

        this.actionButton?.setOnAction { this.chooseFiles(it) }
        // The action button accepts drops like the list, and both routes end in addFiles.
        this.actionButton?.onDragOver = DragOverAcceptHandler.instance
        this.actionButton?.onDragDropped = DragDropHandler(this.dropHandler)
    }

    /**
     * Adds the container the first time the list becomes non-empty and restores the divider from
     * dividerKey, falling back to dividerDefault. dividerDefault must therefore be set whenever a
     * split pane is given. Removes the container when the list is empty.
     */
    fun updateSplitPaneVisibility() {
        this.splitPane?.let {
            if (this.attachmentList.items.isNotEmpty()) {
                if (it.items.contains(this.attachmentsContainer).not()) {
                    it.items.add(this.attachmentsContainer)
                    it.setDividerPosition(0, PropertyUtils.getDoubleProperty(dividerKey, this.dividerDefault!!))
                }
            } else {
                it.items.remove(this.attachmentsContainer)
            }
        }
    }

    /**
     * Each file is read fully into memory. Its MIME type comes from the file name, then from the
     * lowercased suffix, with "application/octet-stream" as the fallback. For "Report.PDF", the
     * suffix "pdf" is looked up if the name guess returns null. The file name also serves as the
     * cid.
     */
    fun addFiles(files: List<File>) {
        for (file in files) {
            attachmentList.items.add(MailAttachment(
                    StringUtils.defaultString(URLConnection.guessContentTypeFromName(file.name) ?: MimeTypes.findMimeForSuffix(StringUtils.substringAfterLast(file.name, ".").lowercase()), "application/octet-stream"),
                    false,
                    file.name,
                    file.readBytes(),
                    file.name))
        }
        this.updateSplitPaneVisibility()
    }

    private fun addFilesOnFxThread(files: MutableList<File>) {
        this.addFiles(files)
    }

    /**
     * Drops without files are left unconsumed. Files are added later on the FX thread via
     * runLater.
     */
    private fun handleDragDropped(event: DragEvent) {
        with(event.dragboard) {
            val files = this.files
            if (files != null && files.size > 0) {
                Platform.runLater {
                    this@MailAttachmentsView.addFilesOnFxThread(files)
                }
                event.consume()
            }
        }
    }

    /**
     * True when the HTML body has no "cid:<cid>" reference. An attachment with cid "img1" is
     * referenced if the body contains "cid:img1".
     */
    private fun isNotReferencedInBody(attachment: MailAttachment): Boolean {
        var bodyHtml = this.mailMessage.getBodyHtml()
        return bodyHtml.contains("cid:${attachment.cid}").not()
    }

    /**
     * Replaces the list with the loaded items, then takes the snapshot. The listener is attached
     * only after the swap, so the initial fill does not count as a change.
     */
    private fun finishLoading(sortedDistinctAttachments: Ref.ObjectRef<MutableList<MailAttachment>>, placeholderLabel: Label) {
        if (loaded.not()) {
            attachmentList.items = ObservableListWrapper(sortedDistinctAttachments.element)

            this.originalAttachments = ArrayList(attachmentList.items)
            attachmentList.items.addListener(ListChangeListener {
                updateUnmodifiedState(it)
            })
            unmodifiedProperty.set(this.originalAttachments.isNotEmpty())
            updateSplitPaneVisibility()
            placeholderLabel.text = programSettings.resourceBundle.getString("noattachments")
        }
    }

    private fun loadAttachments(placeholderLabel: Label) {
        // A Ref holder lets the list be reassigned and still captured by the FX-thread lambda.
        val sortedDistinctAttachments = Ref.ObjectRef<MutableList<MailAttachment>>()

        sortedDistinctAttachments.element = AttachmentHelper.getAttachments(mailMessage).toMutableList()
        if (this.hideInline) {
            // drops the attachments whose cid is referenced in the HTML body
            sortedDistinctAttachments.element.removeIf { this.isNotReferencedInBody(it).not() }
        }

        // Builds new MailAttachment objects from each one's fields, so the list does not hold the
        // instances AttachmentHelper returned.
        if (this.copyAttachments) {
            sortedDistinctAttachments
                    .element = ObservableListWrapper(sortedDistinctAttachments
                    .element
                    .map { MailAttachment(it.mimeType, it.isBodyPart, it.cid, it.data, it.filename) }
                    .toMutableList())
        }

        DialogUtils.runOnFxThread {
            this.finishLoading(sortedDistinctAttachments, placeholderLabel)
        }
    }

    /**
     * The change details are ignored and the whole list is compared with the snapshot,
     * disregarding order. For originals [a, b]: removing b gives sizes 1 vs 2, so false. Re-adding
     * b gives true again.
     */
    private fun updateUnmodifiedState(change: ListChangeListener.Change<out MailAttachment>) {
        unmodifiedProperty.set(attachmentList.items.size == this.originalAttachments.size &&
                this.originalAttachments.isNotEmpty() &&
                attachmentList.items.containsAll(this.originalAttachments))
    }

    /**
     * Registered only on actionButton, so the !! below holds whenever this runs. "emailattachdir"
     * is the key under which the chooser keeps its start directory.
     */
    private fun chooseFiles(event: ActionEvent) {
        val helper = FileChooserHelper()
        helper.initialDirKey = "emailattachdir"

        val files: MutableList<File>? = helper.showOpenMultipleDialog(this.actionButton!!.scene.window)

        if (files != null && files.isNotEmpty()) {
            this.addFiles(files)
        }
    }

    /**
     * Reading returns the current selection. Assigning removes the given items from the list
     * instead of replacing its contents.
     */
    override var attachments: List<MailAttachment>
        get() = attachmentList.selectionModel.selectedItems
        set(items) {
            attachmentList.items.removeAll(items)
        }

    override val selectedAttachment: MailAttachment?
        get() = attachmentList.selectionModel.selectedItem
}
