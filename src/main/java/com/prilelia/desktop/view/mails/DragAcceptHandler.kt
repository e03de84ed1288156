/*
 * Accepts every drag transfer mode for each event it handles, and offers one shared instance for
 * reuse.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

/**
 * Eventhandler to accept dragged transfer modes.
 */
internal class DragAcceptHandler<T : Event?> : EventHandler<T> {
    override fun handle(event: T) {
        // Only DragEvent is supported; other event types throw ClassCastException.
        val dragEvent: DragEvent = event as DragEvent
        dragEvent.acceptTransferModes(*TransferMode.ANY)
        // Consuming the event stops it from reaching further handlers.
        dragEvent.consume()
    }

    companion object {
        val acceptAllHandler: DragAcceptHandler<Event?> = DragAcceptHandler()

    }
}
