/*
 * List cell that shows a mail label's name with a checkbox whose state is supplied by a
 * MailLabelHiddenListener for that label.
 */
package com.prilelia.desktop.controller.settings

import com.prilelia.desktop.model.db.mails.MailLabel
import javafx.scene.control.cell.CheckBoxListCell

internal class MailLabelCheckBoxCell : CheckBoxListCell<MailLabel>() {

    override fun updateItem(item: MailLabel?, empty: Boolean) {
        if (empty) {
            this.text = ""
        } else {
            this.text = item?.name
            // A new callback is installed for each item, so a reused cell's checkbox follows its
            // current label.
            this.selectedStateCallback = MailLabelHiddenListener(item)
        }
        super.updateItem(item, empty)
    }
}
