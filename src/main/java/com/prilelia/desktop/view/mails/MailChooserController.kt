/*
 * Backs a dialog for picking one mail message. A label combo box, whose choice is persisted and
 * defaults to the label named "INBOX", selects which messages are shown, sorted by internal date
 * and filtered through the search field by SearchableListView. Listeners for label changes and
 * store change notifications are registered in initialize; the store listener is removed again
 * when the dialog window is hidden. A refresh submits a sync of the selected label to the mail
 * executor, and while the sync guard is set the progress indicator shows and the refresh button is
 * disabled.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.ProgramSettingsAware2
import com.prilelia.desktop.model.ProgramSettingsHolder
import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.network.mail.SyncOptions
import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.view.SearchableListView
import com.prilelia.desktop.view.modularlayout.ViewContext
import com.sun.javafx.collections.ObservableListWrapper
import java.net.URL
import java.util.Collections
import java.util.ResourceBundle
import javafx.application.Platform
import javafx.collections.FXCollections
import javafx.collections.transformation.SortedList
import javafx.fxml.FXML
import javafx.fxml.Initializable
import javafx.scene.control.Button
import javafx.scene.control.ComboBox
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.ProgressIndicator
import javafx.scene.control.TextField
import javafx.scene.layout.Pane
import javafx.stage.WindowEvent
import org.apache.commons.lang.StringUtils

class MailChooserController: ProgramSettingsAware2, Initializable {
    /**
     * Filled by setProgramSettings; the list cells read it through getProgramSettings, so it must
     * be set before any mail row is rendered.
     */
    private val programSettingsHolder = ProgramSettingsHolder()

    @FXML lateinit var comboLabel: ComboBox<MailLabel>
    @FXML lateinit var buttonRefresh: Button
    @FXML lateinit var textFieldSearch: TextField
    @FXML lateinit var listViewMails: ListView<MailMessage>
    @FXML lateinit var progressMailSync: ProgressIndicator

    private lateinit var autoSearchTextFieldListView: SearchableListView<MailMessage>
    var selectionListener: MailSelectionListener? = null
    /**
     * A single instance is kept so that the same object registered with the store can later be
     * removed.
     */
    private val mailListener = MailChooserChangeListener(this)

    override fun initialize(location: URL?, resources: ResourceBundle?) {
        MailListView.setupComboLabel(comboLabel)

        progressMailSync.visibleProperty().bind(MailManager.syncGuard)
        buttonRefresh.disableProperty().bind(MailManager.syncGuard)

        // If no label is named "INBOX", null is passed as the default selection.
        val selectedLabel = MailManager.store.labels.items
            .filter { StringUtils.equals(it.label, "INBOX") }

        PropertyUtils.bindComboBox(comboLabel, "emailchooserlabelpk",
                selectedLabel.firstOrNull(), MailLabelConverter())
        comboLabel.selectionModel.selectedItemProperty().addListener(MailChooserLabelListener(this))

        listViewMails.setCellFactory { createMailCell(this, it) }

        // Starts with an empty list and must be created before updateMailList runs, since that
        // call replaces the items right after.
        autoSearchTextFieldListView = SearchableListView(
            ObservableListWrapper(
                Collections.emptyList<MailMessage>()
            ),
            MailMessageTextProvider(),
            MailChooserSearchListener(this),
            this.textFieldSearch,
            this.listViewMails
        )

        updateMailList()

        MailManager.store.changeNotifier.addListener(mailListener)
        // The dialog's window gets the scene only after initialize; hiding it (by the X button or
        // by picking a mail) releases the listener.
        listViewMails.sceneProperty().flatMap { it.windowProperty() }.addListener { _, _, window ->
            window?.addEventHandler(WindowEvent.WINDOW_HIDDEN) { MailManager.store.changeNotifier.removeListener(mailListener) }
        }

        // Deferred with runLater so the focus request runs after initialization has finished.
        Platform.runLater { focusSearchField(this) }
    }

    internal fun updateMailList() {
        // With no label selected, or no messages found for it, an empty list is shown.
        val source = MailManager.store.messages.messagesForLabel(comboLabel.selectionModel.selectedItem)
                ?: FXCollections.emptyObservableList()
        // SortedList is a live view, so changes to the source list reach the list view without
        // another call.
        autoSearchTextFieldListView.setItems(SortedList(source, MailInternalDateComparator<MailMessage>()))
    }

    /**
     * The sync runs asynchronously; the list is rebuilt immediately from the current store
     * contents, not after the sync ends.
     */
    fun onRefresh() {
        MailManager.executor.submit { syncSelectedLabel(this) }
        updateMailList()
    }

    override fun setProgramSettings(programSettings: ViewContext) {
        this.programSettingsHolder.programSettings = programSettings
    }

    fun getProgramSettings(): ViewContext {
        return this.programSettingsHolder.programSettings
    }

    private fun createMailCell(controller: MailChooserController, view: ListView<MailMessage>): ListCell<MailMessage> {
        return object : ListCell<MailMessage>() {
            /**
             * Built lazily on the first non-empty update and reused for every later item shown in
             * this cell.
             */
            var panePair: Pair<MailListViewItem, Pane>? = null

            override fun updateItem(mailViewItem: MailMessage?, empty: Boolean) {
                super.updateItem(mailViewItem, empty)
                text = ""
                graphic = null

                if (!empty && mailViewItem != null) {
                    // the item view is created once per cell and reused
                    if (panePair == null) {
                        panePair = MailListViewItem.createItem(controller.getProgramSettings(), false)
                    }
                    panePair!!.first.setData(mailViewItem,
                        MailManager.store.labelLinks.getLabels(mailViewItem),
                        controller.getProgramSettings(), MailThread(), mailViewItem.fkMailAccount)
                    this.graphic = panePair!!.second.also { pane ->
                        pane.prefWidthProperty().bind(listView.widthProperty().add(-30))
                        pane.maxWidthProperty().bind(listView.widthProperty().add(-30))
                    }
                }
            }
        }
    }

    private fun focusSearchField(controller: MailChooserController) {
        controller.textFieldSearch.requestFocus()
    }

    /**
     * Does nothing when no label is selected; otherwise syncs only that label.
     */
    private fun syncSelectedLabel(controller: MailChooserController) {
        controller.comboLabel.selectionModel.selectedItem?.let { mailLabel ->
            MailManager.syncAll(syncParams =
                SyncOptions(mailLabel))
        }
    }
}
