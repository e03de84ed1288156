/*
 * The label constructor sets inbox-only on and unread counting off, then stores the label.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailLabel

class SyncOptions(val onlyInbox: Boolean, val loadUnreadCount: Boolean) {
    var label: MailLabel? = null

    constructor(syncLabel: MailLabel) : this(true, false) {
        label = syncLabel
    }
}
