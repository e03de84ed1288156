/*
 * Backs the reminder window. setController must run first, because it configures the list and the
 * snooze box and stores the controller that every other method reads. Rows show the text from
 * describe. Dismissing tells the notifications manager, then reloads the list from its active
 * notifications and hides the window when none remain. Snoozing saves a SnoozedReminder for each
 * selected item before dismissing it.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.model.NotificationData
import com.prilelia.desktop.model.db.SnoozedReminder
import com.prilelia.desktop.persistency.DatabaseAccess
import java.util.Date
import javafx.event.ActionEvent
import javafx.scene.control.ComboBox
import javafx.scene.control.ListCell
import javafx.scene.control.ListView
import javafx.scene.control.SelectionMode
import javafx.util.StringConverter

/**
 * Controller of notificationlist.fxml, the reminder window: lists the due reminders of events and
 * tasks; they can be dismissed or snoozed.
 */
class NotificationListController {

    lateinit var listViewNotifications: ListView<NotificationData>

    lateinit var comboBoxSnooze: ComboBox<Int>

    private lateinit var controller: Controller

    fun setController(controller: Controller) {
        this.controller = controller
        // Multiple selection lets one click dismiss or snooze several reminders.
        listViewNotifications.selectionModel.selectionMode = SelectionMode.MULTIPLE
        listViewNotifications.setCellFactory {
            object : ListCell<NotificationData>() {
                override fun updateItem(item: NotificationData?, empty: Boolean) {
                    super.updateItem(item, empty)
                    // Empty or reused cells must have their text cleared, or they would show an
                    // earlier reminder.
                    text = if (item == null || empty) null else describe(item)
                }
            }
        }
        comboBoxSnooze.items.setAll(5, 10, 15, 30, 60)
        comboBoxSnooze.converter = object : StringConverter<Int>() {
            override fun toString(minutes: Int?) = if (minutes == null) "" else "$minutes ${controller.resourceBundle.getString("minutes")}"
            // Parses the displayed form back: "15 minutes" gives 15, and text without a leading
            // number gives null.
            override fun fromString(text: String?) = text?.trim()?.substringBefore(' ')?.toIntOrNull()
        }
        // Preselects the first choice, 5 minutes.
        comboBoxSnooze.selectionModel.select(0)
    }

    fun setNotifications(notifications: List<NotificationData>) {
        listViewNotifications.items.setAll(notifications)
        listViewNotifications.selectionModel.selectFirst()
    }

    /**
     * The event's title and start, or the task's name; the key when neither exists any more.
     */
    fun describe(notification: NotificationData): String {
        val calendarData = controller.calendarData
        try {
            // A failing event lookup is only printed, so the task lookup still runs.
            val event = calendarData.findEvent(notification.eventPk)
            if (event != null) {
                return "${event.title ?: ""}, ${calendarData.dateTimeFormat.format(event.startTime)}"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val task = calendarData.taskManager.findTaskByIntentPk(notification.eventPk)
        return task?.name ?: notification.eventPk
    }

    fun onDismiss(event: ActionEvent?) {
        // Copies the selection, because dismiss replaces the items and, with them, the live
        // selected list.
        dismiss(ArrayList(listViewNotifications.selectionModel.selectedItems))
    }

    fun onDismissAll(event: ActionEvent?) {
        dismiss(ArrayList(listViewNotifications.items))
    }

    /**
     * The selected reminders come back after the chosen number of minutes.
     */
    fun onSnooze(event: ActionEvent?) {
        val minutes = comboBoxSnooze.value ?: return
        // For example, 15 minutes puts the snooze 900000 ms after the calendar's now.
        val until = Date(controller.calendarData.now.time + minutes * 60000L)
        val selected = ArrayList(listViewNotifications.selectionModel.selectedItems)
        for (notification in selected) {
            val snoozed = SnoozedReminder()
            snoozed.eventPk = notification.eventPk
            snoozed.snoozedUntil = until
            DatabaseAccess.getInstance().save(snoozed)
        }
        // Snoozed items are also dismissed from the current list.
        dismiss(selected)
    }

    private fun dismiss(notifications: List<NotificationData>) {
        val manager = controller.calendarData.notificationsManager
        notifications.forEach { manager.dismissByEventPk(it.eventPk) }
        val active = manager.getActiveNotifications()
        setNotifications(active)
        if (active.isEmpty()) {
            listViewNotifications.scene.window.hide()
        }
    }
}
