/*
 * Toggles a message's seen state on a mouse event, in the same way as the flag handler. It saves
 * locally with needsUpload set and refreshes the row. In the background it then calls setRead on
 * the account's adapter, clears the marker, saves again, fires FLAGS and re-adds the message to
 * its account.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class SeenToggleHandler(private val item: MailListViewItem) : EventHandler<MouseEvent> {
	override fun handle(event: MouseEvent) {
		if (item.allowInteraction) {
			val mailMessage = item.message!!

			mailMessage.seen = !mailMessage.seen
			mailMessage.needsUpload = true
			MailManager.store.messages.save(mailMessage)

			item.updateView()

			MailManager.executor.submit {
				// Read inside the task, so if the message is toggled again before the task runs,
				// the newer value is the one sent.
				val isSeen = mailMessage.seen
				MailManager.getAdapter(MailManager.store.accounts.findByPk(mailMessage.fkMailAccount)!!).setRead(mailMessage, isSeen)
				mailMessage.needsUpload = false
				MailManager.store.messages.save(mailMessage)
				mailMessage.fireChangedListener(MailMessage.ChangeType.FLAGS)

				assert(MailManager.store.messages.items.contains(mailMessage))

				MailManager.store.addMessageToAccount(MailManager.store.accounts.findByPk(mailMessage.fkMailAccount)!!, mailMessage)
			}

			event.consume()
		}
	}
}
