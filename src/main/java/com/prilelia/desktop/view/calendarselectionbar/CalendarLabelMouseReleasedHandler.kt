/*
 * Clears the bar's selectionActive flag on mouse release, which cancels a pending long-press solo
 * selection.
 */
package com.prilelia.desktop.view.calendarselectionbar

import javafx.event.Event
import javafx.event.EventHandler

internal class CalendarLabelMouseReleasedHandler<T: Event>(private var bar: CalendarSelectionBar): EventHandler<Event> {

    override fun handle(e: Event?) {
        bar.selectionActive = false
    }
}
