/*
 * Turns mail labels into combo box text and back again. With more than one account, every label
 * except the unified inbox gets its account name in brackets, so "Inbox" becomes "Inbox (Work)". A
 * null label or a null name shows "missing label".
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import javafx.util.StringConverter
import org.apache.commons.lang.StringUtils

class MailLabelStringConverter : StringConverter<MailLabel>() {

    private fun labelText(label: MailLabel?): String {
        val store = MailManager.store
        if (store.accounts.items.size > 1) {
            return if (label == store.unifiedInboxLabel)
                label?.name ?: "missing label"
            else {
                if (label != null)
                    (label.name ?: "missing label") + " (" + MailManager.store.accounts.findByPk(label.fkMailAccount)?.name + ")"
                else
                    "missing label"
            }
        } else {
            return label?.name ?: "missing label"
        }
    }

    override fun toString(label: MailLabel?): String {
        return labelText(label)
    }

    override fun fromString(string: String?): MailLabel {
        // Matches on the same text and searches only the store's labels; first() throws if no
        // label matches.
        return MailManager.store.labels.items.filter { StringUtils.equals(labelText(it), string) }.first()
    }
}
