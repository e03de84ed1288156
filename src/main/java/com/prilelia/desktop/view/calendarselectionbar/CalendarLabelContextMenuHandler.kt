/*
 * Opens the calendar context menu for the one calendar behind a bar label, placed at the screen
 * point of the right-click.
 */
package com.prilelia.desktop.view.calendarselectionbar

import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.view.calendars.CalendarContextMenu
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.ContextMenuEvent

internal class CalendarLabelContextMenuHandler<T: Event>(private var bar: CalendarSelectionBar, private var calendar: Calendar): EventHandler<Event> {

    override fun handle(e: Event?) {
        // The cast holds because the bar installs this handler as onContextMenuRequested. Any
        // other event type would throw ClassCastException.
        val event : ContextMenuEvent = e as ContextMenuEvent

        CalendarContextMenu(bar.programSettings, bar.scene.window).createMenu(listOf(calendar)).show(bar, event.screenX, event.screenY)
    }
}
