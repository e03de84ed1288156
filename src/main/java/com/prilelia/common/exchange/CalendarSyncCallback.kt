/*
 * A merge callback for Graph calendars that gives each new calendar the next colour of a fixed
 * palette. The counter array is shared with the caller, so the colours keep cycling across calls
 * and do not restart.
 */
package com.prilelia.common.exchange

import com.prilelia.common.sync.SyncCallback
import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.persistency.DatabaseAccess

/**
 * Merges the calendar list of a Graph account into its stored calendars, matched by server id: new
 * calendars are stored (coloured by their position) and collected in added, changed names and
 * access levels are taken over, calendars gone from the server are deleted with their events.
 */
class CalendarSyncCallback(private val counter: IntArray, private val sync: ExchangeCalendarSync, private val added: MutableList<Calendar>) :
    SyncCallback<Calendar, Calendar> {

    override fun add(received: Calendar) {
        received.fkAccount = sync.account.pk
        received.calendarType = Calendar.CalendarType.EXCHANGEEWS
        // The counter is read, then incremented, and wraps over the eight colours: a counter of 9
        // picks index 1.
        val color = COLORS[counter[0]++ % COLORS.size]
        // The red, green and blue bytes are split out of the colour; for example 0x3f51b5 gives
        // 0x3f, 0x51 and 0xb5.
        received.colorR = color shr 16 and 0xff
        received.colorG = color shr 8 and 0xff
        received.colorB = color and 0xff
        // The original colour starts out equal to the chosen one.
        received.origColorR = received.colorR
        received.origColorG = received.colorG
        received.origColorB = received.colorB
        DatabaseAccess.getInstance().save(received)
        added.add(received)
        // The calendars are reloaded after each addition.
        sync.calendarData.loadCalendars()
    }

    override fun update(received: Calendar, inDb: Calendar) {
        // Saves only when the name or the access level differs.
        if (received.name != inDb.name || received.accesslevel != inDb.accesslevel) {
            inDb.name = received.name
            inDb.accesslevel = received.accesslevel
            DatabaseAccess.getInstance().save(inDb)
        }
    }

    override fun delete(inDb: Calendar) {
        sync.calendarData.deleteCalendar(inDb)
    }

    override fun matches(received: Calendar, inDb: Calendar): Boolean = received.idurl == inDb.idurl

    companion object {
        private val COLORS = intArrayOf(0x3f51b5, 0x009688, 0xe67c73, 0xf6bf26, 0x8e24aa, 0x33b679, 0xf4511e, 0x039be5)
    }
}
