/*
 * Event-editor helper that wraps a customer notification in a removable CustomerNotificationRow,
 * records it in the editor's notificationRows and shows it. A click adds a new empty notification,
 * and addRow also takes an existing one.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.model.db.CustomerNotification
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.view.RemoveableRow
import java.util.ResourceBundle
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent
import javafx.scene.layout.HBox

/**
 * Adds an empty SMS notification row above the SMS buttons.
 */
class AddSmsNotificationHandler(private val view: EditView, private val event: Event, private val calendarData: CalendarData,
                                private val bundle: ResourceBundle, private val smsBox: HBox?) : EventHandler<MouseEvent> {

    override fun handle(e: MouseEvent) {
        addRow(CustomerNotification())
    }

    fun addRow(notification: CustomerNotification) {
        val row = RemoveableRow(CustomerNotificationRow(notification, event, calendarData, bundle, view.layoutContext))
        view.notificationRows.add(row)
        val children = view.paneRows.container.children
        val index = if (smsBox != null) children.indexOf(smsBox) else -1
        // The row goes just above smsBox when smsBox is in the pane and is appended otherwise;
        // unlike reminders, the number of rows is not limited here.
        if (index >= 0) children.add(index, row) else view.paneRows.addNode(row)
    }
}
