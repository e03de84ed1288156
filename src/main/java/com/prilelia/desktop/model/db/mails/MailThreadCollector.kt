/*
 * Appends a message to the wrapped list unless an equal one is already there, changing the
 * caller's own list in place.
 */
package com.prilelia.desktop.model.db.mails

/**
 * Collects the messages of a thread into a list, each message once.
 */
class MailThreadCollector(private val messages: MutableList<MailMessage>) {

    fun add(message: MailMessage) {
        if (!messages.contains(message)) {
            messages.add(message)
        }
    }
}
