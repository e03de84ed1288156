/*
 * Shows the mail context menu at the pointer's screen position. The menu is built from the program
 * settings, the selected mails, the window and the label chosen in the combo box, and the event is
 * consumed.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailLabel
import javafx.event.EventHandler
import javafx.scene.input.ContextMenuEvent

/**
 * Handles requests for context menus.
 */
internal class MailListContextMenuHandler<T: javafx.event.Event>(private val listView: MailListView) : EventHandler<javafx.event.Event> {

	override fun handle(event: javafx.event.Event) {
		val e = event as ContextMenuEvent

		val settings = listView.programSettings
		val items = listView.listViewMails.selectionModel.selectedItems

		val contextMenu = MailContextMenu(settings, items, listView.listViewMails.scene.window, listView.comboLabel.selectionModel.selectedItem as MailLabel?)
				.buildMenu()

		contextMenu.show(listView.listView, e.screenX, e.screenY)

		e.consume()
	}

}
