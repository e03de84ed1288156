/*
 * Shows one mail message in a JavaFX view next to the other messages of its thread, driven by an
 * observable MailMessageGroup. A new group goes through setEmailThread, which fills the table. A
 * table selection goes through selectionChanged to showMessage, which builds the header, prepares
 * the HTML body and hands it to the WebView through refreshBody; it then either starts a
 * background content download or loads the related messages on a single-thread executor. Header
 * buttons act on displayedMessage, while reply, forward and list actions act on the table's
 * selected item. Avatars, the original source and quick replies are fetched off the JavaFX thread
 * and handed back through Platform.runLater or the JavaFX scheduler.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.common.http.NotFoundException
import com.prilelia.common.http.HttpClientFactory
import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.controller.PrintHtmlUtilsHolder
import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.HyperlinkDispatcher
import com.prilelia.desktop.foundation.WebViewLinkHook
import com.prilelia.desktop.foundation.ThrottledRunner
import com.prilelia.desktop.foundation.ListenerBinding
import com.prilelia.desktop.foundation.ChangeNotifier
import com.prilelia.desktop.foundation.TimerManager
import com.prilelia.desktop.foundation.EmojiRenderer
import com.prilelia.desktop.foundation.StringFormatter
import com.prilelia.desktop.foundation.SceneStyler
import com.prilelia.desktop.foundation.FutureResult
import com.prilelia.desktop.foundation.FoundationException
import com.prilelia.desktop.foundation.ClosableView
import com.prilelia.desktop.foundation.mails.EmailPriority
import com.prilelia.desktop.model.db.mails.MailAccount
import com.prilelia.desktop.model.db.mails.MailAttachment
import com.prilelia.desktop.model.db.mails.MailImageDownloadAllowedEmail
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailMessageGroup
import com.prilelia.desktop.model.json.PicasaEntry
import com.prilelia.desktop.network.gmail.GMailSyncAdapter
import com.prilelia.desktop.network.imap.IMAPSync
import com.prilelia.desktop.network.mail.ImageDownloadAllowedEmailCache
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable
import com.prilelia.desktop.view.FileChooserHelper
import com.prilelia.desktop.view.modularlayout.ModularLayoutView
import com.prilelia.desktop.view.modularlayout.ViewContext

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Collections
import java.util.Comparator
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.Executors
import java.util.logging.Logger
import java.util.regex.Pattern

import javafx.application.Platform
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.property.SimpleObjectProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.beans.value.WeakChangeListener
import javafx.collections.ListChangeListener
import javafx.collections.ObservableList
import javafx.collections.WeakListChangeListener
import javafx.event.ActionEvent
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.geometry.VPos
import javafx.scene.Group
import javafx.scene.Node
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonType
import javafx.scene.control.ContextMenu
import javafx.scene.control.Hyperlink
import javafx.scene.control.Label
import javafx.scene.control.ListView
import javafx.scene.control.MenuItem
import javafx.scene.control.ProgressBar
import javafx.scene.control.SelectionMode
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.SplitMenuButton
import javafx.scene.control.SplitPane
import javafx.scene.control.TableCell
import javafx.scene.control.TableColumn
import javafx.scene.control.TableView
import javafx.scene.control.TextArea
import javafx.scene.control.Tooltip
import javafx.scene.image.Image
import javafx.scene.image.ImageView
import javafx.scene.input.ContextMenuEvent
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.input.MouseEvent
import javafx.scene.layout.FlowPane
import javafx.scene.layout.GridPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Pane
import javafx.scene.layout.Priority
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.shape.Circle
import javafx.scene.shape.SVGPath
import javafx.scene.text.Font
import javafx.scene.text.FontWeight
import javafx.scene.web.HTMLEditor
import javafx.scene.web.WebView
import javafx.stage.FileChooser

import javax.mail.Session
import javax.mail.internet.AddressException
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.swing.event.HyperlinkListener

import okhttp3.Request

import org.apache.commons.lang.StringUtils
import org.codehaus.jackson.map.DeserializationConfig
import org.codehaus.jackson.map.ObjectMapper
import org.controlsfx.control.PopOver

/**
 * Controller to view an email and its related emails.
 */
