/*
 * Forwards a change in the calendar bar's filter to the controller's calendar data, whose refresh
 * reloads the events shown.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.CalendarFilterListener

/**
 * Reloads the shown events when calendars are shown or hidden in the calendar bar.
 */
class CalendarFilterListenerImpl(private val controller: Controller) : CalendarFilterListener {
    override fun changed() {
        controller.calendarData.refresh()
    }
}
