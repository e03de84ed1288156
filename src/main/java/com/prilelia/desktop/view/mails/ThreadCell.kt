/*
 * Shows each mail thread as a row built from an FXML entry layout, then fills the row in the
 * background. A worker thread queries the database for the thread's messages, sorts them with
 * InternalDateComparator, takes the first one and looks up its labels. Platform.runLater then
 * hands the result back to the JavaFX thread, which sets the entry's data. A new layout and a new
 * worker are created on every non-empty update.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.model.db.mails.MailLabelToMessage
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.InternalDateComparator
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.DatabaseAccess
import javafx.application.Platform
import javafx.fxml.FXMLLoader
import javafx.scene.control.ListCell
import javafx.scene.layout.Pane

/**
 * A [ListCell] that displays MailThread entries
 */
class ThreadCell(private val mailListView: MailListView) : ListCell<MailThread>() {

    private fun populateItem(mailListViewItem: MailListViewItem, lastMessage: MailMessage?,
                             labels: List<MailLabel>, mailListView: MailListView,
                             item: MailThread) {
        mailListViewItem.setData(lastMessage, labels, mailListView.programSettings, item,
                item.fkMailAccount, mailListView.comboLabel.selectionModel.selectedItem as MailLabel?,
                mailListView)
    }

    /**
     * Runs on a worker thread, so it does the database and label lookups itself and leaves setData
     * to the JavaFX thread.
     */
    private fun loadItemAsync(item: MailThread, mailListViewItem: MailListViewItem, mailListView: MailListView) {
        val originalFkMailAccount = item.fkMailAccount
        val originalThreadId = item.threadId
        val allMessages = DatabaseAccess.getInstance().findWhere(MailMessage::class.java,
                "fkMailAccount=? AND threadId=?", listOf(originalFkMailAccount, originalThreadId))
        // No messages gives a null message. Lists of two or more are sorted first, and element 0
        // is taken, so the comparator's order decides which message is used.
        val lastMessage = if (allMessages.isEmpty()) null else {
            if (allMessages.size > 1) {
                allMessages.sortWith(InternalDateComparator())
            }
            allMessages[0]
        }
        val labels = MailManager.store.labelLinks.getLabels(lastMessage)
        // setData updates controls, so it must run on the JavaFX application thread.
        Platform.runLater { populateItem(mailListViewItem, lastMessage, labels, mailListView, item) }
    }

    override fun updateItem(item: MailThread?, empty: Boolean) {
        super.updateItem(item, empty)
        // The text is cleared on every update, and the graphic is set only for non-empty cells.
        text = ""
        if (!empty) {
            val mailListViewItemLoader = FXMLLoader(javaClass.getResource(
                    "/com/prilelia/desktop/controller/maillistviewitem.fxml"),
                    mailListView.programSettings.bundle)
            val mailListViewItem: Pane = mailListViewItemLoader.load()
            // The entry's preferred and maximum widths both follow the list width minus 30 pixels.
            mailListViewItem.prefWidthProperty().bind(listView.widthProperty().add(-30))
            mailListViewItem.maxWidthProperty().bind(listView.widthProperty().add(-30))
            graphic = mailListViewItem
            val mailListViewItemController = mailListViewItemLoader.getController<MailListViewItem>()
            // The query runs on a new thread, so updateItem returns before the database work
            // finishes.
            Thread {
                loadItemAsync(item!!, mailListViewItemController, mailListView)
            }.start()
        }
    }
}
