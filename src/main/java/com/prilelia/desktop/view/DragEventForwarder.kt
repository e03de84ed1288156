/*
 * Passes each drag event to the target overlay's drop handler, then consumes it so no other
 * handler up the chain receives it.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.DragEvent

class DragEventForwarder<T: Event> constructor(private val target: DropTargetOverlay) : EventHandler<T> {
    override fun handle(t: T) {
            val event = t as DragEvent
            target.dropHandler.handle(event)
            event.consume()
    }

}
