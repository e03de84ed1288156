/*
 * Reacts to a loaded batch of messages only when at least one is unseen: it plays the configured
 * sound if emailinsound is on, then, if a popup context exists and emailinpopup is on, shows one
 * popup per unseen message, so sound works without a context.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MessageListListener
import com.prilelia.desktop.persistency.PropertyUtils

class NewMailNotifier internal constructor() : MessageListListener {

    override fun onMessagesLoaded(newEmails: List<MailMessage>) {
        if (newEmails.any { !it.seen }) {
            if (PropertyUtils.getBooleanProperty("emailinsound", false)) {
                PropertyUtils.playSound("emailinsoundfile")
            }
            MailNotificationController.layout?.let { layout ->
                if (PropertyUtils.getBooleanProperty("emailinpopup", false)) {
                    newEmails.filter { !it.seen }.forEach { mail ->
                        DialogUtils.showMailPopup(mail, layout)
                    }
                }
            }
        }
    }
}
