/*
 * Subscribes only to the account's well-known calendar folder. On each folder event, it selects
 * the account's stored calendars whose idurl matches the event's folder id or parent folder id,
 * and passes them to the sync manager.
 */
package com.prilelia.desktop.controller

import com.prilelia.common.exchange.ExchangeCalendarSyncManager
import com.prilelia.desktop.view.modularlayout.ViewContext
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.notification.FolderEvent
import microsoft.exchange.webservices.data.property.complex.FolderId
import java.util.logging.Logger

/**
 * Push configuration for the calendar folders of an EWS calendar account: a change in a folder
 * downloads the changes of the calendar stored for it.
 */
class ExchangeCalendarFolderConfiguration(private val syncManager: ExchangeCalendarSyncManager, private val programSettings: ViewContext) :
    PushExchangeConfiguration {

    override fun getFolderIds(): MutableList<FolderId> = mutableListOf(FolderId(WellKnownFolderName.Calendar))

    override fun onFolderChanged(folderEvent: FolderEvent) {
        Logger.getGlobal().info("Exchange calendar changed")
        val calendars = programSettings.settings.getCalendars(syncManager.account).filter {
            // Matching the parent id also catches events on a folder that sits inside a stored
            // calendar.
            it.idurl == folderEvent.folderId.uniqueId || it.idurl == folderEvent.parentFolderId?.uniqueId
        }
        // An event for a folder that no stored calendar matches starts no sync.
        if (calendars.isNotEmpty()) {
            syncManager.onCalendarsReceived(calendars)
        }
    }
}
