/*
 * On a click in the list, reports the list's selected item to the owning SearchableListView.
 * Clicks that leave nothing selected do nothing.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler

internal class ListClickSelectHandler<T>(private val filterList: SearchableListView<T>) : EventHandler<Event> {

    override fun handle(event: Event?) {
        val selectedItem = filterList.listView.selectionModel.selectedItem
        selectedItem?.let {
            filterList.notifySelected(it)
        }
    }

}
