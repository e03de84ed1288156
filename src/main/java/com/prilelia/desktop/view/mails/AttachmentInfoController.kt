/*
 * Fills the four labels from a mail attachment. Missing values show as empty text and missing data
 * as 0 bytes. onClose hides whatever window holds the labels.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailAttachment
import javafx.fxml.FXML
import javafx.scene.control.Label

/**
 * Controller of attachmentinfocontroller.fxml: the file name, type, size and content id of an
 * attachment.
 */
class AttachmentInfoController {

    @FXML lateinit var labelFilename: Label
    @FXML lateinit var labelMimeType: Label
    @FXML lateinit var labelSize: Label
    @FXML lateinit var labelCid: Label

    fun setAttachment(attachment: MailAttachment) {
        labelFilename.text = attachment.findFilename() ?: ""
        labelMimeType.text = attachment.mimeType ?: ""
        // The size is grouped by the default locale, for example 1234567 gives "1,234,567 bytes"
        // in English.
        labelSize.text = "%,d bytes".format(attachment.data?.size ?: 0)
        labelCid.text = attachment.cid ?: ""
    }

    fun onClose() {
        labelFilename.scene.window.hide()
    }
}
