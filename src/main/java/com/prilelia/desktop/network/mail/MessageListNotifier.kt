/*
 * Registry that passes message lists to MessageListListener callbacks.
 */
package com.prilelia.desktop.network.mail

import com.prilelia.desktop.foundation.MailListenerRegistry
import com.prilelia.desktop.model.db.mails.MailMessage

class MessageListNotifier : MailListenerRegistry<MessageListListener, List<MailMessage>>() {
    override fun notifyListener(listener: MessageListListener?, data: List<MailMessage>?) {
        // A null listener is skipped, and null data arrives as an empty list.
        listener?.onMessagesLoaded(data ?: listOf())
    }
}
