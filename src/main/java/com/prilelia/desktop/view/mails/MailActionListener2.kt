/*
 * A callback that receives a mail action's name, its state text and a boolean status.
 */
package com.prilelia.desktop.view.mails

/**
 * Listener definition.
 */
interface MailActionListener2 {
    fun onMailAction(name: String, state: String, status: Boolean)
}
