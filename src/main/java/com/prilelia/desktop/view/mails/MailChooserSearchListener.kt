/*
 * When a message is picked in the searchable list, passes it to the chooser's selection listener,
 * if one is set, and then hides the window that holds the chooser's mail list.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.view.SearchableListView
import com.prilelia.desktop.view.SelectionListener

class MailChooserSearchListener(private val controller: MailChooserController) : SelectionListener<MailMessage> {

	override fun onSelected(obj: MailMessage, autoSearchListView: SearchableListView<MailMessage>) {
		this.controller.selectionListener?.selected(obj)

		this.controller.listViewMails.scene.window.hide()
	}

}
