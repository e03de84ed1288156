/*
 * Finds candidate events in the database and keeps the overdue floating ones the user can edit. It
 * then shifts each one forward by whole days to today and saves it through CalendarData.
 */
package com.prilelia.desktop.network

import com.prilelia.android.ConvertTranslations
import com.prilelia.desktop.model.EventFormatter
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess

/**
 * Floating events (titles with "[F]") that are not completed and lie before today move to today,
 * keeping their time of day and length. Series and their exceptions stay where they are.
 */
object FloatingEventsMover {

    /**
     * Returns whether any event was moved.
     */
    @JvmStatic
    fun moveFloatingEvents(calendarData: CalendarData, translations: ConvertTranslations?): Boolean {
        val today = calendarData.today
        // The query only narrows to undeleted rows whose title contains [F] and whose fkOrigEvent
        // is 0; the filter below decides with the tag checks.
        val events = DatabaseAccess.getInstance().findWhere(Event::class.java, "title LIKE ? AND deleted=FALSE AND fkOrigEvent=0", "%[F]%")
            .filter {
                EventFormatter.hasFloatingTag(it.title) && !EventFormatter.hasCompletedTag(it.title) && !it.isRecurring &&
                    it.startTime != null && calendarData.isEditable(it) && calendarData.getDayStart(it.startTime).before(today)
            }
        for (event in events) {
            // Rounding absorbs days of 23 or 25 hours. A start three days back gives 72 hours, or
            // 71 across a clock change, and 71/24 still rounds to 3.
            val days = Math.round((today.time - calendarData.getDayStart(event.startTime).time) / 86400000.0).toInt()
            // A missing end counts as length 0, so the moved event ends at its new start; 09:00 to
            // 10:30 keeps 5,400,000 ms.
            val length = (event.endTime ?: event.startTime).time - event.startTime.time
            event.startTime = calendarData.addDays(days, event.startTime)
            event.endTime = java.util.Date(event.startTime.time + length)
            calendarData.saveEvent(event)
        }
        return events.isNotEmpty()
    }
}
