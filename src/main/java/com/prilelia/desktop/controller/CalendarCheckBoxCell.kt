/*
 * A list cell that shows a calendar's display title beside a checkbox. The box is checked when
 * soundindex is 0, and toggling it writes 0 or 1 back to soundindex and saves the calendar through
 * DatabaseAccess.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.persistency.DatabaseAccess
import javafx.beans.property.SimpleBooleanProperty
import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.scene.control.cell.CheckBoxListCell
import javafx.util.Callback

class CalendarCheckBoxCell : CheckBoxListCell<Calendar>() {
	override fun updateItem(item: Calendar?, empty: Boolean) {
		if (!empty) {
			val checkbox = SimpleBooleanProperty(item?.soundindex == 0)
			val changeListener = ChangeListener { value: ObservableValue<out Boolean>, oldValue: Boolean, newValue: Boolean ->
				if (item != null) {
					if (newValue) item.soundindex = 0 else item.soundindex = 1
					DatabaseAccess.getInstance().save(item)
				}
			}
			checkbox.addListener(changeListener)
			// This is set before super.updateItem, which reads the callback to bind the checkbox
			// to this fresh property.
			selectedStateCallback = Callback { checkbox }
			super.updateItem(item, empty)

		} else {
			super.updateItem(item, empty)
		}

		text = if (!empty) item?.displayTitle else ""
	}
}
