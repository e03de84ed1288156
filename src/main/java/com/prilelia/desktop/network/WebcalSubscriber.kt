/*
 * Downloads an .ics text and makes its events the only events of one calendar. sync turns a webcal
 * address into https, fetches it with the account's credentials, and takes the account's first
 * calendar or builds a new read-only local one. syncHolidays builds a public address from the
 * calendar's idurl instead. Both name the calendar from X-WR-CALNAME and pass the text to store.
 * store saves the calendar, rewrites its events and reminders in one transaction, then reloads the
 * calendar data. A download that gives no text changes nothing.
 */
package com.prilelia.desktop.network

import app.color.ColorUtils
import com.prilelia.android.ConvertTranslations
import com.prilelia.common.http.AuthHttpClient
import com.prilelia.desktop.model.db.Account
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.model.db.Reminder
import com.prilelia.desktop.persistency.CalendarData
import com.prilelia.desktop.persistency.DatabaseAccess
import com.prilelia.desktop.persistency.IcsConverter
import com.prilelia.desktop.persistency.IcsConverter.unfold
import java.net.URLEncoder

/**
 * Subscribed calendars (WebCal): the account's .ics file is downloaded and its events replace
 * those of the account's one read-only calendar, which is made on the first download and named
 * by the file's X-WR-CALNAME.
 */
object WebcalSubscriber {

    @JvmStatic
    fun sync(translations: ConvertTranslations?, calendarData: CalendarData, account: Account, interval: Calendar.SubscribeICSSyncInterval) {
        var url = account.url
        if (url.startsWith("webcal:")) {
            url = "https:" + url.substring(7)
        }
        val text = AuthHttpClient(url, account.isIgnoreSSLHostProblems, account.username ?: "", account.getPassword(ColorUtils()) ?: "").get() ?: return
        // A new calendar is not saved here; store saves it before its pk is used. Its color and
        // original color start equal, with fixed values.
        val calendar = calendarData.getCalendars(account).firstOrNull() ?: Calendar().apply {
            fkAccount = account.pk
            idurl = account.url
            calendarType = Calendar.CalendarType.LOCAL
            accesslevel = Calendar.Accesslevel.READ
            colorR = 0x8e
            colorG = 0x24
            colorB = 0xaa
            origColorR = colorR
            origColorG = colorG
            origColorB = colorB
        }
        // The first unfolded line starting with X-WR-CALNAME gives the text after its first colon.
        // Without such a line the current name stays, and a new calendar takes the account's name.
        calendar.name = unfold(text).firstOrNull { it.startsWith("X-WR-CALNAME:") }?.substringAfter(':') ?: calendar.name ?: account.name
        store(calendarData, calendar, text)
    }

    /**
     * A Google holiday calendar of the Holidays settings page (its id as idurl, such as
     * "german#holiday@group.v.calendar.google.com"), read from the calendar's public .ics address
     * and named by it.
     */
    @JvmStatic
    fun syncHolidays(calendarData: CalendarData, calendar: Calendar) {
        // The id is URL-encoded into the path, so its "#" and "@" become escapes and do not split
        // the address.
        val url = "https://calendar.google.com/calendar/ical/" + URLEncoder.encode(calendar.idurl, "UTF-8") + "/public/basic.ics"
        val text = AuthHttpClient(url, false, "", "").get() ?: return
        calendar.name = unfold(text).firstOrNull { it.startsWith("X-WR-CALNAME:") }?.substringAfter(':') ?: calendar.name
        store(calendarData, calendar, text)
    }

    /** The events of the .ics text replace those of the calendar. */
    private fun store(calendarData: CalendarData, calendar: Calendar, text: String) {
        // Reading happens before the transaction, so if it throws, nothing below runs and the
        // stored events stay as they are.
        val events = IcsConverter.readEvents(text, calendarData)
        DatabaseAccess.getInstance().save(calendar)
        DatabaseAccess.getInstance().runInTransaction(Runnable {
            // Reminders go first because their subquery finds the calendar's events, which would
            // already be gone if the events were deleted before them.
            DatabaseAccess.getInstance().deleteWhere("fkEvent IN (SELECT pk FROM Event WHERE fkCalendar=?)", Reminder::class.java, calendar.pk.toString())
            DatabaseAccess.getInstance().deleteWhere("fkCalendar=?", Event::class.java, calendar.pk.toString())
            val series = HashMap<String, Event>()
            // false sorts before true, so series masters (no origStartTime) come first and each
            // exception can find its master's pk in series. An exception whose master is not in
            // the file is skipped by the continue.
            for (event in events.sortedBy { it.origStartTime != null }) {
                event.fkCalendar = calendar.pk
                event.identifier = event.icaluid
                if (event.origStartTime != null) {
                    event.fkOrigEvent = series[event.icaluid]?.pk ?: continue
                    // An exception gets the master's uid plus its original start in milliseconds,
                    // e.g. "u1#1700000000000", so it stays distinct from the master and from other
                    // exceptions.
                    event.identifier = event.icaluid + "#" + event.origStartTime.time
                }
                // The first save gives the event the pk that its reminders refer to; the second
                // save stores hasReminders.
                DatabaseAccess.getInstance().save(event)
                event.get_cachedReminders()?.forEach {
                    it.fkEvent = event.pk
                    DatabaseAccess.getInstance().save(it)
                }
                event.hasReminders = !event.get_cachedReminders().isNullOrEmpty()
                DatabaseAccess.getInstance().save(event)
                // Masters without a uid are not recorded, so no exception can attach to them. A
                // later master with the same uid replaces the earlier one in the map.
                if (event.origStartTime == null && event.icaluid != null) {
                    series[event.icaluid] = event
                }
            }
        })
        // Runs after the transaction, so the calendar data picks up the new calendar and events.
        calendarData.loadCalendars()
    }
}
