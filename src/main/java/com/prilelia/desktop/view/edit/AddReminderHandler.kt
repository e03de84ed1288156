/*
 * Event-editor helper that creates a reminder with the given method and the account's default lead
 * time, wraps it in a ReminderRow, records it in the editor's reminderRows and shows it in the
 * rows pane. A click and a direct call to addReminder do the same thing.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.db.BaseReminder
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.persistency.CalendarData
import java.util.ResourceBundle
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox

/**
 * Adds a reminder row of the given method above the add buttons (the default time before the
 * event comes from the setting "editdefaultreminder"); the buttons go once five rows exist.
 */
class AddReminderHandler(private val view: EditView, private val event: Event, private val calendarData: CalendarData,
                         private val bundle: ResourceBundle, private val addBox: HBox?,
                         private val method: BaseReminder.ReminderMethod) : EventHandler<MouseEvent> {

    override fun handle(e: MouseEvent) {
        addReminder()
    }

    fun addReminder() {
        val reminder = Reminder()
        reminder.setMethod(method)
        val account = calendarData.getAccount(event)
        // An event without an account uses key 0 for the default lookup.
        reminder.setMinutes(EventFormatter.getReminderMinutes("editdefaultreminder", account?.pk ?: 0))
        val row = ReminderRow(reminder, event, calendarData, bundle)
        view.reminderRows.add(row)
        val children = view.paneRows.container.children
        // The row goes just above addBox; without addBox, or when addBox is not in the pane, the
        // row is appended at the end.
        val index = if (addBox != null) children.indexOf(addBox) else -1
        if (index >= 0) {
            children.add(index, row)
        } else {
            view.paneRows.addNode(row)
        }
        // Only rows not marked deleted count: with four live rows and one deleted row, adding one
        // makes five and hides the buttons, and as unmanaged nodes they also give up their space.
        if (addBox != null && view.reminderRows.count { !it.isDeleted } >= 5) {
            addBox.isVisible = false
            addBox.isManaged = false
        }
    }
}
