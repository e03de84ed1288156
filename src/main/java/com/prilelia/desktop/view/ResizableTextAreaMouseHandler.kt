/*
 * Starts a resize drag by storing the pointer's screen position in dragStart and the text area's
 * current width and height in dragEnd. The press is consumed so no parent handler sees it.
 */
package com.prilelia.desktop.view

import javafx.event.EventHandler
import javafx.geometry.Point2D
import javafx.scene.input.MouseEvent

/**
 * Starts a resize drag: remembers the pointer and the area's current size.
 */
internal class ResizableTextAreaMouseHandler(private val area: ResizableTextArea) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        area.dragStart = Point2D(event.screenX, event.screenY)
        area.dragEnd = Point2D(area.textArea.width, area.textArea.height)
        event.consume()
    }
}
