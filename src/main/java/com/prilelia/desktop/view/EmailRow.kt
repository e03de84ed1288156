/*
 * Builds a row from the mail list item layout and fills it with the message whose message id is
 * linkedEmailContent. A message found in the local store is shown at once. Otherwise a progress
 * indicator is stacked on top while the message is fetched on an IO thread. The result is handled
 * back on the JavaFX thread, which removes the indicator and shows either the message or the
 * error. Clicks are handled by EmailRowClickHandler.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.mails.MailListViewItem
import com.prilelia.desktop.view.modularlayout.ViewContext
import io.reactivex.Single
import io.reactivex.rxjavafx.schedulers.JavaFxScheduler
import io.reactivex.schedulers.Schedulers
import javafx.fxml.FXMLLoader
import javafx.scene.control.ProgressIndicator
import javafx.scene.layout.Pane
import javafx.scene.layout.StackPane

/**
 * Shows a linked mail message. If the message is not in the local store, it is loaded
 * asynchronously while a progress indicator is shown.
 */
class EmailRow(val linkedEmailContent: String, val programSettings: ViewContext): StackPane() {
    /**
     * The message behind this row.
     */
    internal var mailMessage: MailMessage? = null

    private var listItem: MailListViewItem

    init {
        // The view context's bundle is passed so resource keys in the layout resolve.
        val fxmlLoader = FXMLLoader(javaClass.getResource("/com/prilelia/desktop/controller/maillistviewitem.fxml"), programSettings.bundle)
        val pane = fxmlLoader.load<Pane>()
        children.add(pane)
        // getController returns the controller only after load has run, so this must come after
        // it.
        listItem = fxmlLoader.getController<MailListViewItem>()

        listItem.removeLeftSpace()


        // Show it.
        val mailMessage = MailManager.store.messages.findByMessageId(null, linkedEmailContent)
        if(mailMessage != null) {
            // Fortunately I have it.
            showMessage(mailMessage)
        } else {
            // I have to load the message asynchronously and show a progressindicator when loading it.
            val progress = ProgressIndicator()
            children.add(progress)
            // A null return from fetchMessageById reaches the callback as an error, since RxJava
            // 2's fromCallable rejects null; observeOn moves the callback onto the JavaFX thread,
            // where nodes may be changed.
            Single.fromCallable { loadMessage(this) }.
                    subscribeOn(Schedulers.io()).
                    observeOn(JavaFxScheduler.platform()).
                    subscribe { result: MailMessage?, t: Throwable? ->
                        onMessageLoaded(progress, this, result, t)
                    }
        }

        onMouseClicked = EmailRowClickHandler(this)

    }

    private fun showMessage(message: MailMessage) {
        mailMessage = message
        listItem.setData(message, MailManager.store.labelLinks.getLabels(message), programSettings, MailThread(),
                message.fkMailAccount)
    }

    private fun loadMessage(row: EmailRow): MailMessage? {
        return MailManager.fetchMessageById(null, row.linkedEmailContent, null)
    }

    private fun onMessageLoaded(progress: ProgressIndicator, row: EmailRow, message: MailMessage?, t: Throwable?) {
        DialogUtils.removeFromParent(progress)
        // On failure the stack trace is printed and the list item shows the error, while
        // mailMessage stays null.
        if(t != null) {
            t.printStackTrace()
            listItem.showError(t)
        } else if(message != null) {
            row.showMessage(message)
        }
    }

}
