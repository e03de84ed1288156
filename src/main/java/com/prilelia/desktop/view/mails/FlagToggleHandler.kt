/*
 * Toggles a message's flagged state on a mouse event when the row allows interaction. The change
 * is saved and shown at once. The MailManager executor then sends it with updateFlaggedFlag,
 * clears needsUpload, saves again, fires a FLAGS change and re-adds the message to its account.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class FlagToggleHandler(private val item: MailListViewItem) : EventHandler<MouseEvent> {
	override fun handle(event: MouseEvent) {
		if (item.allowInteraction) {
			val mailMessage = item.message!!

			mailMessage.flagged = !mailMessage.flagged

			mailMessage.needsUpload = true
			MailManager.store.messages.save(mailMessage)

			item.updateView()

			MailManager.executor.submit {
				MailManager.updateFlaggedFlag(mailMessage, mailMessage.flagged)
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