class EmailView (
    private val layout: ViewContext,
    private var threadValue: javafx.beans.value.ObservableValue<out MailMessageGroup?>,
    /**
     * The display mode - controls whether the headers and the related emails are shown.
     */
    private var displayMode: DisplayMode,
    /**
     * When this mode is set, then the dialog will close whenever we change to an empty email.
     */
    private var hideWhenEmpty: Boolean): NotCalendarView(layout.bundle), ClosableView {

    private val threadChangeListener = ChangeListener<MailMessageGroup> {property, oldValue, newValue -> threadValueChanged(property, oldValue, newValue)}

    /**
     * Registered with hyperlinkHub in init, which is fed link events from the WebView by the
     * WebViewLinkHook attached to the page load state.
     */
    private val hyperlinkListener: HyperlinkListener = MailHyperlinkListener(this, layout)

    /**
     * A single instance in a field so loadRelatedEmails can remove and re-add the same listener
     * around replacing the table items; the selection changes caused by setItems then do not reach
     * selectionChanged and showMessage.
     */
    private val selectionListener: ChangeListener<MailMessage> = ChangeListener { observable, oldValue, newValue -> selectionChanged(layout, newValue) }

    /**
     * Redraws the header color when its setting changes.
     */
    private val columnHeaderPrefs = Redrawable { applyHeaderStyle() }

    /**
     * Registered with MailManager.mailChangeNotifier in init for the lifetime of the view.
     */
    private val mailMessageListener = EmailsChangedListener(this)

    /**
     * The Redrawable for button visibility.
     */
    private val buttonPrefs = SelectedMailRedrawListener(this)

    /**
     * Redrawable for font redraw.
     */
    private val fontPrefs = EmailViewRedrawListener(this)

    /**
     * Throttle the redraws.
     */
    @JvmField var refreshThrottle = ThrottledRunner(1000, true)


    /**
     * Listener registered on the mail store while a related list is shown.
     */
    private val threadEventListener = SeenStatusSyncListener(this)

    /**
     * Optional loader of the mail content.
     */
    private var contentLoader: MailContentLoader? = null

    /**
     * The body as prepared by showMessage (emoji replaced, inline images resolved, prepareHtml
     * applied); refreshBody reloads from it, so re-rendering after an image or font change does
     * not rebuild the HTML.
     */
    var htmlContent: String? = null
    /**
     * Read and cleared by showWebContextMenu; when not blank, the Copy item copies this link
     * instead of the text selection.
     */
    @JvmField var hoveredLink: String? = null

    /**
     * Controls from the layout file named by getXMLFilename; reading any lateinit property before
     * it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var tableViewEmails: TableView<MailMessage>
    lateinit var tableColumnFrom: TableColumn<MailMessage, MailMessage>
    lateinit var tableColumnSubject: TableColumn<MailMessage, MailMessage>
    lateinit var tableColumnDate: TableColumn<MailMessage, MailMessage>
    lateinit var vBoxEmailHeader: VBox
    lateinit var specialContentPane: StackPane
    lateinit var webViewSingleEmail: WebView
    lateinit var splitPaneEmail: SplitPane
    lateinit var paneQuickReply: Pane
    lateinit var textAreaQuickReply: TextArea
    lateinit var paneHtmlEditor: Pane
    lateinit var htmlEditor: HTMLEditor
    lateinit var progressLoadMail: StackPane
    lateinit var buttonReply: SplitMenuButton
    lateinit var progressLoadRelated: ProgressBar
    lateinit var listViewAttachments: ListView<MailAttachment>
    lateinit var splitPaneEditorAttachments: SplitPane
    lateinit var buttonSave: Button
    lateinit var buttonPrint: Button
    lateinit var buttonActions: Button
    lateinit var imageViewCheckmark: ImageView
    lateinit var panePleaseWait: Pane
    lateinit var vBoxPleaseWait: Pane
    /**
     * Set only by showModernHeader when remote images are blocked; the image permission actions
     * hide it once images are allowed.
     */
    private var imageNotice: Node? = null
    /**
     * A field rather than a local, so the expanded or collapsed state of the details grid carries
     * over when the next message's modern header is built.
     */
    private var headerExpanded = false

    private val hyperlinkHub = HyperlinkDispatcher(true)

    /**
     * Recomputed for each message in showMessage and set to true by the three image permission
     * actions until the next message is shown.
     */
    @JvmField var imagesAllowed = false

    /**
     * Attached weakly to each related list in showRelatedList; whenever the list changes it
     * scrolls back to the selected message so updates do not lose the reader's place; the field
     * keeps the weakly held listener reachable.
     */
    private val scrollToSelectionListener = ListChangeListener<MailMessage> {
        val selectedItem = tableViewEmails.selectionModel.selectedItem
        selectedItem?.let {mm ->  tableViewEmails.scrollTo(mm)}
    }

    /**
     * Whether the related emails have been pre-loaded.
     */
    private var relatedLoaded: Boolean? = false

    /**
     * The currently selected message.
     */
    @JvmField var currentMessage: MailMessage? = null

    /**
     * The label chips of the displayed message.
     */
    private var labelChips: MailLabelsBox? = null

    /**
     * General keyboard shortcut handlers.
     */
    private val shortcuts: MutableMap<KeyCombination, Runnable>

    /**
     * The picasaweb photos, <email address, image>
     */
    private var picasaAvatars: MutableMap<String, ImageLink> = HashMap()

    /**
     * The gravatars, <email address, image>
     */
    private var gravatarAvatars: MutableMap<String, ImageLink> = HashMap()


    /**
     * The state of the process of loading the message on the view.
     */
    @JvmField var renderState = RenderState()

    /**
     * The displayed message.
     */
    @JvmField var displayedMessage: MailMessage? = null

    /**
     * Listener for changes on the displayed mail message.
     */
    private val changeDispatcher = ListenerBinding<MailMessage.ChangeType>({
        // The dispatcher delivers a collection of change types, and each one is handled in turn,
        // so a batch with LABELS and FLAGS re-renders twice.
        it.forEach {
            when (it) {
                // Both kinds re-render the displayed message, but useSeenLabels is true only for
                // LABELS, so a FLAGS change re-renders without scheduling another automatic
                // mark-as-read.
                MailMessage.ChangeType.LABELS, MailMessage.ChangeType.FLAGS -> showMessage(displayedMessage, it != MailMessage.ChangeType.FLAGS)
                MailMessage.ChangeType.DELETED -> {
                    // The mail was deleted, so hide it.
                    showMessage(null, true)
                }
                else -> { }
            }
        }
    }, null)

    /**
     * Message loader for attachments.
     */
    private var attachmentLoader: MailAttachmentsView? = null

    /**
     * Key for the delayed mark-as-read timer.
     */
    private val timerLock = Object()

    private val autoMarkTimer = ThrottledRunner(1000, true, true)

    /**
     * A single thread runs related-list loads strictly one after another; a superseded load still
     * runs to the end, but its relatedActive flag is false, so its result is dropped.
     */
    private val relatedExecutor = Executors.newSingleThreadExecutor()

    /**
     * Holds the cancel flag of the newest related load; loadRelatedEmails sets the old flag to
     * false and swaps in a fresh property, so callbacks of older loads skip their UI updates.
     */
    private var relatedActive = SimpleBooleanProperty()

    /**
     * Notified on every setEmailThread call, null included, before the table is changed.
     */
    val emailThreadListener = ChangeNotifier<MailMessageGroup>()

    init {
        // The quick reply and HTML editor panes stay hidden and take no layout space until
        // onQuickReply or an editor action shows them.
        DialogUtils.setVisibleManaged(paneQuickReply, false)
        DialogUtils.setVisibleManaged(paneHtmlEditor, false)

        DialogUtils.setupWebView(webViewSingleEmail)
        // The built-in WebView menu is off, so a mouse right-click passes the check in
        // showWebContextMenu and gets this view's own menu.
        webViewSingleEmail.isContextMenuEnabled = false

        MailUtils.setupTextArea(textAreaQuickReply)

        with(webViewSingleEmail.engine) {
            // Scripts in mail content do not run; copySelectedText turns scripting on only for the
            // moment it reads the selection.
            isJavaScriptEnabled = false
            loadWorker.stateProperty().addListener(WebLoadStateListener(this@EmailView))
            // Any navigation of the page changes the location; linkLocationChanged opens that
            // address outside the view and reloads the mail body, skipping blank locations.
            locationProperty().addListener { observable, oldValue, newValue -> linkLocationChanged(observable, oldValue, newValue) }
        }
        hyperlinkHub.listeners.add(hyperlinkListener)
        // Hooks the link dispatcher onto each page load so links in newly loaded content reach
        // hyperlinkListener.
        webViewSingleEmail.engine.loadWorker.stateProperty().addListener(WebViewLinkHook(hyperlinkHub, webViewSingleEmail))

        webViewSingleEmail.setOnContextMenuRequested { showWebContextMenu(layout, it) }

        with(tableColumnFrom) {
            // Every column's cell value is the whole message, so the cell factories can draw from
            // any of its fields.
            this.setCellValueFactory { f -> SimpleObjectProperty<MailMessage>(f.value) }
            prefWidth = PropertyUtils.getDoubleProperty("emailsinglecol1width", 200.0)
            setCellFactory() {SenderTableCell() as TableCell<MailMessage, MailMessage>}
        }

        with(tableColumnDate) {
            this.setCellValueFactory { f -> SimpleObjectProperty<MailMessage>(f.value) }
            prefWidth = PropertyUtils.getDoubleProperty("emailsinglecol3width", 200.0)
            setCellFactory() {DateTableCell(layout) as TableCell<MailMessage, MailMessage>}
            // Sorting by date compares internalDate in milliseconds, so ascending order puts the
            // oldest message first.
            comparator = Comparator.comparingLong { mm: MailMessage -> mm.internalDate.time }
        }

        with(tableColumnSubject) {
            this.setCellValueFactory { f -> SimpleObjectProperty<MailMessage>(f.value) }
            setCellFactory() {EmptyCell() as TableCell<MailMessage, MailMessage>}
            // The subject width follows the table width minus the other two widths and 100 px;
            // with a 900 px table and both widths at 200 it gets 400. The two widths are read once
            // here, so only table resizing updates the binding.
            prefWidthProperty().bind(tableViewEmails.widthProperty().subtract(tableColumnFrom.prefWidth).subtract(tableColumnDate.prefWidth).subtract(100))
        }

        tableColumnFrom.widthProperty().addListener { observable, oldValue, newValue ->
            PropertyUtils.setDoubleProperty("emailsinglecol1width", newValue.toDouble())
        }
        tableColumnDate.widthProperty().addListener { observable, oldValue, newValue ->
            PropertyUtils.setDoubleProperty("emailsinglecol3width", newValue.toDouble())
        }

        // Multiple selection lets the list context menu act on several messages at once.
        tableViewEmails.selectionModel.selectionMode = SelectionMode.MULTIPLE
        tableViewEmails.setOnContextMenuRequested { showListContextMenu(layout, it) }
        tableViewEmails.selectionModel.selectedItemProperty().addListener(selectionListener)

        // The date column's sort direction is stored as a boolean, true for DESCENDING, and read
        // back below and in applySortOrder.
        tableColumnDate.sortTypeProperty().addListener { observable, oldValue, newValue ->
            PropertyUtils.setBooleanValue("emailrelrevsort", newValue ==  TableColumn.SortType.DESCENDING)
        }
        if (PropertyUtils.getBooleanProperty("emailrelrevsort", false)) {
            tableColumnDate.setSortType(TableColumn.SortType.DESCENDING)
        }

        // The placeholder offers to add the email list pane when the modular layout has none, and
        // otherwise to bring the existing one forward.
        if (!ModularLayoutView.isHasView("emailslist")) {
            tableViewEmails.placeholder = DialogUtils.createVBox(5, Label(layout.bundle.getString("emailpanemissing")), DialogUtils.createButton(layout.bundle.getString("addemailpane")) { addEmailPaneClicked(layout) })
        } else {
            tableViewEmails.placeholder = DialogUtils.createVBox(5, Label(layout.bundle.getString("pleaseselectemailinemailpane")), DialogUtils.createButton(layout.bundle.getString("showemailpane")) { showEmailPaneClicked(layout) })
        }

        // The divider position is stored under emailsplitpos, starting at 0.25 of the height or
        // width.
        PropertyUtils.createSplitPaneHeader(splitPaneEmail, "emailsplitpos", 0.25)

        // The attachments list starts detached; showMessage creates a MailAttachmentsView for it,
        // and a null message detaches it again.
        splitPaneEditorAttachments.items.remove(listViewAttachments)

        // Registers through a weak wrapper and then applies the current group once, because the
        // listener fires only on later changes.
        threadValue.addListener(WeakChangeListener<MailMessageGroup>(threadChangeListener))
        setEmailThread(threadValue.value)

        MailManager.mailChangeNotifier.addListener(mailMessageListener)

        // Only inherit the items from the mail-only mode.
        if (!displayMode.isShowRelatedEmails) {
            // In a mode without related emails the first item of splitPaneEmail is removed for
            // good; setting the display mode later does not bring it back.
            splitPaneEmail.items.removeAt(0)
        }

        // Shortcut-key combinations: R fires the reply button and shows the combination in its
        // tooltip, L opens the label menu when label chips exist, and W hides the window only when
        // it is a PopOver.
        shortcuts = HashMap<KeyCombination, Runnable>()
        with(KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN)) {
            shortcuts.put(this, Runnable { buttonReply.fire() })
            buttonReply.tooltip = Tooltip("${buttonReply.text} ${getDisplayText()}")
        }
        with(KeyCodeCombination(KeyCode.L, KeyCombination.SHORTCUT_DOWN)) {
            shortcuts.put(this) { labelChips?.showLabelMenu() }
        }
        with(KeyCodeCombination(KeyCode.W, KeyCombination.SHORTCUT_DOWN)) {
            shortcuts.put(this) {
                if (buttonReply.scene.window is PopOver) {
                    buttonReply.scene.window.hide()
                }
            }
        }
        // Bound to the button's scene property so the accelerators are installed whenever the view
        // is put into a scene; showMessage also copies them into the current scene.
        Utils.bindAccelerators(buttonReply.sceneProperty(), shortcuts)

        // Each Redrawable reruns when one of the listed property keys changes: the header colour,
        // button visibility and font settings.
        PropertyUtils.registerRedrawListener(columnHeaderPrefs, "emailcolheader")
        PropertyUtils.registerRedrawListener(buttonPrefs, "emailvdelbutton", "emailvtrashbutton")
        PropertyUtils.registerRedrawListener(fontPrefs, "emailfonts", "emailfontscale", "dbdisfontimprovements")
    }

    /**
     * @param useSeenLabels whether the message may be marked as read automatically.
     */
    internal fun showMessage(message: MailMessage?, useSeenLabels: Boolean) {
        // A running download for a different message id is cancelled; the same id keeps running,
        // and a null message always cancels it, since StringUtils.equals(id, null) is false for a
        // non-null id.
        if (contentLoader != null && !StringUtils.equals(contentLoader!!.mailMessage.messageId, message?.messageId)) {
            contentLoader!!.markCancelled()
            contentLoader = null
        }

        renderState.reset()

        // From here on, the change dispatcher listens only to the displayed message; null detaches
        // it.
        changeDispatcher.setSource(message?.get_changedListeners())

        // With emailalwaysimages set, images are allowed; otherwise only when the sender is in the
        // allowed-sender cache, and never for a null message.
        imagesAllowed = if (!PropertyUtils.getBooleanProperty("emailalwaysimages", false)) {message?.let { MailManager.store.imageAllowedEmails.isImageDownloadAllowed(it.mailFrom) } ?: false} else {true}
        if (message != null) {
            displayedMessage = message
            showHeader(message)
            // The accelerators are copied only when the reply button is already in a scene;
            // otherwise the binding from init installs them later.
            if (buttonReply.sceneProperty().value != null) {
                buttonReply.sceneProperty().value.accelerators.putAll(shortcuts)
            }
            // Plain-text bodies are converted to HTML first, so emoji replacement, inline image
            // resolution by message pk and prepareHtml always work on HTML.
            htmlContent = EmojiRenderer.replaceEmojiInHtml(if (message.bodyHtml != null) {
                message.bodyHtml } else {StringFormatter.plainTextToHtml(message.bodyPlain)
            })
            htmlContent = DialogUtils.resolveInlineImages(htmlContent, message.pk)
            htmlContent = DialogUtils.prepareHtml(htmlContent, webViewSingleEmail, layout.bundle)
            // For a message not yet downloaded, selectionChanged starts MailContentLoader instead,
            // and the related list waits for it.
            if (message.isContentDownloaded) {
                // Only show the related emails immediately if the mail has been downloaded.
                loadRelatedEmails()
            }
            // The previous attachments view is cancelled and its loader thread interrupted before
            // a new one is created, so an older message cannot fill the list.
            attachmentLoader?.let { al ->
                al.cancelled = true
                al.loaderThread?.let { it.interrupt() }
            }
            attachmentLoader = MailAttachmentsView(listViewAttachments, listViewAttachments, message, layout, null, splitPaneEditorAttachments, "emailviewersplitpos", 0.8, false, false, false, true, null)
        } else {
            // With no message, the header and attachments are cleared and the body becomes an
            // empty div, so refreshBody shows a blank page.
            vBoxEmailHeader.children.clear()
            splitPaneEditorAttachments.items.remove(listViewAttachments)
            htmlContent = "<div></div>"
            displayedMessage = null
        }
        refreshBody()

        // Only a stored (pk not 0), downloaded, unseen message is marked automatically, and only
        // when the caller allows it; showSelectedEmail passes false.
        if (useSeenLabels && message != null && message.isContentDownloaded && !message.seen && message.pk != 0) {
            // Mark as read after the configured delay if the message is still displayed.
            val integer: Int = PropertyUtils.getIntegerProperty("emailautomarkread", 3)
            // The delay is in seconds: the default 3 gives 3000 ms, and 0 or a negative value
            // turns automatic marking off.
            if (integer > 0) {
                TimerManager.scheduleKeyedDelayed(timerLock, Runnable {
                    // Identity with displayedMessage at fire time means that switching to another
                    // message or to none before the delay ends skips the marking.
                    if (message === displayedMessage) {
                        // markReadState changes controls, so it is moved to the JavaFX thread.
                        Platform.runLater {
                            markReadState(true)
                        }
                    }
                }, 1000 * integer.toLong())
            }
        }
    }

    /**
     * Both showMessage and selectionChanged may call this for the same message; relatedLoaded lets
     * only the first call per thread load, and setEmailThread resets it.
     */
    private fun loadRelatedEmails() {
        // Don't reload the current message again.
        if (relatedLoaded == false && displayMode.isShowRelatedEmails) {
            relatedLoaded = true
            // Cancels the previous load's flag before creating a new one, so only this load may
            // update the table.
            relatedActive.set(false)
            progressLoadRelated.progress = 0.0
            progressLoadRelated.isVisible = true
            val property = SimpleBooleanProperty(true)
            relatedActive = property
            // The selection is read on the JavaFX thread before the task is submitted; the worker
            // only ever uses this captured value.
            val selectedItem = tableViewEmails.selectionModel.selectedItem
            val reverseSort = PropertyUtils.getBooleanProperty("emailrelrevsort", false)
            relatedExecutor.submit {
                // The callback reports progress as a float from 0 to 1; each report is moved to
                // the JavaFX thread, where it updates the bar and restores the selection and
                // scroll position.
                val list: ObservableList<MailMessage>? = MailManager.loadRelatedEmails(selectedItem, property) {
                    Platform.runLater {
                        progressLoadRelated.progress = it.toDouble()
                        // The bar hides at 1 only for the current load, so a superseded load
                        // reaching its end cannot hide the bar of a newer one.
                        if (it >= 1f && property.get()) {
                            progressLoadRelated.isVisible = false
                        }
                        tableViewEmails.selectionModel.selectedItem ?: run {
                            tableViewEmails.selectionModel.select(selectedItem)
                        }
                        tableViewEmails.scrollTo(selectedItem)
                    }
                }
                Platform.runLater {
                    // The finished list is applied only if no newer load has started; the
                    // selection listener is detached while the items are replaced and the old
                    // selection restored, so showMessage is not triggered again.
                    if (property.get()) {
                        tableViewEmails.selectionModel.selectedItemProperty().removeListener(selectionListener)
                        showRelatedList(list)
                        applySortOrder()
                        tableViewEmails.selectionModel.select(selectedItem)
                        tableViewEmails.scrollTo(selectedItem)
                        tableViewEmails.selectionModel.selectedItemProperty().addListener(selectionListener)
                    }
                }
            }
        }
    }

    /**
     * A null list empties the table; for a real list the weak scroll listener is attached and
     * threadEventListener is registered on the store's change notifier.
     */
    private fun showRelatedList(list: ObservableList<MailMessage>?) {
        tableViewEmails.setItems(list)
        applySortOrder()
        list?.let {
            it.addListener(WeakListChangeListener<MailMessage>(scrollToSelectionListener))
            MailManager.store.changeNotifier.addListener(threadEventListener)
        }
    }

    /**
     * Apply the default sort order in the loaded list.
     */
    private fun applySortOrder() {
        // Sorting is applied only when descending order was saved; otherwise the list keeps the
        // order it came in.
        if (PropertyUtils.getBooleanProperty("emailrelrevsort", false)) {
            tableColumnDate.sortType = TableColumn.SortType.DESCENDING
            tableViewEmails.sortOrder.setAll(tableColumnDate)
        }
    }

    fun refreshBody() {
        // The setting is a percentage: 100 gives scale 1.0 and 125 gives 1.25.
        webViewSingleEmail.fontScale = PropertyUtils.getIntegerProperty("emailfontscale", 100).toDouble() / 100.0
        // A meeting cancellation is checked before an invitation; both replace the web body and
        // attachments with a special pane built from the displayed message.
        if (isMeetingCancellation(displayedMessage)) {
            DialogUtils.setVisibleManaged(specialContentPane, true)
            DialogUtils.setVisibleManaged(splitPaneEditorAttachments, false)
            specialContentPane.children.setAll(MeetingCancellationPane(displayedMessage!!, layout))
        } else if (isCalendarInvitation(displayedMessage)) {
            DialogUtils.setVisibleManaged(specialContentPane, true)
            DialogUtils.setVisibleManaged(splitPaneEditorAttachments, false)
            specialContentPane.children.setAll(CalendarInvitationPane(displayedMessage!!.bodyHtml, layout))
        } else {
            DialogUtils.setVisibleManaged(specialContentPane, false)
            DialogUtils.setVisibleManaged(splitPaneEditorAttachments, true)
            // Mail fonts are applied to the prepared HTML, and the result goes through toAsciiHtml
            // before loading; a null htmlContent loads an empty string.
            val s = htmlContent?.let {MailUtils.applyEmailFonts(it)} ?: ""
            webViewSingleEmail.engine.loadContent(MailUtils.toAsciiHtml(s))
        }
    }

    private fun isMeetingCancellation(message: MailMessage?): Boolean {
        // The explicit null check keeps a message without a type out of both special panes.
        return message != null && message.mailType != null && message.mailType == MailMessage.Type.MEETING_CANCELLATION
    }

    private fun isCalendarInvitation(message: MailMessage?): Boolean {
        return message != null && message.mailType != null && message.mailType == MailMessage.Type.CALENDAR_INVITATION
    }

    private fun showHeader(message: MailMessage) {
        // The header is cleared and restyled before the mode check, so with headers disabled it
        // stays empty but coloured.
        vBoxEmailHeader.children.clear()
        applyHeaderStyle()
        if (!displayMode.isShowEmailHeaders) {
            return
        }
        if (SceneStyler.isModernTheme()) {
            showModernHeader(message)
            return
        }
        // In the classic grid, labels go in column 0, values in 1, the avatar in 2 and the action
        // buttons in 3.
        val gp = GridPane()
        gp.padding = Insets(5.0)
        gp.hgap = 15.0
        gp.vgap = 5.0
        vBoxEmailHeader.children.add(gp)
        var row = 0
        Utils.addToGrid(gp, createNoWrapLabel(layout.bundle.getString("mailFrom")), 0, 0)
        Utils.addToGrid(gp, DialogUtils.addAddressMenu(Label(MailUtils.formatAddresses(message.mailFrom)), layout), 1, 0)
        row++
        Utils.addToGrid(gp, createNoWrapLabel(layout.bundle.getString("mailTo")), 0, 1)
        Utils.addToGrid(gp, DialogUtils.addAddressMenu(createWrappedLabel(MailUtils.formatAddresses(message.mailTo)), layout), 1, 1)
        // Reply-To is shown only when it is set and differs from From; this row is placed at fixed
        // row 2, while the rows after it use the counter.
        if (!StringUtils.isBlank(message.mailReplyTo) && !StringUtils.equals(message.mailFrom, message.mailReplyTo)) {
            row++
            Utils.addToGrid(gp,createNoWrapLabel(layout.bundle.getString("mailReplyTo")), 0, 2)
            Utils.addToGrid(gp, Utils.fillWidth(Utils.allowShrinking(DialogUtils.addAddressMenu(Label(MailUtils.formatAddresses(message.mailReplyTo)), layout), 0.0)), 1, 2)
        }
        if (!StringUtils.isBlank(message.mailCc)) {
            row++
            Utils.addToGrid(gp, createNoWrapLabel(layout.bundle.getString("mailCc")), 0, row)
            Utils.addToGrid(gp, Utils.fillWidth(Utils.allowShrinking(DialogUtils.addAddressMenu(createLinkLabel(MailUtils.formatAddresses(message.mailCc)), layout), 0.0)), 1, row)
        }
        if (!StringUtils.isBlank(message.mailBcc)) {
            row++
            Utils.addToGrid(gp, createNoWrapLabel(layout.bundle.getString("mailBcc")), 0, row)
            Utils.addToGrid(gp, Utils.fillWidth(Utils.allowShrinking(DialogUtils.addAddressMenu(createLinkLabel(MailUtils.formatAddresses(message.mailBcc)), layout), 0.0)), 1, row)
        }
        // Row trace: From 0 and To 1; with Reply-To and Cc present the counter reaches 3 for Cc,
        // so the subject lands on row 4.
        row++
        Utils.addToGrid(gp, createNoWrapLabel(layout.bundle.getString("subject")), 0, row)
        var subjectRegion: Region = DialogUtils.addCopyMenu(DialogUtils.createTextRegion(message.subject, Font.font(14.0), null, false, true), layout, message.subject)
        // A non-default priority is shown as its enum ordinal in a label before the subject.
        if (message.emailPriority != null && message.emailPriority != EmailPriority.DEFAULT) {
            val prioLabel = Label("Prio ${message.emailPriority.ordinal}")
            prioLabel.styleClass.add("prioLabel")
            Utils.fillWidth(subjectRegion)
            subjectRegion = HBox(5.0, prioLabel, subjectRegion).apply { alignment = Pos.CENTER_LEFT }
        }
        Utils.addToGrid(gp, Utils.fillWidth(Utils.allowShrinking(subjectRegion, 0.0)), 1, row)

        // Show the labels if there are any.
        val labels: List<MailLabel> = MailManager.store.labelLinks.getLabels(message)
        // The label chips are built only when the message has labels; labelChips is what the L
        // shortcut opens.
        if (labels.size > 0) {
            Utils.addToGrid(gp, Label(layout.bundle.getString("labels")), 0, ++row)
            val up = HBox(5.0)
            labelChips = MailLabelsBox(labels, message, up, null, layout, false)
            Utils.addToGrid(gp, up, 1, row)
        }

        // Show the mailing list with an unsubscribe button if available.
        if (MailListHeaders.hasListHeaders(message)) {
            Utils.addToGrid(gp, createNoWrapLabel(layout.bundle.getString("mailinglist")), 0, ++row)
            val up = HBox(5.0).apply { alignment = Pos.CENTER_LEFT }

            up.children.add(createLinkLabel(MailListHeaders.getListAddress(message)).apply {
                tooltip = Tooltip(MailListHeaders.getListHeaders(message)).apply {
                    isWrapText = true
                    maxWidth = 600.0
                }
                minWidth = 0.0
                maxWidth = Double.MAX_VALUE
                HBox.setHgrow(this, Priority.ALWAYS)
            })

            // Check the "Unsubscribe" header.
            val unsubscribeLink = MailListHeaders.extractContactLink(message.mailListUnsubscribe)
            // The unsubscribe button appears only when a contact link can be extracted from the
            // List-Unsubscribe value.
            if (!StringUtils.isBlank(unsubscribeLink)) {
                up.children.add(Button(layout.bundle.getString("mailunsubscribe")).apply {
                    minWidth = Double.NEGATIVE_INFINITY
                    setOnAction { confirmUnsubscribe(unsubscribeLink!!) }
                })
            }
            Utils.addToGrid(gp, Utils.fillWidth(Utils.allowShrinking(up, 0.0)), 1, row)
        }

        // Editing as a draft is offered only when one of the message's labels is a draft folder.
        val canEditDraft = labels.stream().anyMatch{it.isDraftFolder}
        // Add the picture.
        val view = ImageView()
        // The picture area is dropped when no picture is found, so it adds nothing to the reader's minimum width.
        val imageStack = StackPane(view).apply { alignment = Pos.CENTER; minWidth = 0.0 }
        view.fitWidth = 64.0
        view.fitHeight = 64.0
        gp.children.add(imageStack)
        // The avatar sits in column 2 from row 0, spanning as many rows as the row counter holds.
        GridPane.setConstraints(imageStack, 2, 0, 1, row)

        // Load the sender's avatar; remove the picture area if none is found.
        loadAvatar(message, view) { gp.children.remove(imageStack) }

        // Add the action buttons.
        val up = VBox(5.0)
        // The classic header always offers the image menu button, even when images are already
        // allowed.
        val actions = createImageMenuButton(message)
        up.children.add(actions)
        // Exactly one of mark-unread or mark-read is shown, chosen by the current seen state;
        // markReadState rebuilds the header so the button flips.
        if (displayedMessage!!.seen) {
            val unreadBtn = Button(layout.bundle.getString("markunread"))
            unreadBtn.setOnAction { markReadState(false) }
            up.children.add(unreadBtn)
        } else {
            val readBtn = Button(layout.bundle.getString("markread"))
            readBtn.setOnAction { markReadState(true) }
            up.children.add(readBtn)
        }

        val hb = HBox(5.0).apply { minWidth = Double.NEGATIVE_INFINITY }
        if (isArchivable()) {
            val button = Button(layout.bundle.getString("archive"))
            button.setOnAction { archiveMessage() }
            hb.children.add(button)
        }

        if (PropertyUtils.getBooleanProperty("emailvtrashbutton", false)) {
            val trashBtn = Button(layout.bundle.getString("trash"))
            trashBtn.setOnAction { trashMessage() }
            hb.children.add(trashBtn)
        }

        if (PropertyUtils.getBooleanProperty("emailvdelbutton", false)) {
            val deleteBtn = Button(layout.bundle.getString("delete"))
            deleteBtn.setOnAction { deleteMessage() }
            hb.children.add(deleteBtn)
        }

        // The row of archive, trash and delete buttons is added only when at least one of them is
        // present.
        if (hb.children.size > 0) {
            up.children.add(hb)
        }

        if (canEditDraft) {
            val editButton = Button(layout.bundle.getString("editdraft"))
            editButton.setOnAction { openDraft() }
            up.children.add(editButton)
        }

        gp.children.add(up)
        // The action column spans two rows more than the row counter.
        GridPane.setConstraints(up, 3, 0, 1, row+2)
    }

    private fun showModernHeader(message: MailMessage) {
        // Cleared first so the image permission actions cannot hide a notice left over from an
        // earlier header.
        imageNotice = null
        val labels = MailManager.store.labelLinks.getLabels(message)
        val root = VBox().apply { styleClass.add("mail-header-modern") }
        vBoxEmailHeader.children.add(root)

        // The plain sender name falls back to an empty string, which avatarInitial turns into "?".
        val senderName = StringUtils.defaultString(MailUtils.formatAddressesPlain(message.mailFrom))
        val senderEmail = extractEmail(message.mailFrom)
        val actions = createActionButtons(labels.stream().anyMatch{it.isDraftFolder})
        val senderIdentity = VBox(1.0).apply {
            minWidth = 0.0
            alignment = Pos.CENTER_LEFT
            HBox.setHgrow(this, Priority.ALWAYS)
            children.add(DialogUtils.addSenderMenu(Label(senderName), senderEmail, layout).apply { styleClass.add("mail-sender-name") })
            // The address line is added only when it differs from the displayed name ignoring
            // case, so a bare address is not shown twice.
            if (senderEmail != null && !StringUtils.equalsIgnoreCase(senderEmail, senderName)) {
                children.add(DialogUtils.addAddressMenu(Label(senderEmail), layout).apply { styleClass.add("mail-meta") })
            }
        }
        root.children.add(HBox(12.0, createAvatar(message, senderName), senderIdentity, actions).apply { alignment = Pos.CENTER_LEFT })

        val subjectLabel =
            DialogUtils.addCopyMenu(
                DialogUtils.createTextRegion(
                    message.subject,
                    Font.font(Font.getDefault().family, FontWeight.BOLD, 17.0),
                    null,
                    false,
                    true,
                ),
                layout,
                message.subject,
            )
        if (message.emailPriority != null && message.emailPriority != EmailPriority.DEFAULT) {
            val priority = Label("Prio ${message.emailPriority.ordinal}").apply { styleClass.add("prioLabel") }
            HBox.setHgrow(subjectLabel, Priority.ALWAYS)
            root.children.add(HBox(5.0, priority, subjectLabel).apply { alignment = Pos.CENTER_LEFT })
        } else {
            root.children.add(subjectLabel)
        }

        // These full address rows are collapsible; updateDetailsLink shows or hides them as
        // headerExpanded changes.
        val details = GridPane().apply {
            styleClass.add("mail-details")
            hgap = 12.0
            vgap = 4.0
        }
        var row = 0
        row = addHeaderRow(details, row, "mailFrom", DialogUtils.addAddressMenu(createWrappedLabel(MailUtils.formatAddresses(message.mailFrom)), layout))
        row = addHeaderRow(details, row, "mailTo", DialogUtils.addAddressMenu(createWrappedLabel(MailUtils.formatAddresses(message.mailTo)), layout))
        if (!StringUtils.isBlank(message.mailReplyTo) && !StringUtils.equals(message.mailFrom, message.mailReplyTo)) {
            row = addHeaderRow(details, row, "mailReplyTo", DialogUtils.addAddressMenu(createWrappedLabel(MailUtils.formatAddresses(message.mailReplyTo)), layout))
        }
        if (!StringUtils.isBlank(message.mailCc)) {
            row = addHeaderRow(details, row, "mailCc", DialogUtils.addAddressMenu(createWrappedLabel(MailUtils.formatAddresses(message.mailCc)), layout))
        }
        if (!StringUtils.isBlank(message.mailBcc)) {
            row = addHeaderRow(details, row, "mailBcc", DialogUtils.addAddressMenu(createWrappedLabel(MailUtils.formatAddresses(message.mailBcc)), layout))
        }

        val labelBox = if (labels.isEmpty()) null else HBox(5.0)
        labelBox?.let { labelChips = MailLabelsBox(labels, message, it, null, layout, false) }
        // Labels stay visible under the summary line when any label is not an inbox folder; if all
        // are inbox labels, they go inside the collapsible details.
        val showLabelsInDetails = labels.stream().anyMatch { !it.isInboxFolder }
        if (labelBox != null && !showLabelsInDetails) {
            addHeaderRow(details, row, "labels", labelBox)
        }

        val detailsLink = Hyperlink().apply { minWidth = Double.NEGATIVE_INFINITY }
        val updateDetailsLink = Runnable {
            detailsLink.text = layout.bundle.getString(if (headerExpanded) "mailheaderless" else "mailheaderdetails")
            DialogUtils.setVisibleManaged(details, headerExpanded)
        }
        detailsLink.setOnAction {
            headerExpanded = !headerExpanded
            updateDetailsLink.run()
        }
        // Run once so the link text and the details visibility match headerExpanded before
        // anything is clicked.
        updateDetailsLink.run()

        // The summary line shows the plain To list with the full list in a tooltip, the details
        // link, a growing spacer and the date pushed to the right edge.
        root.children.addAll(
            HBox(
                10.0,
                Label("${layout.bundle.getString("mailTo")} ${StringUtils.defaultString(MailUtils.formatAddressesPlain(message.mailTo))}").apply {
                    styleClass.add("mail-meta")
                    minWidth = 0.0
                    Tooltip.install(this, Tooltip(StringUtils.defaultString(MailUtils.formatAddresses(message.mailTo))))
                },
                detailsLink,
                Region().apply { HBox.setHgrow(this, Priority.ALWAYS) },
                Label(formatDate(message)).apply { styleClass.add("mail-meta"); minWidth = Double.NEGATIVE_INFINITY },
            ).apply { alignment = Pos.CENTER_LEFT },
            details,
        )
        if (labelBox != null && showLabelsInDetails) {
            root.children.add(labelBox)
        }

        val notices = FlowPane(8.0, 8.0)
        // The blocked-images notice is shown only when images are not allowed and the HTML body
        // actually references a remote image.
        if (!imagesAllowed && remoteImagePattern.matcher(StringUtils.defaultString(message.bodyHtml)).find()) {
            val blockedImagesButton = createImageMenuButton(message)
            blockedImagesButton.styleClass.add("mail-notice-button")
            imageNotice = createNoticeBox(
                Label(layout.bundle.getString("mailheaderimagesblocked")),
                blockedImagesButton,
            )
            notices.children.add(imageNotice)
        }
        if (MailListHeaders.hasListHeaders(message)) {
            val listId = MailListHeaders.getListAddress(message)
            val listText = layout.bundle.getString("mailinglist")
            // The list id is appended to the label only when it is neither blank, nor URL-like,
            // nor a mailto address.
            val listLabel = Label(if (StringUtils.isBlank(listId) || listId.contains("://") || StringUtils.startsWithIgnoreCase(listId, "mailto:")) listText else "$listText: $listId").apply {
                tooltip = Tooltip(MailListHeaders.getListHeaders(message)).apply {
                    isWrapText = true
                    maxWidth = 600.0
                }
            }
            val children = mutableListOf<Node>(listLabel)
            val unsubscribeLink = MailListHeaders.extractContactLink(message.mailListUnsubscribe)
            if (!StringUtils.isBlank(unsubscribeLink)) {
                children.add(Button(layout.bundle.getString("mailunsubscribe")).apply {
                    styleClass.add("mail-notice-button")
                    minWidth = Double.NEGATIVE_INFINITY
                    setOnAction { confirmUnsubscribe(unsubscribeLink!!) }
                })
            }
            notices.children.add(createNoticeBox(*children.toTypedArray()))
        }
        // The notices row is added only when it holds at least one notice.
        if (!notices.children.isEmpty()) {
            root.children.add(notices)
        }
    }

    private fun createNoticeBox(vararg children: Node): HBox =
        HBox(6.0, *children).apply {
            alignment = Pos.CENTER_LEFT
            styleClass.add("mail-notice")
        }

    private fun addHeaderRow(details: GridPane, row: Int, resourceKey: String, value: Region): Int {
        val label = createNoWrapLabel(layout.bundle.getString(resourceKey))
        label.styleClass.add("mail-meta")
        // Top alignment keeps each label level with the first line of a wrapped, multi-line value.
        GridPane.setValignment(label, VPos.TOP)
        Utils.addToGrid(details, label, 0, row)
        Utils.addToGrid(details, Utils.fillWidth(Utils.allowShrinking(value, 0.0)), 1, row)
        // Returns the next free row, so callers can chain rows by assigning the result.
        return row + 1
    }

    private fun createAvatar(message: MailMessage, senderName: String): StackPane {
        // Fixed at 40 by 40 so the avatar circle keeps its size whatever the header's layout does.
        val pane = StackPane().apply {
            styleClass.add("mail-avatar")
            minWidth = 40.0
            minHeight = 40.0
            prefWidth = 40.0
            prefHeight = 40.0
            maxWidth = 40.0
            maxHeight = 40.0
        }
        pane.children.add(Label(avatarInitial(senderName)).apply { styleClass.add("mail-avatar-initial") })
        val image = ImageView().apply {
            fitWidth = 40.0
            fitHeight = 40.0
            // A circle centred at 20,20 with radius 20 fills the 40 px image box exactly.
            clip = Circle(20.0, 20.0, 20.0)
        }
        // The initial letter stays until an image arrives, then the circular image replaces it;
        // the empty failure callback keeps the initial.
        image.imageProperty().addListener { _, _, value -> if (value != null) pane.children.setAll(image) }
        loadAvatar(message, image) {}
        return pane
    }

    private fun createActionButtons(canEditDraft: Boolean): HBox {
        val buttons = HBox(2.0).apply {
            alignment = Pos.CENTER_RIGHT
            minWidth = Double.NEGATIVE_INFINITY
        }
        if (canEditDraft) {
            // Same conditions as the classic header's buttons; trash and delete pass danger as
            // true, which adds the danger style class.
            buttons.children.add(createIconButton("M12 20h9 M16.5 3.5a2.12 2.12 0 0 1 3 3L7 19l-4 1 1-4L16.5 3.5z", "editdraft", false) { openDraft() })
        }
        if (displayedMessage!!.seen) {
            buttons.children.add(createIconButton("M4 4h16a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z M22 7l-8.99 5.73a2 2 0 0 1-2.02 0L2 7", "markunread", false) { markReadState(false) })
        } else {
            buttons.children.add(createIconButton("M21.2 8.4c.5.38.8.97.8 1.6v10a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V10a2 2 0 0 1 .8-1.6l8-6a2 2 0 0 1 2.4 0l8 6z M22 10l-8.97 5.7a1.94 1.94 0 0 1-2.06 0L2 10", "markread", false) { markReadState(true) })
        }
        if (isArchivable()) {
            buttons.children.add(createIconButton("M21 8v13H3V8 M1 3h22v5H1z M10 12h4", "archive", false) { archiveMessage() })
        }
        if (PropertyUtils.getBooleanProperty("emailvtrashbutton", false)) {
            buttons.children.add(createIconButton("M3 6h18 M19 6v14a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V6 M8 6V4a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2 M10 11v6 M14 11v6", "trash", true) { trashMessage() })
        }
        if (PropertyUtils.getBooleanProperty("emailvdelbutton", false)) {
            buttons.children.add(createIconButton("M3 6h18 M19 6v14a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V6 M8 6V4a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2 M10 11l4 4 M14 11l-4 4", "delete", true) { deleteMessage() })
        }
        return buttons
    }

    private fun createIconButton(path: String, resourceKey: String, danger: Boolean, action: Runnable): Button {
        val name = layout.bundle.getString(resourceKey)
        // The shape is drawn at 80 percent; wrapping it in a Group sizes the button to the scaled
        // shape, since a Group's bounds include its children's transforms.
        val svgPath = SVGPath().apply {
            content = path
            styleClass.add("mail-icon-shape")
            scaleX = 0.8
            scaleY = 0.8
        }
        return Button().apply {
            graphic = Group(svgPath).also { group ->
                if (path == "M3 6h18 M19 6v14a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V6 M8 6V4a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2 M10 11v6 M14 11v6" || path == "M3 6h18 M19 6v14a2 2 0 0 1-2 2H7a2 2 0 0 1-2-2V6 M8 6V4a2 2 0 0 1 2-2h4a2 2 0 0 1 2 2v2 M10 11l4 4 M14 11l-4 4") {
                    group.translateY = -1.0
                }
            }
            // The localized name is used both as the tooltip and as the accessible text, since the
            // button itself has no text.
            tooltip = Tooltip(name)
            accessibleText = name
            styleClass.add("mail-icon-button")
            if (danger) styleClass.add("danger")
            setOnAction { action.run() }
        }
    }

    private fun formatDate(message: MailMessage): String {
        // Prefers internalDate and falls back to the date parsed from the header; with no date or
        // no settings the result is empty.
        val time = message.internalDate ?: message.mailDateAsDate
        return if (time != null && layout.settings != null) {
            val settings = layout.settings
            "${layout.settings.getDateFormat().format(time)} ${settings.getTimeFormat().format(time)}"
        } else ""
    }

    private fun extractEmail(sender: String?): String? {
        if (StringUtils.isBlank(sender)) return null
        return try {
            // A header with several addresses yields the first; a header that does not parse
            // yields null instead of an exception.
            InternetAddress.parse(sender).takeIf { it.isNotEmpty() }?.get(0)?.address
        } catch (e: AddressException) {
            null
        }
    }

    private fun avatarInitial(name: String): String {
        var index = 0
        // Walks by code point so characters outside the basic plane are neither split nor skipped;
        // for "(42) Team" the '(' is skipped and "4" is returned, and a name with no letter or
        // digit gives "?".
        while (index < name.length) {
            val character = name.codePointAt(index)
            if (Character.isLetterOrDigit(character)) return String(Character.toChars(character)).uppercase(Locale.getDefault())
            index += Character.charCount(character)
        }
        return "?"
    }

    private fun loadAvatar(message: MailMessage, imageView: ImageView, onFailure: Runnable) {
        // The lookup runs on the io scheduler, and its result, an Observable with one ImageLink or
        // an error, is delivered to avatarLoaded on the JavaFX thread; a throw inside the callable
        // goes to the error consumer.
        Single.fromCallable<Observable<ImageLink>> {
            val addresses = if (message.getMailFrom() != null) {
                InternetAddress.parse(message.getMailFrom())
            } else {
                arrayOf<InternetAddress>()
            }
            // Only the first parsed address is looked up; an empty or missing From skips both
            // services and ends with NotFoundException.
            if (addresses.isNotEmpty()) {
                val mail = addresses[0].address
                if (PropertyUtils.getBooleanProperty("emailpicweb", true)) {
                    // Both caches are per view and map the address to a found image; failed
                    // lookups are not stored, so they are tried again for each message.
                    if (picasaAvatars.containsKey(mail)) {
                        return@fromCallable Observable.just(picasaAvatars[mail])
                    } else {
                        try {
                            var response = HttpClientFactory.getClient().newCall(Request.Builder()
                                        .url("https://picasaweb.google.com/data/entry/api/user/" + URLEncoder.encode(mail, "utf-8") + "?alt=json")
                                        .build()).execute()
                            // An unsuccessful answer only closes the body and moves on to the
                            // Gravatar lookup.
                            if (!response.isSuccessful) {
                                response.body()?.let { it.close() }
                            } else {
                                response.body()?.let {
                                    val om = ObjectMapper()
                                    // Unknown JSON fields are ignored, so only the fields mapped
                                    // by PicasaEntry have to match.
                                    om.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                                    val e = om.readValue(it.charStream(), PicasaEntry::class.java)
                                    it.close()
                                    val picasaurl = e.entry.thumbnail.t!!
                                    // Now get the image.
                                    response = HttpClientFactory.getClient().newCall(Request.Builder().url(picasaurl).build()).execute()
                                    response.body()?.let {
                                        if (response.isSuccessful) {
                                            val image = Image(it.byteStream())
                                            it.close()
                                            val link = ImageLink(image, URI.create(e.entry.author[0].uri.t!!))
                                            picasaAvatars[mail] = link
                                            return@fromCallable Observable.just(link)
                                        }
                                    }
                                    // Once the entry has been read, a failed thumbnail fetch ends
                                    // the lookup here with NotFoundException, and the Gravatar
                                    // lookup is not tried.
                                    return@fromCallable Observable.error(NotFoundException())
                                }
                            }
                        } catch (e: IOException) {
                            Logger.getGlobal().warning("Picasaweb: ${e.localizedMessage}")
                        }
                    }
                }
                if (PropertyUtils.getBooleanProperty("emailgravatar", true)) {
                    if (gravatarAvatars.containsKey(mail)) {
                        return@fromCallable Observable.just(gravatarAvatars[mail])
                    } else {
                        // Gravatar keys images by the MD5 hex of the trimmed, lower-cased address;
                        // s=64 asks for 64 px and d=404 makes a missing avatar come back as an
                        // HTTP error instead of a default image.
                        val response = HttpClientFactory.getClient().newCall(Request.Builder().url("https://www.gravatar.com/avatar/" + CalendarData.md5Hex(mail.trim { it <= ' ' }.lowercase(Locale.getDefault())) + "?s=64&d=404").build()).execute()
                        if (response.isSuccessful) {
                            response.body()?.let {
                                val image = Image(it.byteStream())
                                it.close()
                                val link = ImageLink(image, URI.create("https://www.gravatar.com/" + CalendarData.md5Hex(mail.trim { it <= ' ' }.lowercase(Locale.getDefault()))))
                                gravatarAvatars[mail] = link
                                return@fromCallable Observable.just(link)
                            }
                        } else {
                            // A non-success answer, including the 404 for a missing avatar, falls
                            // through to NotFoundException after the body is closed; an I/O
                            // exception here is not caught and reaches the error consumer.
                            response.body()?.close()
                        }
                    }
                }
            }
            Observable.error(NotFoundException())
        }.subscribeOn(Schedulers.io())
                .observeOn(JavaFxScheduler.platform())
                .subscribe(Consumer { avatarLoaded(imageView, onFailure, it) }, Consumer<Throwable> { onFailure.run() })

    }

    private fun createImageMenuButton(newValue: MailMessage): SplitMenuButton {
        val image = SplitMenuButton()
        image.minWidth = Double.NEGATIVE_INFINITY
        image.text = layout.bundle.getString("loadimages")
        // The button's main action and the first menu item both allow images for this message
        // only.
        image.setOnAction { allowImagesOnce() }
        var mi = MenuItem(layout.bundle.getString("loadimages"))
        mi.setOnAction { allowImagesOnce() }
        image.items.add(mi)
        mi = MenuItem(layout.bundle.getString("alwaysdisplayimagesfrom") + " " + newValue.getMailFrom())
        mi.setOnAction{ alwaysLoadImagesFrom (false)}
        image.items.add(mi)
        // Also load the full e-mail address.
        try {
            var emailaddress = ""
            if ((newValue.getMailFrom() != null) && !StringUtils.equals(InternetAddress(newValue.getMailFrom()).address.also { emailaddress = it }, newValue.getMailFrom())) {
                mi = MenuItem(layout.bundle.getString("alwaysdisplayimagesfrom") + " " + emailaddress)
                mi.setOnAction { alwaysLoadImagesFrom(true) }
                image.items.add(mi)
            }
        }catch (e: AddressException) {e.printStackTrace()}
        mi = MenuItem(layout.bundle.getString("alwaysloadimages"))
        mi.setOnAction { alwaysLoadImages() }
        image.items.add(mi)
        return image
    }

    private fun isArchivable(): Boolean {
        // Archiving is offered only for Google or Google-IMAP accounts and only while the message
        // carries an inbox label.
        val account = MailManager.store.accounts.findByPk(displayedMessage!!.fkMailAccount)
        if (account != null && (account.accountType == MailAccount.MailAccountType.GOOGLE || account.accountType == MailAccount.MailAccountType.GOOGLE_IMAP)) {
            if (MailUtils.hasInboxLabel(MailManager.store.labelLinks.getLabels(displayedMessage!!))) {
                return true
            }
        }
        return false
    }

    private fun archiveMessage() {
    // The message is queued for upload, the active mail list is cleared, and the thread and the
    // view are emptied; setEmailThread(null) also hides the window when hideWhenEmpty is set.
    MailManager.markForUpload(Collections.singletonList(displayedMessage))
    layout.actionsManager.setActiveMailList(null as MailListView?)
    setEmailThread(null)
    showMessage(null, true)
    }

    private fun trashMessage() {
        // The stored instance is looked up by pk before deletion, and the thread is cleared in the
        // callback passed to deleteMessages.
        MailManager.deleteMessages(Collections.singletonList(MailManager.store.messages.findByPk(displayedMessage!!.pk)), layout, scene.window) {
            setEmailThread(null)
        }
    }

    private fun deleteMessage() {
        MailManager.deleteMessages(Collections.singletonList(MailManager.store.messages.findByPk(displayedMessage!!.pk)), layout, scene.window) {
            setEmailThread(null)
        }
    }

    private fun openDraft() {
        // Works on currentMessage, the table selection, and does nothing when there is none.
        MailComposeLauncher.openMessageCopy(currentMessage ?: return, layout)
    }

    private fun createLinkLabel(text: String?): Label {
        val label = Label(text)
        // The wrapping tooltip holds the full text, so a long address list can still be read when
        // the label is cut short.
        val tooltip = Tooltip(text)
        tooltip.isWrapText = true
        tooltip.maxWidth = 500.0
        label.tooltip = tooltip
        return label
    }

    private fun confirmUnsubscribe(link: String) {
        val alert = Alert(Alert.AlertType.CONFIRMATION)
        // The dialog gets an owner only when the view is in a window, so it can also open while
        // the view is detached.
        if (scene != null && scene.window != null) {
            alert.initOwner(scene.window)
        }
        alert.title = layout.bundle.getString("confirmation")
        alert.headerText = StringFormatter.format(layout.bundle.getString("reallyunsubscribemailinglist"), link)
        val result = alert.showAndWait()
        if (result.isPresent && result.get() == ButtonType.OK) {
            try {
                // mailto links go to the opener that can start a mail composer; other schemes go
                // to the system browser, and a malformed link that URI.create rejects leads to the
                // warning below.
                val uri = URI.create(link)
                if (StringUtils.equalsIgnoreCase("mailto", uri.scheme)) {
                    Browser.openURLWithSystemBrowserOrMailComposer(uri, layout)
                    return
                }
                Browser.openURLWithSystemBrowser(uri)
            } catch (e: IllegalArgumentException) {
                val warning = Alert(Alert.AlertType.WARNING)
                if (scene != null && scene.window != null) {
                    warning.initOwner(scene.window)
                }
                warning.title = layout.bundle.getString("warning")
                warning.headerText = layout.bundle.getString("nounsubscribelinkfound")
                warning.showAndWait()
            }
        }
    }

    private fun markReadState(read: Boolean) {
        // Requires a displayed message; the header is rebuilt at once so the read/unread button
        // shows the new state.
        MailManager.markSeen(Collections.singletonList(displayedMessage), read)
        showHeader(displayedMessage!!)
    }

    private fun <T : Region> unshrinkable(region: T): T {
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the minimum width equals the preferred
        // width and the label is never ellipsized.
        region.minWidth = Double.NEGATIVE_INFINITY
        return region
    }

    private fun createNoWrapLabel(title: String?): Label {
        return unshrinkable(Label(title))
    }

    private fun createWrappedLabel(text: String?): Label {
        val label = Label(text)
        label.isWrapText = true
        return label
    }

    private fun applyHeaderStyle() {
        // -fx-base is set from the colour property in hex, and the background follows
        // -fx-background, which JavaFX derives from that base.
        vBoxEmailHeader.setStyle("-fx-base:#" + DialogUtils.toHex(PropertyUtils.getIntColorProperty("emailcolheader", PropertyUtils.darkGrayColor)) + ";-fx-background-color:-fx-background")
    }

    private fun allowImagesOnce() {
        // Clears the global always-load setting and allows images for the current message alone;
        // the next showMessage recomputes imagesAllowed.
        PropertyUtils.setBooleanValue("emailalwaysimages", false)
        imagesAllowed = true
        DialogUtils.setVisibleManaged(imageNotice, false)
        refreshBody()
    }

    private fun alwaysLoadImagesFrom(fullAddress: Boolean) {
        PropertyUtils.setBooleanValue("emailalwaysimages", false)
        // Add to the allowed list.
        val allowedEmails: ImageDownloadAllowedEmailCache = MailManager.store.imageAllowedEmails
        // Without fullAddress the raw From header is stored as it stands; if parsing fails, the
        // raw header is used instead.
        var emailaddress = currentMessage!!.mailFrom
        // Extract the full e-mail address.
        if (fullAddress && (emailaddress != null)) {
            try {
                emailaddress = InternetAddress(emailaddress).address
            } catch (e1: AddressException) {
                e1.printStackTrace()
            }
        }
        // Added only when not already allowed, so repeated clicks create no duplicate entries.
        if (!allowedEmails.isImageDownloadAllowed(emailaddress)) {
            allowedEmails.items.add(MailImageDownloadAllowedEmail(emailaddress))
        }
        // Allow to display the current message.
        imagesAllowed = true
        DialogUtils.setVisibleManaged(imageNotice, false)
        refreshBody()
    }

    override fun getXMLFilename(): String {
        // The layout resource loaded for this view; its controls fill the lateinit fields above.
        return "/com/prilelia/desktop/controller/emailview.fxml"
    }

    /** Shows the message again, e.g. after a display setting changed, without marking it read. */
    fun showSelectedEmail(message: MailMessage?) = showMessage(message, false)

    fun setEmailThread(thread: MailMessageGroup?) {
        // Listeners are told first, even when the group has not changed the selected message.
        emailThreadListener.notifyListeners(thread)
        thread?.let {
            // The table is reloaded only when no message is current, the group has no selection,
            // or its selection differs from the current message; otherwise the loaded list stays.
            if ((currentMessage == null) || it.selectedMessage == null || !currentMessage!!.isEqualTo(it.selectedMessage!!)) {
                // Reset so that the next showMessage or selectionChanged loads the related list
                // again.
                relatedLoaded = false
                showRelatedList(it.getMessages())
                // Select the group's message, otherwise the last entry, and scroll to it.
                it.selectedMessage?.let {
                    tableViewEmails.selectionModel.select(it)
                    tableViewEmails.scrollTo(it)
                } ?: run {
                    // Without a group selection the last row is used: 5 items give index 4.
                    with(tableViewEmails.items.size - 1) {
                        tableViewEmails.scrollTo(this)
                        tableViewEmails.selectionModel.select(this)
                    }
                }
            }
        } ?: run {
            // A null group empties the table; with hideWhenEmpty the whole window is hidden as
            // well.
            showRelatedList(null)
            if (hideWhenEmpty) {
                tableViewEmails.scene.window.hide()
            }
        }
    }

    override fun leaveView() {
        super.leaveView()
        threadValue.removeListener(threadChangeListener)
    }

    override fun canBeClosed(u: FutureResult<Boolean?>) {
        // Reports right away that the view may close; nothing here is left to save.
        u.finished(true)
    }

    override fun setIsInPopUpWindow(`is`: Boolean) {
    }

    fun onQuickReply(event: ActionEvent?) {
        // Each quick reply starts from an empty text and takes focus so the user can type at once.
        textAreaQuickReply.text = ""
        DialogUtils.setVisibleManaged(paneQuickReply, true)
        textAreaQuickReply.requestFocus()
    }

    fun onQuickSend(event: ActionEvent?) {
        // The wait overlay is shown before the send thread starts and covers the view until the
        // result comes back.
        panePleaseWait.isVisible = true
        vBoxPleaseWait.isVisible = true
        Thread {
            try {
                // The reply goes to the table's selected message, with the text read when the
                // thread runs.
                MailManager.reply(tableViewEmails.selectionModel.selectedItem, textAreaQuickReply.text)
                Platform.runLater {
                    vBoxPleaseWait.isVisible = false
                    imageViewCheckmark.isVisible = true
                    // On success the checkmark shows for two seconds, then the overlay and the
                    // quick reply pane close.
                    TimerManager.scheduleKeyedDelayed(
                        this, {
                            Platform.runLater {
                                imageViewCheckmark.isVisible = false
                                panePleaseWait.isVisible = false
                                DialogUtils.setVisibleManaged(paneQuickReply, false)
                            }
                        }, 2000L
                    )
                }
            } catch (e: Exception) {
                // On failure the overlay is hidden but the quick reply pane and its text stay, so
                // the user can try again.
                DialogUtils.showException("Quick Send", e)
                Platform.runLater {
                    panePleaseWait.isVisible = false
                }
            }
        }.start()
    }

    fun onQuickDiscard(event: ActionEvent?) {
        DialogUtils.setVisibleManaged(paneQuickReply, false)
    }

    fun onReply(event: ActionEvent?) {
        // Reply and reply-all differ only in the last flag and use the table's selected message,
        // not displayedMessage.
        MailComposeLauncher.composeMail(tableViewEmails.selectionModel.selectedItem, layout, false)
    }

    fun onReplyAll(event: ActionEvent?) {
        MailComposeLauncher.composeMail(tableViewEmails.selectionModel.selectedItem, layout, true)
    }

    fun onForward(event: ActionEvent?) {
        val mm = tableViewEmails.selectionModel.selectedItem
        MailUtils.openForwardComposer(layout, mm, mm.fkMailAccount, true)
    }

    fun onForwardWithoutImages(event: ActionEvent?) {
        val mm = tableViewEmails.selectionModel.selectedItem
        // Differs from onForward only in passing false as the last argument.
        MailUtils.openForwardComposer(layout, mm, mm.fkMailAccount, false)
    }

    fun onReplySend(event: ActionEvent?) {
        // Sends on the calling thread and hides the editor afterwards.
        MailManager.reply(tableViewEmails.selectionModel.selectedItem, htmlEditor.htmlText)
        DialogUtils.setVisibleManaged(paneHtmlEditor, false)
    }

    fun onReplyCancel(event: ActionEvent?) {
        DialogUtils.setVisibleManaged(paneHtmlEditor, false)
    }

    fun onStructure(event: ActionEvent?) {
        // Requires a current message; its subject becomes the dialog title.
        DialogUtils.openDialog(currentMessage!!.subject, "/com/prilelia/desktop/controller/mailstructure.fxml", layout, ConfigureMailControllerListener(this), true)
    }

    fun onActions(event: ActionEvent) {

    }

    fun onPrint(event: ActionEvent?) {
        try {
            // A FoundationException from printing is shown as a localized no-printer error after
            // the stack trace.
            PrintHtmlUtilsHolder.print(currentMessage, buttonPrint.scene.window, layout)
        } catch (an: FoundationException) {
            an.printStackTrace()
            DialogUtils.showError(layout.bundle.getString("noprintererror"), layout.bundle, null)
        }
    }

    fun onSave(event: ActionEvent?) {
        val t = FileChooserHelper().apply {
            // The chooser remembers its directory under emailsaveemldir and offers only .eml
            // files; cancelling returns null and nothing is written.
            initialDirKey = "emailsaveemldir"
            setTitle(layout.bundle.getString("save"))
            fileChooser.getExtensionFilters().add(FileChooser.ExtensionFilter(layout.bundle.getString("emlfile") + " (*.eml)", "*.eml"))
        }
        t.showSaveDialog(buttonSave.scene.window)?.let { result ->
            DialogUtils.runWithProgress(layout, layout.bundle.getString("savingDots"), StringFormatter.format(layout.bundle.getString("savingFile"), result.name), buttonSave.scene.window) { controller, stage ->
                try {
                    val out = FileOutputStream(result)
                    val m: MailMessage = displayedMessage!!
                    // The message is written by the adapter of its own account; an I/O error is
                    // shown in an exception dialog.
                    MailManager.getAdapter(MailManager.store.accounts.findByPk(m.fkMailAccount)!!).writeMessage(m, out)
                    out.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                    DialogUtils.showException("Email View Save", e)
                }
            }
        }
    }

    private fun alwaysLoadImages() {
        // Sets the global flag, so showMessage allows images for every later message as well.
        PropertyUtils.setBooleanValue("emailalwaysimages", true)
        imagesAllowed = true
        DialogUtils.setVisibleManaged(imageNotice, false)
        refreshBody()
    }

    private fun avatarLoaded(imageView: ImageView, onFailure: Runnable, it: Observable<ImageLink>) {
        try {
            // The Observable is already complete, so blockingGet returns at once; an error
            // Observable or an empty one throws and leads to onFailure.
            val image = it.singleOrError().blockingGet()
            imageView.image = image.image
            // Clicking the avatar opens the profile or author URI stored with the image.
            imageView.setOnMouseClicked { openAvatarLink(image, it) }
        } catch (e: Exception) {
            onFailure.run()
        }
    }

    private fun openAvatarLink(image: ImageLink, it: MouseEvent) {
        try {
            Browser.openURL(image.uri.toString(), image.uri.toString())
        } catch (e: IOException) {
            e.printStackTrace()
            DialogUtils.showException("Open URL", e)
        }
    }

    /**
     * Called when the selected e-mail in the list changes.
     *
     * @param layout
     * @param newValue The newly selected MailMessage
     */
    private fun selectionChanged(layout: ViewContext, newValue: MailMessage?) {
        // Null selections and reselection of the current message are ignored, so reloading the
        // list does not redisplay or re-mark the same mail.
        if (newValue != null && (currentMessage == null || !newValue.isEqualTo(
                currentMessage!!
            ))
        ) {
            layout.actionsManager.setActiveMailList(null as MailListView?)
            showMessage(newValue, true)
            // currentMessage is set only after showMessage, which is why the mark-as-read timer
            // compares against displayedMessage.
            currentMessage = newValue
            if (!newValue.isContentDownloaded) {
                // Download the content of the message in the background.
                progressLoadMail.isVisible = true
                // A message without content is downloaded on its own thread; showMessage cancels
                // this loader when another message is shown.
                contentLoader = MailContentLoader(this, newValue)
                val t = Thread(contentLoader)
                t.start()
            } else {
                loadRelatedEmails()
            }
        }
    }

    private fun threadValueChanged(
        value: javafx.beans.value.ObservableValue<*>,
        b1: MailMessageGroup?,
        b2: MailMessageGroup?): Unit {
        setEmailThread(b2)
    }

    private fun addEmailPaneClicked(layout: ViewContext): Unit {
        layout.actionsManager.addEmailsListPane()
        // Once the pane exists, the button placeholder is replaced by a plain hint to select an
        // email there.
        tableViewEmails.placeholder = Label(layout.bundle.getString("pleaseselectemailinemailpane"))
    }

    private fun showEmailPaneClicked(layout: ViewContext): Unit {
        layout.actionsManager.showView("emailslist")
    }

    private fun showListContextMenu(layout: ViewContext, it: ContextMenuEvent): Unit {
        val selectedEmails = tableViewEmails.selectionModel.selectedItems
        // The menu works on the live selection list and opens at the mouse's screen position; the
        // event is consumed so no other menu opens.
        MailContextMenu(layout, selectedEmails, tableViewEmails.scene.window, null, EmailListCallbackImpl(this, selectedEmails)).buildMenu().show(tableViewEmails, it.screenX, it.screenY)
        it.consume()
    }

    private fun showWebContextMenu(layout: ViewContext, it: ContextMenuEvent) {
        // Mouse requests go on only while the built-in menu is off; a keyboard request turns it
        // off so later mouse requests reach this menu too.
        if (!it.isKeyboardTrigger && webViewSingleEmail.isContextMenuEnabled) {
            return
        }
        if (it.isKeyboardTrigger) {
            webViewSingleEmail.isContextMenuEnabled = false
        }

        // A keyboard-triggered menu ignores the hovered link, because the pointer may be somewhere
        // else; the link is cleared so a later menu cannot reuse it.
        val link = if (it.isKeyboardTrigger) null else hoveredLink
        hoveredLink = null

        val contextMenu = ContextMenu()
        val cmc = MenuItem(layout.bundle.getString("copy"))
        cmc.setOnAction { copySelectedText(link) }

        val originalSourceItem = MenuItem(layout.bundle.getString("showoriginalsource"))
        originalSourceItem.setOnAction { showOriginalSource() }

        val cmdc = MenuItem(layout.bundle.getString("cancel"))
        // Choosing this item only closes the menu.
        cmdc.setOnAction { }

        contextMenu.items.addAll(cmc, SeparatorMenuItem(), originalSourceItem, SeparatorMenuItem(), cmdc)
        contextMenu.show(webViewSingleEmail, it.screenX, it.screenY)
        it.consume()
    }

    private fun copySelectedText(link: String?) {
        if (!StringUtils.isBlank(link)) {
            DialogUtils.copyToClipboard(link)
            return
        }
        // The previous scripting state is restored in finally, so even a failing script leaves
        // JavaScript as it was; an empty selection copies nothing.
        val scriptingWasEnabled = webViewSingleEmail.engine.isJavaScriptEnabled
        try {
            webViewSingleEmail.engine.isJavaScriptEnabled = true
            val selected = webViewSingleEmail.engine.executeScript("(window.getSelection && window.getSelection().toString()) || ''")?.toString() ?: ""
            if (!StringUtils.isBlank(selected)) {
                DialogUtils.copyToClipboard(selected)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            webViewSingleEmail.engine.isJavaScriptEnabled = scriptingWasEnabled
        }
    }

    private fun linkLocationChanged(observable: javafx.beans.value.ObservableValue<*>, oldValue: String?, newValue: String?) {
        if (!StringUtils.isBlank(newValue)) {
            // Runs later on the JavaFX thread, opens the URL outside the view, and then reloads
            // the mail body so the WebView shows the mail and not the page it navigated to.
            Platform.runLater {
                Browser.openURLWithSystemBrowserOrMailComposer(URI.create(newValue), layout)
                refreshBody()
            }
        }
    }

    private fun showOriginalSource() {
        // The message is captured before submitting, so selecting another mail meanwhile does not
        // change which source is loaded.
        val message = displayedMessage
        if (message != null) {
            MailManager.executor.submit {
                loadOriginalSource(message)
            }
        }
    }

    private fun loadOriginalSource(message: MailMessage) {
        val source = try {
            val account = MailManager.store.accounts.findByPk(message.fkMailAccount)
            // Google accounts with a mail id are fetched through the API, whose raw field is
            // base64url and is decoded as UTF-8.
            val rawSource = if (account != null
                && (account.accountType == MailAccount.MailAccountType.GOOGLE_IMAP || account.accountType == MailAccount.MailAccountType.GOOGLE)
                && !StringUtils.isBlank(message.mailId)) {
                val response = GMailSyncAdapter(account, MailManager.store).fetchRemoteMessage(account, message.mailId)
                if (response != null && response.raw != null) {
                    String(Base64.getUrlDecoder().decode(response.raw), StandardCharsets.UTF_8)
                } else {
                    null
                }
            } else {
                null
            }
            // When that yields nothing, IMAP and Google-IMAP accounts read the raw message from
            // the server; any other account rebuilds a MIME message from the stored fields.
            rawSource
                ?: if (account != null && (account.accountType == MailAccount.MailAccountType.IMAP || account.accountType == MailAccount.MailAccountType.GOOGLE_IMAP)) {
                    val output = ByteArrayOutputStream()
                    IMAPSync(account, MailManager.store, layout.bundle).writeRawMessage(message, output)
                    output.toString(StandardCharsets.UTF_8.name())
                } else {
                    val mimeMessage = message.asJavaMailMessage(Session.getInstance(System.getProperties(), null)) as MimeMessage
                    val output = ByteArrayOutputStream()
                    mimeMessage.writeTo(output)
                    output.toString(StandardCharsets.UTF_8.name())
                }
        } catch (e: Exception) {
            // On any exception the dialog shows an error text in place of the source, so the user
            // always gets a dialog.
            e.printStackTrace()
            "Error loading original message: ${e.message}"
        }

        Platform.runLater {
            // Read-only, monospaced and unwrapped, so header lines and encoded parts keep their
            // original layout.
            val textArea = TextArea(source).apply {
                isEditable = false
                isWrapText = false
                style = "-fx-font-family: 'Monospaced'; -fx-font-size: 11px;"
                prefWidth = 900.0
                prefHeight = 700.0
            }
            val content = VBox(textArea).apply {
                padding = Insets(8.0)
            }
            DialogUtils.showNodeDialog(
                layout.bundle.getString("originalemail"),
                content,
                true,
                if (webViewSingleEmail.scene != null) webViewSingleEmail.scene.window else null,
            )
        }
    }

    /**
     * ONLY_EMAIL shows a single mail, e.g. an opened .eml file, without its related mails.
     */
    enum class DisplayMode(val isShowRelatedEmails: Boolean, val isShowEmailHeaders: Boolean) {
        /**
         * Both modes show the headers; only DEFAULT shows the related list.
         */
        DEFAULT(true, true),
        ONLY_EMAIL(false, true)
    }

    companion object {
        private val remoteImagePattern: Pattern = Pattern.compile("(?i)<img\\b[^>]*\\bsrc\\s*=\\s*[\"']?https?:|url\\(\\s*[\"']?https?:")
    }
}
