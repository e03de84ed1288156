/*
 * Removes a shared calendar entry when the event fires. It drops the entry's email address from
 * the shared resources, removes the item from the shared-calendar list view, then refreshes the
 * list.
 */
package com.prilelia.desktop.controller

import com.prilelia.desktop.foundation.DateUtils
import javafx.event.Event
import javafx.event.EventHandler

internal class RemoveSharedCalendarHandler<T : Event>(private val sharedResources: ExchangeSharedResources, private val calendarItem: DateUtils) : EventHandler<Event> {
    override fun handle(event: Event?) {
        sharedResources.emailAddresses.remove(calendarItem.emailAddress())
        sharedResources.listViewSharedCalendars.items.remove(calendarItem)
        sharedResources.refreshList()
    }

}
