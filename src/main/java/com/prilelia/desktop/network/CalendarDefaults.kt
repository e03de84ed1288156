/*
 * Decides from stored settings whether a new event in a given calendar starts as floating.
 */
package com.prilelia.desktop.network

import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.persistency.PropertyUtils

/**
 * Defaults new events take from their calendar.
 */
object CalendarDefaults {
    /**
     * With floating events and "floating by default" on: for all calendars, or for the calendars
     * checked in the settings.
     */
    @JvmStatic
    fun isFloatingByDefault(calendar: Calendar?): Boolean {
        // Both switches must be on. eventsfloating defaults to true and eventsfloatingbydefault to
        // false, so nothing is floating by default until the latter is set.
        if (!PropertyUtils.getBooleanProperty("eventsfloating", true) || !PropertyUtils.getBooleanProperty("eventsfloatingbydefault", false)) {
            return false
        }
        // The all-calendars setting defaults to true and then accepts any calendar, null included.
        // Otherwise only a non-null calendar whose pk, say 3, is in the stored set qualifies.
        return PropertyUtils.getBooleanProperty("eventsfloatingbydefaultallcalendars", true) ||
            calendar != null && PropertyUtils.getIntegerSetProperty("eventsfloatingbydefaultcalendars", "").contains(calendar.pk)
    }
}
