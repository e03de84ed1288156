package com.prilelia.common.exchange

import com.prilelia.desktop.model.db.Calendar
import com.prilelia.desktop.model.db.Event
import com.prilelia.desktop.network.SyncListener
import com.prilelia.notshared.ProgramSettings

/**
 * The calendar sync of an Exchange account (EWS or Graph), as the sync controller drives it.
 */
interface ExchangeSyncCallback {
    /** A whole sync: the calendar list, local changes up, then the calendars' events down. */
    fun prepareSync(syncProgressView: SyncListener, programSettings: ProgramSettings)

    /** Uploads the account's changed events; those sent are added to list when it is given. */
    fun onEventsReceived(programSettings: ProgramSettings, list: MutableList<Event>?)

    /** Downloads the changes of the given calendars. */
    fun onCalendarsReceived(changedCalendars: List<Calendar>)
}
