/*
 * Flips the given check box's selection each time it handles an event, whatever the event's type
 * or contents.
 */
package com.prilelia.desktop.controller

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.CheckBox

class CheckBoxToggleHandler<T : Event>(private val checkBox: CheckBox) : EventHandler<Event> {
	override fun handle(event: Event) {
		checkBox.isSelected = !checkBox.isSelected
	}
}
