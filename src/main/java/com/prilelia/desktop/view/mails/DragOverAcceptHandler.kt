/*
 * Makes a node accept drops by accepting every drag-over event in any transfer mode and then
 * consuming it. Events must be DragEvents, because handle casts them.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

internal class DragOverAcceptHandler<T: Event>: EventHandler<T> {

    companion object {
        val instance = DragOverAcceptHandler<Event>()
    }

    override fun handle(event: T) {
        (event as DragEvent).acceptTransferModes(*TransferMode.ANY)
        event.consume()
    }
}
