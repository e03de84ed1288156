/*
 * Displays a sender address in a list cell. Alias addresses get a row with the name and email in
 * black and the owning account's name in small gray text on the right; other addresses are shown
 * as plain text.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailSenderAddress
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.PropertyUtils
import javafx.geometry.Insets
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.control.ListCell
import javafx.scene.layout.HBox
import javafx.scene.layout.Priority
import javafx.scene.paint.Color
import javafx.scene.text.Font

class SenderAddressCell : ListCell<MailSenderAddress>() {

    override fun updateItem(item: MailSenderAddress?, empty: Boolean) {
        super.updateItem(item, empty)
        // Non-empty cells are cleared as well, so a reused cell never keeps stale text or
        // graphics.
        if (empty) {
            text = ""
            graphic = null
            return
        } else {
            text = ""
            graphic = null
        }

        val senderAddress = item

        // A null item reaches the else branch and leaves the text null.
        if (senderAddress?.mailAlias != null) {
            val mailAccount = MailManager.store.accounts.findByPk(senderAddress.fkMailAccount)
            graphic = HBox(
                Label(senderAddress.nameAndEmail).apply { textFill = Color.BLACK },
                Label(mailAccount?.name)
                    .apply {
                        alignment = Pos.CENTER_RIGHT
                        maxWidth = Double.MAX_VALUE
                        textFill = Color.GRAY; font = Font.font(8.0)
                        padding = Insets(0.0,8.0,0.0,0.0)
                        // Visibility follows the boolean property created for the key
                        // "emailcomposershowaccountforalias".
                        visibleProperty().bind(PropertyUtils.createBooleanProperty("emailcomposershowaccountforalias", false, false))
                    }
            ).apply { alignment = Pos.CENTER; HBox.setHgrow(children[1], Priority.ALWAYS) }
        } else {
            text = senderAddress?.nameAndEmail
        }
    }


}
