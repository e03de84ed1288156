/*
 * Sets up the world for each test: a uniquely named in-memory Derby database migrated to the full
 * schema, bound to the DatabaseAccess singleton, with the program zone set to Europe/Berlin and a
 * CalendarData on top. The other helpers write accounts, calendars, events and exception rows
 * straight through DatabaseAccess. Because the singleton is rebound, newData must run before the
 * other helpers, and each call drops the previous test's database.
 */
package com.prilelia.desktop.persistency

import com.prilelia.desktop.controller.DbMigrator
import com.prilelia.desktop.model.Downloadconfig
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.KeywordRegistry
import org.apache.derby.jdbc.EmbeddedDataSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * A fresh in-memory database with the program's schema and a CalendarData on it, and short forms
 * for the rows the tests store.
 */
object CalendarDataTestSupport {
    const val ZONE = "Europe/Berlin"

    fun newData(): CalendarData {
        // Starts JavaFX: the program changes its account and calendar lists on the FX thread.
        com.prilelia.desktop.view.ViewTestSupport.bundle
        val source = EmbeddedDataSource()
        // The nanoTime suffix gives every call a new database, so no rows carry over.
        source.databaseName = "memory:caldata" + System.nanoTime()
        source.createDatabase = "create"
        // Migrating from step 0 runs every migration script.
        DbMigrator.migrate(source, 0)
        DatabaseAccess.getInstance().setDataSource(source)
        DatabaseAccess.getInstance().calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))
        // The property cache is cleared before the zone is set, so no value cached from an earlier
        // database is returned.
        PropertyUtils.clearCache()
        PropertyUtils.setProperty("generaltimezone", ZONE)
        KeywordRegistry.loadFromDatabase()
        return CalendarData(null, null)
    }

    /** "2024-03-04 10:00" in the program's zone. */
    fun at(text: String): Date = format().parse(text)

    fun show(date: Date): String = format().format(date)

    /**
     * A new formatter is made on every call because SimpleDateFormat keeps mutable state. The
     * fixed zone makes the strings mean Berlin wall-clock time whatever the JVM default zone is.
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm").also { it.timeZone = TimeZone.getTimeZone(ZONE) }

    fun calendar(data: CalendarData, name: String, visible: Boolean = true, type: Calendar.CalendarType = Calendar.CalendarType.LOCAL): Calendar {
        // Each calendar gets its own local-calendar account with the same name.
        val account = Account()
        account.accountType = Account.AccountType.LOCAL_CALENDAR
        account.name = name
        DatabaseAccess.getInstance().save(account)
        val calendar = Calendar()
        calendar.fkAccount = account.pk
        calendar.name = name
        calendar.calendarType = type
        // Visibility is expressed through downloadconfig; hidden calendars use the no-download,
        // invisible setting.
        calendar.downloadconfig = if (visible) Downloadconfig.DOWNLOAD_VISIBLE else Downloadconfig.NO_DOWNLOAD_INVISIBLE
        DatabaseAccess.getInstance().save(calendar)
        // CalendarData reloads its calendars so that later queries know the new one.
        data.loadCalendars()
        return calendar
    }

    /** Stores an event row as a sync would, without CalendarData. */
    fun event(calendar: Calendar, title: String, start: String, end: String, allDay: Boolean = false, recurrence: String? = null): Event {
        val e = Event()
        e.fkCalendar = calendar.pk
        e.title = title
        e.startTime = at(start)
        e.endTime = at(end)
        e.allday = allDay
        e.recurrence = recurrence
        DatabaseAccess.getInstance().save(e)
        return e
    }

    /** An exception row for the occurrence of the series at origStart. */
    fun exception(master: Event, origStart: String, start: String, end: String, deleted: Boolean): Event {
        val e = Event()
        e.fkCalendar = master.fkCalendar
        e.fkOrigEvent = master.pk
        // The " (changed)" suffix lets the tests tell an exception row apart from the series it
        // belongs to.
        e.title = master.title + " (changed)"
        e.origStartTime = at(origStart)
        e.startTime = at(start)
        e.endTime = at(end)
        e.deleted = deleted
        DatabaseAccess.getInstance().save(e)
        return e
    }
}
