/*
 * Shows the given mail messages as a vertical list, one item per message, in the same order. For
 * each message a controller and node pair comes from the item factory; the controller is filled
 * with the message, its labels from the mail store, a fresh MailThread and the message's account,
 * and then the node is appended.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailThread
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.view.mails.MailListViewItemFactory
import com.prilelia.desktop.view.modularlayout.ViewContext
import javafx.scene.layout.VBox

class MailListDialogPane(selectedEmails: List<MailMessage>, programSettings: ViewContext) : VBox() {

    init {
        // A height of -1 is USE_COMPUTED_SIZE, so the height follows the stacked items.
        setPrefSize(500.0, -1.0)

        for (mailMessage in selectedEmails) {
            val mailListViewItemPair = MailListViewItemFactory.createItem(programSettings, false)
            val controller = mailListViewItemPair.first;

            val mailStore = MailManager.store
            controller.setData(
                mailMessage,
                mailStore.labelLinks.getLabels(mailMessage),
                programSettings,
                MailThread(),
                mailMessage.fkMailAccount
            )
            children.add(mailListViewItemPair.second)
        }
    }
}
