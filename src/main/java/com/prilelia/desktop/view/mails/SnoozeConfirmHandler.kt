/*
 * Checks a snooze time before the dialog accepts it. The picked date is combined with the hour and
 * minute typed into the spinners, in the system time zone, and the result is compared with now. A
 * time not strictly in the future sets a warning header and consumes the action.
 */
package com.prilelia.desktop.view.mails

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.ResourceBundle

import javafx.event.ActionEvent
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.ButtonType
import javafx.scene.control.DatePicker
import javafx.scene.control.Dialog
import javafx.scene.control.Spinner

internal class SnoozeConfirmHandler<T : Event>(
    private val datePicker: DatePicker,
    private val hourSpinner: Spinner<Int>,
    private val minuteSpinner: Spinner<Int>,
    private val dialog: Dialog<ButtonType>,
    private val bundle: ResourceBundle,
) : EventHandler<Event> {
    override fun handle(event: Event) {
        event as ActionEvent
        var noHeader = false
        try {
            //Check if the date is in the past.
            val snoozeUntilLocalDateTime: LocalDateTime =
                (datePicker.value as LocalDate).atTime(
                    hourSpinner.editor.text.toInt(),
                    minuteSpinner.editor.text.toInt()
                )
            val snoozeUntil = snoozeUntilLocalDateTime.atZone(ZoneId.systemDefault()).toInstant()
            // For example, today's date with 9 and 5 gives 09:05 local time; at 10:00 that is not
            // after now, so the header is shown.
            noHeader = snoozeUntil.isAfter(Instant.now())

        } catch (ex: Exception) {
            //Unreadable input is treated like a time that is not in the future.
        }
        if (!noHeader){
            dialog.headerText = bundle.getString("mail_snooze_future")
            event.consume()
        }
    }
}
