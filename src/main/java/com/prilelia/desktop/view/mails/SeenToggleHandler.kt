package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.network.mail.MailManager
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * Toggles the read state of the item's message. It is saved and shown at once, and the change is
 * sent on the executor.
 */
internal class SeenToggleHandler(private val item: MailListViewItem) : EventHandler<MouseEvent> {
	override fun handle(event: MouseEvent) {
		if (item.allowInteraction) {
			val mailMessage = item.message!!

			mailMessage.seen = !mailMessage.seen
			// Saved locally with needsUpload first, so the view does not wait for the network.
			mailMessage.needsUpload = true
			MailManager.getStore().messages.save(mailMessage)

			item.updateView()

			MailManager.getExecutor().submit {
				// Read when the task runs, not at click time, so several quick toggles each send
				// the latest value.
				val isSeen = mailMessage.seen
				MailManager.getAdapter(MailManager.getStore().accounts.findByPk(mailMessage.fkMailAccount)!!).setSeen(mailMessage, isSeen)
				// Cleared only after setSeen returns. If setSeen throws, the saved record still
				// says it needs upload.
				mailMessage.needsUpload = false
				MailManager.getStore().messages.update(mailMessage)
				mailMessage.fireChangedListener(MailMessage.ChangeType.FLAGS)

				assert(MailManager.getStore().messages.loadAll().contains(mailMessage))

				MailManager.getStore().addMessageToAccount(MailManager.getStore().accounts.findByPk(mailMessage.fkMailAccount)!!, mailMessage)
			}

			event.consume()
		}
	}
}
