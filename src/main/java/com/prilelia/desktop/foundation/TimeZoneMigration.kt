/*
 * Rewrites the start and end of every all-day event, inside one database transaction, from the
 * zone recorded under "generaldbtimezone" to the new zone; the JVM default zone is used when
 * nothing is recorded. This method does not record the new zone itself, so the property must still
 * name the old zone while it runs.
 */
package com.prilelia.desktop.foundation

import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.PropertyUtils
import java.util.TimeZone

/**
 * Moves the stored all-day events from the zone of the database to a new zone, so that each keeps
 * its days: midnight in the old zone becomes midnight in the new one.
 */
object TimeZoneMigration {

    @JvmStatic
    fun migrate(calendarData: CalendarData, newTimeZoneId: String, done: Runnable?) {
        val from = TimeZone.getTimeZone(PropertyUtils.getPropertyOrDefault("generaldbtimezone", TimeZone.getDefault().id))
        val to = TimeZones.forId(newTimeZoneId)
        val db = DatabaseAccess.getInstance()
        db.runInTransaction {
            for (event in db.findWhere(Event::class.java, "allday = ?", true)) {
                event.startTime = DateUtils.convertBetweenZones(event.startTime, from, to)
                event.endTime = DateUtils.convertBetweenZones(event.endTime, from, to)
                db.save(event)
            }
        }
        // done runs after the transaction returns and is skipped when it is null.
        done?.run()
    }
}
