/*
 * Supplies attachment list views with cells whose localized texts come from the controller's
 * program settings, read anew each time a cell is made.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.util.Callback

class MailAttachmentCellFactory2(private val controller: WinMailDataViewerController) :
    Callback<ListView<MailAttachment>, ListCell<MailAttachment>> {

    override fun call(listView: ListView<MailAttachment>): ListCell<MailAttachment> {
        val resourceBundle = controller.getProgramSettings().resourceBundle
        return MailAttachmentListCell(resourceBundle)
    }
}
