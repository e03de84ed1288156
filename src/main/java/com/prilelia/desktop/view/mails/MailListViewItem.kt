package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.Callback3
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.ListenerBinding
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailStore
import com.prilelia.desktop.network.mail.ThreadRef
import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.net.URL
import java.util.ResourceBundle
import javafx.fxml.FXML
import javafx.fxml.FXMLLoader
import javafx.fxml.Initializable
import javafx.geometry.Insets
import javafx.scene.control.Label
import javafx.scene.control.Tooltip
import javafx.scene.image.ImageView
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.shape.Shape
import javafx.scene.text.Font
import javafx.scene.text.FontWeight

/**
 * Controller for individual mail items in the mail list.
 */
open class MailListViewItem : Initializable {
    @FXML lateinit var labelSender: Label
    @FXML lateinit var labelDateTime: Label
    @FXML lateinit var stackPaneSubject: Pane
    @FXML lateinit var hBoxLabels: HBox
    @FXML var stackPaneUnread: StackPane? = null
    @FXML var shapeFlagged: Shape? = null
    @FXML var shapeUnread: Shape? = null
    @FXML var shapeForwarded: Shape? = null
    @FXML var shapeAnswered: Shape? = null
    @FXML var imageViewForwarded: ImageView? = null
    @FXML var imageViewAnswered: ImageView? = null
    @FXML var labelAutoReplyIndicator: Label? = null
    @FXML lateinit var rootView: Pane
    @FXML var vBoxLabels: VBox? = null
    @FXML lateinit var paneStatusIcons: Pane

    internal var programSettings: ViewContext? = null
    internal var message: MailMessage? = null
    internal val item: MailMessage? get() = message
    private var thread: MailThread? = null
    private var labels: List<MailLabel> = emptyList()
    private var mailAccountId: Int? = null
    private var label: MailLabel? = null
    var mailListView: MailListView? = null

    /**
     * When false, user interaction with the mail element is not allowed.
     */
    var allowInteraction: Boolean = true

    /**
     * If true, a single click already shows the mail. Otherwise, a double-click is needed.
     */
    var allowInteractionSingleClick: Boolean = true

    /**
     * Registered on the shared thread store while rootView is in a scene (see initialize).
     */
    private val mailUpdateListener: Callback3<ThreadRef> = Callback3 { it ->
        refreshForUpdates(it)
    }

    private var listController: MailMessageRemovalListener? = null

    private val changeNotifier: ListenerBinding<MailMessage.ChangeType> = ListenerBinding({ it ->
        handleChanges(it)
    })

    private fun handleChanges(it: Array<out MailMessage.ChangeType?>) {
        for (type in it) {
            when (type) {
                MailMessage.ChangeType.LABELS, MailMessage.ChangeType.FOLDERCHANGE -> {
                    // Labels are reloaded first because the membership check below reads the fresh
                    // list.
                    reloadLabels()

                    // Check if message should still be in this list
                    val ownLabels = MailStore.labelsForFolder(label)
                    // Local copies let the mutable property be smart-cast; the same applies to the
                    // snapshots in refreshThread.
                    val message = message

                    if (message != null) {
                        var found = false
                        // Search if we still have a label in the labels list.
                        for (ownLabel in ownLabels) {
                            // The message stays if any label of the viewed folder is still among
                            // its labels. If labelsForFolder returns an empty list, found stays
                            // false and the item is always removed.
                            if (labels.contains(ownLabel)) {
                                found = true
                                break
                            }
                        }

                        if (!found) {
                            listController?.removeListItem(message)
                        }
                    }
                    // Runs even after a removal request, so the item still shows the new labels
                    // until the list drops it.
                    updateView()
                }
                MailMessage.ChangeType.DELETED -> {
                    // Only the sender text changes; the row stays in the list.
                    labelSender.text = "Deleted..."
                }
                MailMessage.ChangeType.NEEDSUPLOAD -> {
                    // Only the needs-upload style class is toggled here; the rest of the row is
                    // not redrawn.
                    message?.let { m ->
                        DialogUtils.setStyleClass(m.needsUpload, "mail-needsupload", rootView)
                    }
                }
                else -> { /* ignore */ }
            }
        }
    }

    /**
     * Refresh the thread data from the store.
     */
    private fun refreshThread() {
        val accountId = mailAccountId
        val currentMessage = message
        val currentThread = thread

        if (accountId != null && currentMessage != null && currentThread != null) {
            this.message = MailManager.store.messages
                .findByAccountAndMailId(accountId, currentMessage.mailId)

            // A thread without a threadId, or one no longer in the store, leaves thread null. From
            // then on the guard in refreshThread fails, so later updates never refresh this item
            // again.
            val newThread = if (currentThread.threadId != null) {
                MailManager.store.threads.items.find { item ->
                    item.fkMailAccount == accountId && item.threadId == currentThread.threadId
                }
            } else null
            this.thread = newThread

            reloadLabels()
            updateView()
        }
    }

