/*
 * Builds the text for a message from its sender, a space and then its subject.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.view.ItemTextProvider

class MailMessageTextProvider : ItemTextProvider<MailMessage> {
	override fun convert(obj: MailMessage): String {
		return obj.mailFrom + " " + obj.subject
	}
}
