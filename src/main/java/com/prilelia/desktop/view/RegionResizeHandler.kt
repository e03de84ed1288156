package com.prilelia.desktop.view

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.layout.Pane
import javafx.scene.layout.Region

/**
 * Sizes the drop overlay of the <code>DropTargetOverlay</code> like the
 * given <code>Region</code> and adds it to the region's parent pane.
 */
internal class RegionResizeHandler<T : Event>(
    private val holder: DropTargetOverlay,
    private val region: Region
) : EventHandler<T> {

    /**
     * Copies the region's size at the moment the event fires. The region's parent must be a Pane,
     * or the cast throws ClassCastException.
     */
    override fun handle(event: T) {
        holder.dropOverlay.prefWidth = region.width
        holder.dropOverlay.prefHeight = region.height
        (region.parent as Pane).children.add(holder.dropOverlay)
    }

}
