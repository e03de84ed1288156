/*
 * Callback that MessageListNotifier invokes with a delivered list of mail messages.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.model.db.mails.MailMessage

interface MessageListListener {
    fun onMessagesLoaded(messages: List<MailMessage>)
}
