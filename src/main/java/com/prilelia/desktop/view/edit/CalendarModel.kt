/*
 * Interface through which outside code sets the edited event's start time and its duration.
 */
package com.prilelia.desktop.view.edit

import java.util.Date

/**
 * An editor whose start and duration can be set from outside, e.g. by a view the event is dragged in.
 */
interface CalendarModel {
    fun setEventStartTime(d: Date)

    fun setEventDuration(min: Int)
}
