/*
 * Handles a primary press on a calendar label. The calendar's visibility flips at once,
 * selectionActive is set, and a check is scheduled for 400 ms later. If the button is still down
 * then, a long press shows only this calendar, or shows all of them again.
 */
package com.prilelia.desktop.view.calendarselectionbar

import com.prilelia.desktop.foundation.TimerManager
import com.prilelia.desktop.model.db.Calendar
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.Label
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

internal class CalendarLabelMousePressedHandler<T: Event>(private var bar: CalendarSelectionBar, private var calendar: Calendar, private var label: Label): EventHandler<Event> {

    /**
     * The check acts only while the release handler has not cleared selectionActive and the
     * calendar is still hidden. A press on a visible calendar hides it, so holding it continues
     * here. A press on a hidden calendar shows it, so the check does nothing.
     */
    private fun applySoloSelection(bar: CalendarSelectionBar, calendar: Calendar?) {
        if (bar.selectionActive && bar.programSettings.settings.isCalendarHidden(calendar)) {
            val calendars = bar.programSettings.settings.getVisibleCalendars(false)
            val allhidden = bar.isAllCalendarsDisabled(calendars, calendar!!)
            // If another visible calendar is still shown, all of them are hidden. If this calendar
            // was already the only one shown, all are shown again. In both cases this calendar is
            // shown last, and only that call passes true.
            if (!allhidden) {
                for (viscalendar in calendars) {
                    bar.programSettings.settings.hideCalendar(viscalendar, false)
                }
            }
            else {
                for (viscalendar in calendars) {
                    bar.programSettings.settings.showCalendar(viscalendar, false)
                }
            }
            bar.programSettings.settings.showCalendar(calendar, true)
        }
    }

    override fun handle(e: Event?) {
        val event : MouseEvent = e as MouseEvent

        if (event.button == MouseButton.PRIMARY) {
            if (bar.programSettings.settings.isCalendarHidden(calendar)) {
                bar.programSettings.settings.showCalendar(calendar, true)
            }
            else if (calendar != null) {
                bar.programSettings.settings.hideCalendar(calendar, true)
            }
            
            bar.selectionActive = true

            // The delayed task is keyed by this label.
            TimerManager.scheduleKeyedDelayed(label, Runnable { applySoloSelection(bar, calendar) }, 400L)
        }
    }
}
