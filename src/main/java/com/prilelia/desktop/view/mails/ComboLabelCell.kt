/*
 * Renders each mail label as its name followed by its account's name in parentheses, and shows
 * blank text for empty cells.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import javafx.scene.control.ListCell

/**
 * A [javafx.scene.control.ListCell] implementation that displays MailLabel objects.
 */
class ComboLabelCell : ListCell<MailLabel>() {

    override fun updateItem(item: MailLabel?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty) {
            text = ""
        } else {
            // The item!! assumes that a non-empty cell always holds a label, and the account is
            // looked up by the label's fkMailAccount.
            text = StringBuilder().append(item!!.name).append(" (")
                    .append(MailManager.store.accounts.findByPk(item.fkMailAccount)?.name).append(")").toString()
        }
    }

}
