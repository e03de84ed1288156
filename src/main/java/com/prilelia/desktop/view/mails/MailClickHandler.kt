/*
 * Handles plain primary-button clicks on a mail list item. A single click selects the message and
 * a double click opens it, each passed to the actions manager as a one-message MailMessageGroup.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.model.db.mails.MailMessageGroup
import javafx.collections.FXCollections
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

internal class MailClickHandler(private val item: MailListViewItem) : EventHandler<MouseEvent> {
	override fun handle(event: MouseEvent) {
		// Clicks with another button or with any modifier key are not consumed, so other handlers
		// still receive them.
		if (item.allowInteraction && event.button === MouseButton.PRIMARY && !event.isShiftDown && !event.isAltDown && !event.isMetaDown && !event.isControlDown) {
			if (event.clickCount == 1) {
				if (item.allowInteractionSingleClick) {
					item.programSettings!!.actionsManager!!.select(MailMessageGroup(FXCollections.singletonObservableList(item.message), item.message), item.mailListView, true)
				}
			} else if (event.clickCount == 2) {
				item.programSettings!!.actionsManager!!.open(MailMessageGroup(FXCollections.singletonObservableList(item.message), item.message))
			}
			event.consume()
		}
	}
}
