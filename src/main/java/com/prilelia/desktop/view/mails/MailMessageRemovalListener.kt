package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage

/**
 * Callback through which a single message is taken off the mail list.
 */
interface MailMessageRemovalListener {

    /**
     * Removes an item from the mail list.
     */
    fun removeListItem(message: MailMessage)
}
