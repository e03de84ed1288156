package com.prilelia.desktop.network.calengooserver.calendars.json

/**
 * The answer to action=calendars: the calendars of the local sync account (JSON).
 */
class CalendarsSyncResult(var calendars: MutableList<LocalSyncCalendar> = ArrayList())
