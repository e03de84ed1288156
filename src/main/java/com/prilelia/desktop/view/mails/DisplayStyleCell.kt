/*
 * Shows a display style as localized text from the mail list view's resource bundle, using the
 * mailthreads or mailmessages key, and blank text for empty cells.
 */
package com.prilelia.desktop.view.mails

import javafx.scene.control.ListCell

class DisplayStyleCell(private val mailListView: MailListView) : ListCell<DisplayStyle>() {

    override fun updateItem(item: DisplayStyle?, empty: Boolean) {
        super.updateItem(item, empty)
        if (empty) {
            text = ""
        } else {
            // A null item in a non-empty cell matches no branch, so the cell keeps the text it had
            // before.
            when (item) {
                DisplayStyle.THREADS -> text = mailListView.programSettings.bundle.getString("mailthreads")
                DisplayStyle.MESSAGES -> text = mailListView.programSettings.bundle.getString("mailmessages")
                else -> {}
            }
        }
    }

}
