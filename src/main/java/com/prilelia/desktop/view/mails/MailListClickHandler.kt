/*
 * Turns plain left clicks on the mail list into actions on the selected message. A click with any
 * modifier key, a click with another button, or a click with no selection does nothing. A single
 * click selects the message and a double click opens it, each time as a one-message group.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessage
import com.prilelia.desktop.model.db.mails.MailMessageGroup
import javafx.collections.FXCollections
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/**
 * Handles the click and custom click.
 */
internal class MailListClickHandler<T: javafx.event.Event>(private val listView: MailListView) : EventHandler<javafx.event.Event> {

	override fun handle(event: javafx.event.Event) {
		val e = event as MouseEvent
		if ((e.button == MouseButton.PRIMARY) && !e.isShiftDown && !e.isAltDown && !e.isMetaDown && !e.isControlDown) {
			val message = listView.listViewMails.selectionModel.selectedItem as MailMessage?
			if (message != null) {
				listView.let { view ->
					when(e.clickCount) {
						// Three or more clicks match neither branch and are ignored.
						1 -> view.programSettings.actionsManager.selectItem(MailMessageGroup(FXCollections.singletonObservableList(message), message), view, true)
						2 -> view.programSettings.actionsManager.openItem(MailMessageGroup(FXCollections.singletonObservableList(message), message))
						else -> {}
					}
				}
			}
		}
	}

}
