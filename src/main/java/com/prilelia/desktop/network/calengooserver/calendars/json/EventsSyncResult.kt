package com.prilelia.desktop.network.calengooserver.calendars.json

/**
 * The answer to action=events: the events of one calendar (JSON).
 */
class EventsSyncResult(var events: List<LocalSyncEvent> = ArrayList())
