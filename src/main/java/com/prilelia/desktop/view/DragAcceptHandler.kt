/*
 * Accepts a drag over the handled node in every transfer mode, casting each event to DragEvent,
 * then consumes it.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

object DragAcceptHandler: EventHandler<Event> {
    override fun handle(t: Event?) {
        val event = t as DragEvent
        event.acceptTransferModes(*TransferMode.ANY)
        event.consume()
    }
}
