/*
 * Pairs an observable list of a thread's messages with the selected message, which may be null.
 * getMessages returns that same list, not a copy.
 */
package com.prilelia.desktop.model.db.mails

import javafx.collections.ObservableList

/**
 * Messages shown together (a thread) with the one that is selected among them.
 */
open class MailMessageGroup(private val messages: ObservableList<MailMessage>, val selectedMessage: MailMessage?) {

    fun getMessages(): ObservableList<MailMessage> = messages
}
