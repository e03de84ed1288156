/*
 * Handles key presses in the filter field and consumes the event for the keys it acts on. Enter
 * selects the only remaining filtered item, and Down moves focus into the list and selects its
 * first row.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

internal class FilterFieldKeyHandler<T>(private val filterList: SearchableListView<T>) : EventHandler<Event> {

    override fun handle(event: Event) {
        val keyEvent = event as KeyEvent
        // Enter is ignored unless filtering has left exactly one item.
        if (keyEvent.code == KeyCode.ENTER && filterList.filteredList.size == 1) {
            filterList.notifySelected(filterList.filteredList.get(0))
            keyEvent.consume()
        }
        if (keyEvent.code == KeyCode.DOWN) {
            filterList.listView.requestFocus()
            filterList.listView.selectionModel.select(0)
            keyEvent.consume()
        }
    }

}
