/*
 * One shared instance accepts both move and copy for every drag over its target; without
 * accepting, JavaFX would not deliver a drop there.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

internal object DragOverAcceptHandler2 : EventHandler<Event> {
    override fun handle(event: Event) {
        val dragEvent = event as DragEvent

        dragEvent.acceptTransferModes(TransferMode.MOVE, TransferMode.COPY)
        dragEvent.consume()
    }
}
