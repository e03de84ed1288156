package com.prilelia.desktop.view

import java.util.ResourceBundle
import javafx.event.EventHandler
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.input.DragEvent
import javafx.scene.layout.Pane
import javafx.scene.layout.Region
import javafx.scene.layout.StackPane

/**
 * Adds a drop zone overlay to a region.
 */
class DropTargetOverlay(node: Region, dragDropHandler: EventHandler<DragEvent>, private val resourceBundle: ResourceBundle) {

    /**
     * The caller's drop handler, exposed internally for the handlers registered below.
     */
    internal val dropHandler: EventHandler<DragEvent> = dragDropHandler

    val dropOverlay: StackPane

    init {
        dropOverlay = StackPane().apply {
            styleClass.add("droptarget")
            styleClass.add("drag-over")
            // The overlay is disabled; it only shows the drop hint.
            isDisable = true

            val label = Label(resourceBundle.getString("dropfileshere")).apply {
                styleClass.add("dropfileslabel")
            }
            StackPane.setAlignment(label, Pos.CENTER)
            children.add(label)
        }
        // All four drag events of the region are routed through these handlers, replacing any drag
        // handlers set on node before. Leaving the region removes the hint again.
        node.onDragEntered = RegionResizeHandler(this, node)
        node.onDragExited = EventHandler { (dropOverlay.parent as? Pane)?.children?.remove(dropOverlay) }
        node.onDragOver = DragAcceptHandler
        node.onDragDropped = DragEventForwarder(this)
    }

}
