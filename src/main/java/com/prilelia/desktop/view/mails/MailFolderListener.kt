/*
 * Joins JavaMail message-changed and message-count listening with a callback taking a possibly
 * null IMAP folder.
 */
package com.prilelia.desktop.view.mails

import com.sun.mail.imap.IMAPFolder
import javax.mail.event.MessageChangedListener
import javax.mail.event.MessageCountListener

interface MailFolderListener: MessageChangedListener, MessageCountListener {

    fun onFolderChanged(folder: IMAPFolder?)

}
