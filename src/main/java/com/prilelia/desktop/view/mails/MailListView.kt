/*
 * Shows the mails of the label chosen in the combo box, either one row per mail or one row per
 * thread. The two lists are stacked on each other, and reloadList makes one of them visible.
 * visibleMessages decides what is shown: it merges the mails of the folder's labels, or uses the
 * server search results when present. It then drops deleted and snoozed mails, applies the search
 * text and sorts newest first. Store changes, mail changes, the combo boxes, the search field and
 * a five-second snooze check all lead to reloadList, and the action buttons work on
 * selectedMessages.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.foundation.CalendarFilterListener
import com.prilelia.desktop.foundation.Callback3
import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.BaseSettings
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.MailStore
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.custom.ModuleBasePane
import com.prilelia.desktop.view.modularlayout.ViewContext
import java.util.Date
import java.util.concurrent.CountDownLatch
import javafx.animation.Animation
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.collections.FXCollections
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.scene.control.TextField
import javafx.scene.control.Tooltip
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyCodeCombination
import javafx.scene.input.KeyCombination
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.util.Duration

/**
 * The e-mail list module: the messages or threads of the label chosen in comboLabel, newest first,
 * filtered by the search text. Snoozed mails are left out until their snooze time has passed.
 */
class MailListView(context: ViewContext, baseSettings: BaseSettings?, private val settingsString: String?) :
        ModuleBasePane(context, baseSettings), MailMessageRemovalListener {

    val listViewMails = ListView<MailMessage>()
    val listViewThreads = ListView<MailThread>()
    /**
     * The list that matches the chosen display style; reloadList hides the other one.
     */
    val listView: Node get() = if (isThreads()) listViewThreads else listViewMails
    val comboLabel = ComboBox<MailLabel>()
    val comboDisplayStyle = ComboBox<DisplayStyle>(FXCollections.observableArrayList(*DisplayStyle.values()))
    val textFieldSearch = TextField()
    val buttonSearchServer = Button()
    val buttonArchive = Button()
    val buttonTrash = Button()
    /**
     * The E key with no modifier; its display text appears in the archive tooltip.
     */
    val archiveShortcut: KeyCombination = KeyCodeCombination(KeyCode.E)

    /** Search results from the server, shown instead of the label's mails until the search is cleared. */
    private var serverResults: List<MailMessage>? = null
    /**
     * The pks hidden by a snooze at the last call to visibleMessages, which snoozeTimer compares
     * with the current set.
     */
    private var activeSnoozes: Set<Int> = setOf()

    private val storeListener = CalendarFilterListener { DialogUtils.runOnFxThread { reloadList() } }
    private val mailListener = Callback3<MailMessage> { DialogUtils.runOnFxThread { reloadList() } }
    private val refresher = MailListRefresher(this)
    private val tooltipUpdater = MailListReloader(this)
    /**
     * Every five seconds the set of running snoozes is recomputed, and the list is reloaded only
     * when the set differs, e.g. when a snooze ends and its mail must reappear.
     */
    private val snoozeTimer = Timeline(KeyFrame(Duration.seconds(5.0), EventHandler<ActionEvent> { if (snoozedPks() != activeSnoozes) reloadList() }))

    init {
        styleClass.add("maillistview")
        MailLabelComboSetup.setupComboLabel(comboLabel)
        comboLabel.maxWidth = Double.MAX_VALUE
        // A different label discards the server results, which belong to the previous label.
        comboLabel.selectionModel.selectedItemProperty().addListener { _, _, _ -> serverResults = null; reloadList() }
        comboDisplayStyle.setCellFactory { DisplayStyleCell(this) }
        comboDisplayStyle.buttonCell = DisplayStyleCell(this)
        // The display style is read from and stored under the boolean property "emailshowthreads",
        // where true means threads.
        comboDisplayStyle.selectionModel.select(if (PropertyUtils.getBooleanProperty("emailshowthreads", false)) DisplayStyle.THREADS else DisplayStyle.MESSAGES)
        comboDisplayStyle.selectionModel.selectedItemProperty().addListener { _, _, style ->
            PropertyUtils.setBooleanValue("emailshowthreads", style == DisplayStyle.THREADS)
            reloadList()
        }
        textFieldSearch.promptText = programSettings.bundle.getString("search")
        // Only a blank text drops the server results, but the list is reloaded after every change
        // to the text.
        textFieldSearch.textProperty().addListener { _, _, text -> if (text.isNullOrBlank()) serverResults = null; reloadList() }
        textFieldSearch.addEventHandler(ActionEvent.ACTION, ServerSearchActionHandler<ActionEvent>(this))
        buttonSearchServer.text = programSettings.bundle.getString("searchonserver")
        buttonSearchServer.addEventHandler(ActionEvent.ACTION, ServerSearchHandler<ActionEvent>(this))
        buttonArchive.text = programSettings.bundle.getString("archive")
        buttonArchive.setOnAction { onArchive(it) }
        buttonTrash.text = programSettings.bundle.getString("trash")
        buttonTrash.setOnAction { onTrash(it) }

        // Both lists allow multiple selection, which selectedMessages and the actions rely on.
        listViewMails.selectionModel.selectionMode = SelectionMode.MULTIPLE
        listViewMails.setCellFactory { MessageCell(this) }
        listViewThreads.setCellFactory { ThreadCell(this) }
        listViewMails.setOnMouseClicked(MailListClickHandler<javafx.scene.input.MouseEvent>(this))
        listViewMails.setOnContextMenuRequested(MailListContextMenuHandler<javafx.scene.input.ContextMenuEvent>(this))
        listViewMails.setOnKeyPressed(MailListKeyHandler<javafx.scene.input.KeyEvent>(this))
        listViewMails.setOnDragDetected(MailDragHandler<javafx.scene.input.MouseEvent>(this, programSettings))
        // A selection change in either list updates the archive and trash buttons for the newly
        // selected item.
        listViewMails.selectionModel.selectedItemProperty().addListener { _, _, selected -> updateButtons(selected) }
        listViewThreads.selectionModel.selectionMode = SelectionMode.MULTIPLE
        listViewThreads.selectionModel.selectedItemProperty().addListener { _, _, selected -> updateButtons(selected) }

        HBox.setHgrow(comboLabel, Priority.ALWAYS)
        HBox.setHgrow(textFieldSearch, Priority.ALWAYS)
        // Both lists occupy the same space; reloadList switches their visibility instead of
        // swapping nodes.
        val lists = StackPane(listViewThreads, listViewMails)
        val box = VBox(4.0, HBox(4.0, comboLabel, comboDisplayStyle), HBox(4.0, textFieldSearch, buttonSearchServer),
                lists, HBox(4.0, buttonArchive, buttonTrash))
        VBox.setVgrow(lists, Priority.ALWAYS)
        AnchorPane.setTopAnchor(box, 0.0)
        AnchorPane.setRightAnchor(box, 0.0)
        AnchorPane.setBottomAnchor(box, 0.0)
        AnchorPane.setLeftAnchor(box, 0.0)
        children.add(box)

        MailManager.store.changeNotifier.addListener(storeListener)
        MailManager.mailChangeNotifier.addListener(mailListener)
        PropertyUtils.registerRedrawListener(refresher, "emaillistdesign", "emailsepbgcols", "emailsreadbold")
        PropertyUtils.registerRedrawListener(tooltipUpdater, "emaildelaction")
        snoozeTimer.cycleCount = Animation.INDEFINITE
        snoozeTimer.play()
        programSettings.actionsManager?.setActiveMailList(this)
        // Held weakly, so the folder tree can reach this list without keeping it alive.
        activeRef = java.lang.ref.WeakReference(this)

        // Selecting the label fires the combo listener registered above, which loads the list.
        selectInitialLabel()
        updateTooltips()
        updateButtons(null)
    }

    private fun selectInitialLabel() {
        val saved = settingsString?.toIntOrNull()
        // Tries the saved label pk (when it is not 0), then the unified inbox, then the first
        // inbox folder, then the first label; with no labels nothing is selected. A settings
        // string "12" picks the label with pk 12, and a non-number skips the first step.
        val label = comboLabel.items.firstOrNull { it.pk == saved && saved != 0 }
                ?: comboLabel.items.firstOrNull { it === MailManager.store.unifiedInboxLabel }
                ?: comboLabel.items.firstOrNull { it.isInboxFolder }
                ?: comboLabel.items.firstOrNull()
        comboLabel.selectionModel.select(label)
    }

    fun isThreads(): Boolean = comboDisplayStyle.selectionModel.selectedItem == DisplayStyle.THREADS

    private fun snoozedPks(): Set<Int> {
        val now = Date()
        // Only snoozes whose end date is still in the future hide their mail; ended snoozes and
        // those without a date hide nothing.
        return MailManager.store.snoozes.items.filter { it.untilDate != null && it.untilDate.after(now) }.map { it.fkMailMessage }.toSet()
    }

    /** The mails of the chosen label (or the server search results) that are not snoozed and match the search text. */
    fun visibleMessages(): List<MailMessage> {
        // Updating activeSnoozes here keeps the timer's comparison in step with what is shown.
        activeSnoozes = snoozedPks()
        val search = textFieldSearch.text?.trim()?.lowercase() ?: ""
        // Server results replace the label's mails entirely. Otherwise the mails of every label
        // that MailStore.labelsForFolder returns are merged, and distinct keeps a mail that
        // carries several of those labels only once.
        val messages = serverResults ?: MailStore.labelsForFolder(comboLabel.selectionModel.selectedItem)
                .flatMap { MailManager.store.messages.messagesForLabel(it) ?: listOf() }.distinct()
        return messages.filter { !it.deleted && !activeSnoozes.contains(it.pk) }
                .filter { search.isEmpty() || matches(it, search) }
                .sortedByDescending { it.internalDate ?: it.mailDateAsDate ?: Date(0) }
    }

    /**
     * A case-insensitive substring match on subject, sender, recipients and snippet; the search
     * text is already lowercased, and null fields never match.
     */
    private fun matches(message: MailMessage, search: String): Boolean =
        listOf(message.subject, message.mailFrom, message.mailTo, message.snippet).any { it?.lowercase()?.contains(search) == true }

    fun reloadList() {
        // Only the single focused mail is kept, and it is restored only in message mode.
        val selected = listViewMails.selectionModel.selectedItem
        val messages = visibleMessages()
        listViewThreads.isVisible = isThreads()
        listViewMails.isVisible = !isThreads()
        if (isThreads()) {
            // One row per key of account and threadId, falling back to messageId and then pk for
            // mails without a thread. distinctBy keeps the first, newest mail, so threads are
            // ordered by their latest mail. A thread unknown to the store gets a new MailThread
            // holding only the account and threadId.
            listViewThreads.items.setAll(messages.distinctBy { Pair(it.fkMailAccount, it.threadId ?: it.messageId ?: it.pk.toString()) }.map { m ->
                MailManager.store.threads.items.firstOrNull { it.fkMailAccount == m.fkMailAccount && it.threadId == m.threadId }
                        ?: MailThread().apply { fkMailAccount = m.fkMailAccount; threadId = m.threadId }
            })
        } else {
            listViewMails.items.setAll(messages)
            // The earlier selection is restored only if that mail is still visible.
            if (selected != null && messages.contains(selected)) {
                listViewMails.selectionModel.select(selected)
            }
        }
    }

    fun updateTooltips() {
        buttonArchive.tooltip = Tooltip("${programSettings.bundle.getString("archive")} (${archiveShortcut.displayText})")
        // An emaildelaction of 0 labels the trash button with "delete", and any other value with
        // "trash".
        buttonTrash.tooltip = Tooltip(programSettings.bundle.getString(
                if (PropertyUtils.getIntegerProperty("emaildelaction", 0) == 0) "delete" else "trash"))
    }

    private fun updateButtons(selected: Any?) {
        // The account comes from the selected mail or thread; with nothing selected it stays null
        // and the archive button is hidden.
        val accountPk = (selected as? MailMessage)?.fkMailAccount ?: (selected as? MailThread)?.fkMailAccount
        val account = accountPk?.let { MailManager.store.accounts.findByPk(it) }
        val hasArchive = account != null && MailUtils.findMailLabel(account.archiveFolderPkAndLabel, account) != null
        buttonArchive.isVisible = hasArchive
        // While unmanaged, the hidden button takes no room in its row.
        buttonArchive.isManaged = hasArchive
        buttonTrash.isDisable = selected == null
    }

    /** The selected mails; for a thread, all its mails in the list. */
    fun selectedMessages(): List<MailMessage> = if (isThreads()) {
        // A thread contributes every visible mail with its account and threadId, so one thread row
        // acts on all of its shown mails.
        listViewThreads.selectionModel.selectedItems.flatMap { thread ->
            visibleMessages().filter { it.fkMailAccount == thread.fkMailAccount && it.threadId == thread.threadId }
        }
    } else {
        // The selection is copied, so later selection changes do not alter the list being acted
        // on.
        ArrayList(listViewMails.selectionModel.selectedItems)
    }

    fun onArchive(event: ActionEvent?) {
        // Grouped by account because each account has its own archive label, and accounts without
        // one are skipped. E.g. two mails of account 1 and one mail of an account 2 that has no
        // archive label: only the first two are moved.
        for ((accountPk, messages) in selectedMessages().groupBy { it.fkMailAccount }) {
            val account = MailManager.store.accounts.findByPk(accountPk) ?: continue
            val archive = MailUtils.findMailLabel(account.archiveFolderPkAndLabel, account) ?: continue
            MailManager.assignLabel(messages, archive, true)
        }
        reloadList()
    }

    fun onTrash(event: ActionEvent?) {
        val messages = selectedMessages()
        if (messages.isNotEmpty()) {
            // reloadList is handed to deleteMessages as the runnable it takes.
            MailManager.deleteMessages(messages, programSettings, scene.window, Runnable { reloadList() })
        }
    }

    fun onDelete(event: ActionEvent?) {
        val messages = selectedMessages()
        if (messages.isNotEmpty()) {
            // Same as onTrash, but through deleteMessagesPermanently.
            MailManager.deleteMessagesPermanently(messages, programSettings, scene.window, Runnable { reloadList() })
        }
    }

    /** Searches the chosen label on the server of its account for the search text. */
    fun onSearchOnServer() {
        // Nothing happens without a chosen label and a non-blank search text.
        val text = textFieldSearch.text?.trim() ?: return
        val label = comboLabel.selectionModel.selectedItem ?: return
        if (text.isEmpty()) return
        val labels = MailStore.labelsForFolder(label)
        DialogUtils.execute {
            val found = ArrayList<MailMessage>()
            // Folders are searched one after another; a failing folder shows its error, and the
            // search goes on with the rest.
            for (folder in labels) {
                val account = MailManager.store.accounts.findByPk(folder.fkMailAccount) ?: continue
                try {
                    // The adapter fills the list later and runs the callback when the search is done.
                    val done = CountDownLatch(1)
                    val matches = MailManager.getAdapter(account).searchMessages(text, folder, Runnable { done.countDown() })
                    // Blocks until the adapter's runnable counts the latch down, so matches is
                    // read only after the search reports it is done.
                    done.await()
                    found.addAll(matches)
                } catch (e: Exception) {
                    e.printStackTrace()
                    DialogUtils.runOnFxThread { DialogUtils.showError(e) }
                }
            }
            DialogUtils.runOnFxThread {
                // The combined matches of all folders replace the list until the label changes or
                // the search text is cleared.
                serverResults = found
                reloadList()
            }
        }
    }

    override fun removeListItem(message: MailMessage) {
        // Removes the mail from the message list only; the thread list changes on the next
        // reloadList.
        listViewMails.items.remove(message)
    }

    /**
     * The selected label's pk, which selectInitialLabel reads back when the module is created
     * again.
     */
    override fun getSettingsString(): String? = comboLabel.selectionModel.selectedItem?.pk?.toString()

    override fun getNodeName(viewContext: ViewContext): String = viewContext.bundle.getString("emails")

    override fun getXMLFilename(): String? = null

    companion object {
        /**
         * JvmStatic lets Java code call MailListView.setupComboLabel directly.
         */
        @JvmStatic
        fun setupComboLabel(comboLabel: ComboBox<MailLabel>) = MailLabelComboSetup.setupComboLabel(comboLabel)

        /**
         * Starts empty, and each constructor replaces it.
         */
        private var activeRef = java.lang.ref.WeakReference<MailListView>(null)

        /** The mail list created last, which the folder tree shows its folders in. */
        val active: MailListView? get() = activeRef.get()
    }
}
