/*
 * Applies the same resize calculation as ResizeDragHandler from the current mouse position. It
 * then passes the text area's minimum width and height to the area's SizePersist, if one is set.
 * Nothing happens unless both dragStart and dragEnd are set.
 */
package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.geometry.Point2D
import javafx.scene.input.MouseEvent

internal class ResizePersistHandler<T : Event>(private val area: ResizableTextArea) : EventHandler<Event> {

    override fun handle(event: Event) {
        val mouseEvent = event as MouseEvent
        if (area.dragStart != null && area.dragEnd != null) {
            val currentMousePosition = Point2D(mouseEvent.screenX, mouseEvent.screenY)
            if (area.changeWidth) {
                area.textArea.minWidth = Math.max(30.0, area.dragEnd!!.x + currentMousePosition.x - area.dragStart!!.x)
                area.textArea.maxWidth = area.textArea.minWidth
                area.minWidth = area.textArea.minWidth
                area.maxWidth = area.textArea.maxWidth
            }
            if (area.changeHeight) {
                // For example, dragEnd.y 100, dragStart.y 400 and a mouse at 310 give 10, which
                // the floor raises to 30.
                area.textArea.minHeight = Math.max(30.0, area.dragEnd!!.y + currentMousePosition.y - area.dragStart!!.y)
                area.textArea.maxHeight = area.textArea.minHeight
                area.minHeight = area.textArea.minHeight
                area.maxHeight = area.textArea.maxHeight
            }
            // The stored values are the text area's current minimums, whether or not they changed
            // here. After the steps above they equal its maximums. With no SizePersist, nothing is
            // stored.
            val sizePersist: SizePersist? = area.sizePersist
            sizePersist?.setLocation(area.textArea.minWidth, area.textArea.minHeight)
        }
    }

}
