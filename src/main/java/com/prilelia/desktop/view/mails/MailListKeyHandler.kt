package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.PropertyUtils
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

/**
 * Handles key events from the list view.
 */
internal class MailListKeyHandler<T: javafx.event.Event>(private val listView: MailListView) : EventHandler<javafx.event.Event> {

	override fun handle(event: javafx.event.Event) {
		val e = event as KeyEvent
		// The archive shortcut is consumed even when the button is hidden or disabled, so it goes
		// no further.
		if (listView.archiveShortcut.match(e)) {
			// Archive
			if (listView.buttonArchive.isVisible && !listView.buttonArchive.isDisabled)
				listView.onArchive(null)
			e.consume()
		} else if ((e.code == KeyCode.DELETE) || (e.code == KeyCode.BACK_SPACE)) {
			// Delete and Backspace act only without modifiers, and the event is not consumed.
			if (!e.isShortcutDown && !e.isShiftDown && !e.isAltDown) {
				// 0 deletes the message, any other value moves it to the trash
				val action = PropertyUtils.getIntegerProperty("emaildelaction", 0)
				// A null property value moves the message to the trash.
				if (action != null && action == 0)
                    listView.onDelete(null)
				else
					listView.onTrash(null)
			}
		}
	}

}