    private fun reloadLabels() {
        labels = MailManager.store.labelLinks.getLabels(message)
    }

    /**
     * Handle mail update notifications.
     */
    private fun refreshForUpdates(items: Array<out ThreadRef>) {
        for (item in items) {
            // The two checks are independent. A ref matching both the mail id and the thread id
            // triggers refreshThread twice.
            if (message?.mailId?.equals(item.messageId) == true) {
                refreshThread()
            }
            if (message?.threadId?.equals(item.threadId) == true) {
                refreshThread()
            }
        }
    }

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        // Set up flag toggle click handler
        shapeFlagged?.setOnMouseClicked(FlagToggleHandler(this))

        // Set up seen toggle click handler
        stackPaneUnread?.setOnMouseClicked(SeenToggleHandler(this))

        // Set up main click handler for showing mail details
        rootView.setOnMouseClicked(MailClickHandler(this))

        // Listen for thread updates only while the item is shown, so the shared store does not
        // keep every item ever created (pooled, dropped or never shown). Updates that arrive while
        // message is null match nothing in refreshForUpdates and are ignored.
        rootView.sceneProperty().addListener { _, _, scene ->
            if (scene == null) {
                MailManager.store.threads.threadRefs.removeListener(mailUpdateListener)
            } else {
                MailManager.store.threads.threadRefs.addListener(mailUpdateListener)
            }
        }
    }

    /**
     * Set the data for this list item.
     *
     * @param message The mail message to display
     * @param labelsForMessage Labels for this message
     * @param programSettings The application view context
     * @param item The thread this message belongs to
     * @param mailAccountId The account ID
     * @param label The current folder/label being viewed
     * @param listController Controller for removing items from the list
     */
    fun setData(
        message: MailMessage?,
        labelsForMessage: List<MailLabel>,
        programSettings: ViewContext,
        item: MailThread,
        mailAccountId: Int,
        label: MailLabel? = null,
        listController: MailMessageRemovalListener? = null
    ) {
        // Every field is assigned before updateView, which reads all of them.
        this.message = message
        this.thread = item
        this.programSettings = programSettings
        this.labels = labelsForMessage
        this.mailAccountId = mailAccountId
        this.label = label
        this.listController = listController

        updateView()
    }

    /**
     * Requires setData to have run first: programSettings is dereferenced with !! below.
     */
    internal fun updateView() {
        val message = message
        // Format sender
        programSettings?.let { ctx ->
            ctx.bundle?.let { updateSender(it) }
        }

        // Format subject
        updateSubject()

        // Format datetime
        updateDateTime()

        // Apply labels
        MailLabelsBox(labels, message, hBoxLabels, label, programSettings!!, true)

        // Update flag indicator
        shapeFlagged?.let { shape ->
            val flagged = message?.flagged ?: false
            DialogUtils.setVisibleManaged(shape, flagged)
        }

        // Update unread indicator
        shapeUnread?.let { shape ->
            val unread = !(message?.seen ?: true)
            DialogUtils.setVisibleManaged(shape, unread)
        }

        // Update answered indicator
        if (message?.answered == true) {
            imageViewAnswered?.let {
                it.image = MailUtils.getAnsweredIcon()
                DialogUtils.setVisibleManaged(imageViewAnswered, true)
            }
        } else {
            DialogUtils.setVisibleManaged(imageViewAnswered, false)
        }

        // Update forwarded indicator
        if (message?.forwarded == true) {
            imageViewForwarded?.let {
                it.image = MailUtils.getForwardedIcon()
                DialogUtils.setVisibleManaged(imageViewForwarded, true)
            }
        } else {
            DialogUtils.setVisibleManaged(imageViewForwarded, false)
        }

        // Update auto-reply indicator
        labelAutoReplyIndicator?.let { indicator ->
            val show = isAutoResponse(message)
            // The tooltip is built only once. A bundle that changes later does not update its
            // text.
            if (indicator.tooltip == null) {
                // Falls back to "Auto-Reply" when there is no context or bundle, when the key is
                // absent, or when the lookup throws.
                val tooltip = try {
                    programSettings?.bundle?.let {
                        if (it.containsKey("auto_reply")) {
                            it.getString("auto_reply")
                        } else {
                            "Auto-Reply"
                        }
                    } ?: "Auto-Reply"
                } catch (e: Exception) {
                    "Auto-Reply"
                }
                indicator.tooltip = Tooltip(tooltip)
            }
            DialogUtils.setVisibleManaged(indicator, show)
        }

        // Cleared first so that repeated updateView calls do not stack attachment icons.
        paneStatusIcons.children.clear()
        message?.let { m ->
            if (m.isHasAttachments) {
                paneStatusIcons.children.add(EventFormatter.createAdjustedIcon("_0093_attach.png", null, 16))
            }

            DialogUtils.setStyleClass(m.isContentDownloaded, "content-downloaded", rootView)
            DialogUtils.setStyleClass(m.needsUpload, "mail-needsupload", rootView)
            DialogUtils.setStyleClass(m.flagged, "mail-flagged", rootView)
            // seen and not-seen are set as opposites, so exactly one of the two classes is on the
            // row.
            DialogUtils.setStyleClass(m.seen, "mail-seen", rootView)
            DialogUtils.setStyleClass(!m.seen, "mail-not-seen", rootView)
            // Rebinds to the current message's listeners on every update, because refreshThread
            // may have replaced the message object.
            changeNotifier.setSource(m._changedListeners)
        }
    }

    /**
     * Apply text style to the subject line.
     */
    protected open fun updateSubject() {
        val ts = PropertyUtils.getTextStyleProperty("emailsubfont", "16:0:Normal:Roboto")
        var font: Font
        // When this setting is on, the subject is bold in the default family whether or not the
        // mail was read. Only the size is taken from the text style in every branch.
        if (PropertyUtils.getBooleanProperty("emailsreadbold", false)) {
            font = Font.font(Font.getDefault().family, FontWeight.BOLD, ts.size)
        } else if (message?.seen == true) {
            font = Font(MailUtils.getLightFontName(), ts.size)
        } else {
            font = Font(MailUtils.getMediumFontName(), ts.size)
        }

        stackPaneSubject.children.setAll(
            DialogUtils.createTextRegion(
                message?.subject ?: "",
                font, null, false, true
            )
        )
    }

    /**
     * Format and display the date/time.
     */
    protected open fun updateDateTime() {
        // internalDate takes precedence; the parsed mail date is used only when internalDate is
        // null.
        val date = message?.internalDate ?: message?.mailDateAsDate

        if (date != null) {
            val ftime = StringBuilder()
                .append(programSettings?.settings?.dateFormat?.format(date))
                .append(' ')
                .append(
                    programSettings?.settings?.let {
                        it.timeFormat?.format(date)
                    }
                )
                .toString()
            labelDateTime.text = ftime
        } else {
            labelDateTime.text = ""
        }
    }

    /**
     * Format the sender name.
     */
    protected open fun updateSender(resourceBundle: ResourceBundle) {
        // For a known sender, the recipients are shown behind the bundle's "to" text instead of
        // the sender. ResourceBundle.getString throws if that key is absent.
        if (MailManager.store.isKnownSender(message?.mailFrom)) {
            labelSender.text = resourceBundle.getString("to") + ' ' +
                    MailUtils.formatAddressesPlain(message?.mailTo)
        } else {
            labelSender.text = MailUtils.formatAddresses(message?.mailFrom)
        }
    }

    /**
     * Hides the unread indicator and removes the left padding of the labels box.
     */
    fun removeLeftSpace() {
        // Acts only when both the unread pane and the labels box exist. Top, right and bottom
        // padding are kept and only the left is zeroed.
        stackPaneUnread?.let { unread ->
            vBoxLabels?.let { vbl ->
                DialogUtils.setVisibleManaged(unread, false)
                vbl.padding = Insets(vbl.padding.top, vbl.padding.right, vbl.padding.bottom, 0.0)
            }
        }
    }

    /**
     * Show an error instead of the message.
     */
    fun showError(exception: Throwable) {
        labelSender.text = "Error loading email:"
        // Each call appends another label, so repeated errors stack up in the labels box.
        vBoxLabels?.children?.add(Label(exception.toString()))
        labelDateTime.text = ""
    }

    /**
     * These caches live in the companion and are shared by every item.
     */
    companion object {
        // Cached FXML loaders together with their loaded views
        internal var cachedViews: ViewCache<Pair<FXMLLoader, Pane>>? = null
        internal var cachedCompactViews: ViewCache<Pair<FXMLLoader, Pane>>? = null
        internal var cachedFullViews: ViewCache<Pair<FXMLLoader, Pane>>? = null
        internal var loaderCacheOne get() = cachedCompactViews; set(value) { cachedCompactViews = value }
        internal var loaderCacheTwo get() = cachedViews; set(value) { cachedViews = value }
        internal var loaderCacheThree get() = cachedFullViews; set(value) { cachedFullViews = value }

        fun createItem(programSettings: ViewContext, allowInteraction: Boolean): Pair<MailListViewItem, Pane> =
            MailListViewItemFactory.createItem(programSettings, allowInteraction)

        /**
         * A null message counts as not an auto-response.
         */
        private fun isAutoResponse(message: MailMessage?): Boolean = message?.autoresponse ?: false
    }
}
