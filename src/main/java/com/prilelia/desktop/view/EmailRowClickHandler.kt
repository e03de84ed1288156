/*
 * On each handled event, opens the row's mail message as a one-message group in which that message
 * is also the selected one. Nothing happens when the row holds no message.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.model.db.mails.MailMessageGroup
import com.sun.javafx.collections.ObservableListWrapper
import javafx.event.Event
import javafx.event.EventHandler

class EmailRowClickHandler<T : Event> constructor(private val row: EmailRow) : EventHandler<T> {
    override fun handle(t: T) {
        val email = row.mailMessage

        if (email != null) {
            row.programSettings.mailController.openMail(MailMessageGroup(ObservableListWrapper(listOf(email)), email), null, false)
        }
    }
}
