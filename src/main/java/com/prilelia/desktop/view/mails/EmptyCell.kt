/*
 * Renders the subject column: the subject text, or empty when null. Read messages use the light
 * font and unread ones the regular font, at the cell's current font size.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.controller.MailUtils
import com.prilelia.desktop.model.db.mails.MailMessage

/**
 * Subject column cell: unread messages in the regular font, read ones in the light font.
 */
class EmptyCell : MailMessageBaseTableCellWithListener() {

    override fun renderMessage(message: MailMessage?, empty: Boolean) {
        // The graphic is cleared on every render because cells are reused.
        graphic = null
        if (empty || message == null) {
            text = ""
        } else {
            font = if (message.seen) MailUtils.createLightFont(font.size) else MailUtils.createRegularFont(font.size)
            text = message.subject ?: ""
        }
    }
}
