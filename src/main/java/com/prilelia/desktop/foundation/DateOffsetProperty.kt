/*
 * Recomputes its value through CalendarData.addDays every time the base property changes, so it
 * keeps a fixed distance in days from the base. A null base date gives null.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.persistency.CalendarData
import javafx.beans.property.ObjectProperty
import javafx.beans.property.SimpleObjectProperty
import java.util.Date

/**
 * A date that follows the base date at a fixed number of days after it.
 */
class DateOffsetProperty(base: ObjectProperty<Date>, private val days: Int, private val calendarData: CalendarData) : SimpleObjectProperty<Date>() {

    init {
        value = offset(base.get())
        base.addListener { _, _, date -> value = offset(date) }
    }

    private fun offset(date: Date?): Date? = date?.let { calendarData.addDays(days, it) }
}
