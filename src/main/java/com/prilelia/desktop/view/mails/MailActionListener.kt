/*
 * Callback with two parameterless actions, a first and a second.
 */
package com.prilelia.desktop.view.mails

interface MailActionListener {
    fun onFirstAction()

    fun onSecondAction()
}
