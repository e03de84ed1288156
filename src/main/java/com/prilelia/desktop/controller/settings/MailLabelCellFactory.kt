/*
 * Supplies a fresh MailLabelCheckBoxCell for each cell the mail label ListView requests.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.mails.MailLabel
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

class MailLabelCellFactory : Callback<ListView<MailLabel>, ListCell<MailLabel>> {

    override fun call(param: ListView<MailLabel>?): ListCell<MailLabel> {
        return MailLabelCheckBoxCell()
    }
}
