/*
 * Turns calendar text into a flat ICSEventInfo by handing it to IcsConverter and keeping only the
 * first event.
 */
package com.prilelia.desktop.persistency.icsimport

import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DateFormats
import com.prilelia.desktop.persistency.IcsConverter
import java.util.Date

/**
 * Reads the first event of calendar text, e.g. an invitation sent by mail.
 */
class ICSParser {

    class ICSEventInfo(
        val summary: String?,
        val startDateTime: Date?,
        val endDateTime: Date?,
        val location: String?,
        val description: String?,
        val uid: String?,
        val isStartHasTime: Boolean
    )

    /** The event's data; all fields are null when the text holds no readable event. */
    fun parseEventInfo(text: String?, dateFormats: DateFormats?): ICSEventInfo {
        /**
         * A null format, or one that is not a CalendarData, falls back to the shared CalendarData.
         */
        val calendarData = dateFormats as? CalendarData ?: CalendarData.instance
        val event = try {
            IcsConverter.readEvents(text ?: "", calendarData).firstOrNull()
        } catch (e: java.text.ParseException) {
            null
        }
        /**
         * isStartHasTime is true unless the event is all-day, so it is also true when no event was
         * read.
         */
        return ICSEventInfo(event?.title, event?.startTime, event?.endTime, event?.location, event?.comment, event?.icaluid, event?.allday != true)
    }
}
