/*
 * Callback that receives the message a user picked in the mail chooser.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage

interface MailSelectionListener {
	fun selected(mailMessage: MailMessage)
}
