/*
 * Converts labels to and from integer ids: a label's pk, or -1 when the label or its pk is null,
 * and back by looking the pk up in the label store.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import com.prilelia.desktop.network.mail.MailManager
import com.prilelia.desktop.persistency.IndexedConverter

class MailLabelConverter : IndexedConverter {
	override fun idOf(obj: Any?): Int {
		return (obj as MailLabel?)?.pk ?: -1
	}

	override fun labelById(pk: Int): Any? {
		return (
				MailManager.store.labels.findByPk(pk)
				)
	}
}
