/*
 * While both dragStart and dragEnd are set, resizes the area and its inner text area from the
 * mouse's screen position. Min and max are set to the same value so layout cannot stretch or
 * shrink them. Width and height change only when changeWidth or changeHeight is set.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.geometry.Point2D
import javafx.scene.input.MouseEvent

internal class ResizeDragHandler<T : Event>(private val area: ResizableTextArea) : EventHandler<Event> {

    override fun handle(event: Event) {
        val mouseEvent = event as MouseEvent
        if (area.dragStart != null && area.dragEnd != null) {
            val currentMousePosition = Point2D(mouseEvent.screenX, mouseEvent.screenY)
            if (area.changeWidth) {
                // The width is dragEnd.x plus the mouse's movement since dragStart, with a floor
                // of 30. For example, dragEnd.x 200, dragStart.x 500 and a mouse at 450 give 150.
                area.textArea.minWidth = Math.max(30.0, area.dragEnd!!.x + currentMousePosition.x - area.dragStart!!.x)
                area.textArea.maxWidth = area.textArea.minWidth
                area.minWidth = area.textArea.minWidth
                area.maxWidth = area.textArea.maxWidth
            }
            if (area.changeHeight) {
                area.textArea.minHeight = Math.max(30.0, area.dragEnd!!.y + currentMousePosition.y - area.dragStart!!.y)
                area.textArea.maxHeight = area.textArea.minHeight
                area.minHeight = area.textArea.minHeight
                area.maxHeight = area.textArea.maxHeight
            }
        }
    }

}
