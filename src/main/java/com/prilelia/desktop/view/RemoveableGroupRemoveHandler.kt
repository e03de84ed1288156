/*
 * Handles a click on a row's close button by hiding the row, then giving its content to an
 * optional listener. The click is consumed so no parent handler sees it.
 */
package com.prilelia.desktop.view

import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.input.MouseEvent

/**
 * Close button handler of a removable row: the row is removed and the listener is told about
 * its content.
 */
open class RemoveableGroupRemoveHandler<T : Node>(
    private val row: RemoveableRow<T>,
    private val listener: RowRemovalListener<T>?,
    private val content: Node
) : EventHandler<MouseEvent> {

    @Suppress("UNCHECKED_CAST")
    override fun handle(event: MouseEvent) {
        // The row is marked deleted before the listener runs, so a listener reading isDeleted sees
        // true.
        row.remove()
        listener?.rowRemoved(content as T)
        event.consume()
    }
}

/**
 * The same handler on the close icon of a chip.
 */
class RemoveableGroupRemoveActionHandler<T : Node>(row: RemoveableRow<T>, listener: RowRemovalListener<T>?, content: Node) :
    RemoveableGroupRemoveHandler<T>(row, listener, content)
