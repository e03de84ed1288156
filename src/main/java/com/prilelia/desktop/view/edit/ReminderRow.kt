/*
 * Converts between the reminder's offset in minutes and a value-plus-unit pair. The constructor
 * picks a unit that divides the offset evenly, and minutesBefore multiplies the value back.
 * Removing only hides and marks the row, so the event keeps the reminder until
 * saveChangesIntoEvent runs.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.foundation.Utils
import com.prilelia.desktop.foundation.Utils.Timerange
import com.prilelia.desktop.model.db.BaseReminder
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.persistency.CalendarData
import java.util.ResourceBundle
import javafx.collections.FXCollections
import javafx.geometry.Pos
import javafx.scene.control.ComboBox
import javafx.scene.control.Label
import javafx.scene.control.TextField
import javafx.scene.layout.HBox

/**
 * One reminder of the edited event: the time before the event as a number and a unit, the way
 * it alerts, and a remove button. saveChangesIntoEvent writes the row into the event's reminders.
 */
class ReminderRow(val reminder: Reminder, event: Event, calendarData: CalendarData, bundle: ResourceBundle) : HBox(5.0) {

    val textFieldValue = TextField()
    val comboBoxTimeRange = ComboBox<Timerange>(FXCollections.observableArrayList(*Timerange.values()))
    var isDeleted = false
        private set
    private var deletedListener: ((ReminderRow) -> Unit)? = null

    init {
        alignment = Pos.BASELINE_LEFT
        val minutes = reminder.getInMinutes(event.startTime)
        // Takes the first unit, in reverse declaration order of Timerange, whose factor divides
        // the offset. For example, 90 divides by 1 but not by 60, 1440 or 10080, so it shows as 90
        // minutes. An offset of 0 or below always shows in minutes.
        val range = Timerange.values().reversed().firstOrNull { minutes > 0 && minutes % factorOf(it) == 0 } ?: Timerange.MINUTES
        textFieldValue.text = (minutes / factorOf(range)).toString()
        textFieldValue.prefColumnCount = 4
        val cellFactory = Utils.createTimerangeCellFactory(bundle)
        comboBoxTimeRange.cellFactory = cellFactory
        // A cell from the same factory, so the closed box names the unit the way the list does.
        comboBoxTimeRange.buttonCell = cellFactory.call(null)
        comboBoxTimeRange.value = range
        // E-mail and SMS have their own labels; every other method is labelled popup.
        val method = when (reminder.method) {
            BaseReminder.ReminderMethod.EMAIL -> bundle.getString("email")
            BaseReminder.ReminderMethod.SMS -> bundle.getString("sms")
            else -> bundle.getString("popup")
        }
        children.addAll(textFieldValue, comboBoxTimeRange, Label(method), Utils.createMinusButton { remove() })
    }

    fun setDeletedListener(listener: (ReminderRow) -> Unit) {
        deletedListener = listener
    }

    fun remove() {
        // The row is unmanaged as well as invisible, so it leaves no gap; the listener is told
        // only after the row is hidden.
        isDeleted = true
        isVisible = false
        isManaged = false
        deletedListener?.invoke(this)
    }

    /** The minutes before the event the row shows; text that is no number counts as 0. */
    val minutesBefore: Int
        get() = (textFieldValue.text?.trim()?.toIntOrNull() ?: 0) * factorOf(comboBoxTimeRange.value ?: Timerange.MINUTES)

    /**
     * Writes the row into its reminder and the reminder into the event's reminder list; a removed
     * row takes its reminder out of the list.
     */
    fun saveChangesIntoEvent(event: Event, calendarData: CalendarData) {
        val reminders = event.getReminders(null, calendarData)
        if (isDeleted) {
            // Matched by identity, so a different reminder that is merely equal stays in the list.
            reminders.removeIf { it === reminder }
            event.setHasReminders(reminders.isNotEmpty())
            return
        }
        // The whole offset goes into minutes and the absolute time is cleared; for example, 2
        // hours are stored as days 0, hours 0, minutes 120.
        reminder.setDays(0)
        reminder.setHours(0)
        reminder.setMinutes(minutesBefore)
        reminder.setAbsoluteTime(null)
        // The identity check keeps repeated saves from adding the same reminder twice.
        if (reminders.none { it === reminder }) {
            reminders.add(reminder)
        }
        event.setHasReminders(true)
    }

    companion object {
        /** The minutes of one unit of the range. */
        @JvmStatic
        fun factorOf(range: Timerange): Int = when (range) {
            Timerange.MINUTES -> 1
            Timerange.HOURS -> 60
            Timerange.DAYS -> 60 * 24
            Timerange.WEEKS -> 60 * 24 * 7
        }
    }
}
