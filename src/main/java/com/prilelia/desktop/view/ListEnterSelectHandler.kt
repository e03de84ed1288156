/*
 * Reports the list's selected item to the owning SearchableListView when Enter is pressed, and
 * consumes the event. Other keys, and Enter with nothing selected, pass through untouched.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

internal class ListEnterSelectHandler<T>(private val filterList: SearchableListView<T>) : EventHandler<Event> {

    override fun handle(event: Event) {
        // Only KeyEvents may reach this handler; any other event makes the cast throw
        // ClassCastException.
        val keyEvent = event as KeyEvent
        val selectedItem = filterList.listView.selectionModel.selectedItem
        if (keyEvent.code == KeyCode.ENTER && selectedItem != null) {
            filterList.notifySelected(selectedItem)
            keyEvent.consume()
        }
    }

}
