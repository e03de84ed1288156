/*
 * A single shared drag-over handler that accepts any drag as copy or move and consumes the event.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

internal object AcceptCopyOrMoveHandler : EventHandler<Event> {

    override fun handle(event: Event) {
        val event = event as DragEvent
        event.acceptTransferModes(*TransferMode.COPY_OR_MOVE)
        event.consume()
    }

}
