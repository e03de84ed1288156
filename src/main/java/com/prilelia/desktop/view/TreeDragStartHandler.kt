/*
 * Starts a copy-only drag from the tree's selected item, using the view's own drag image and text.
 */
package com.prilelia.desktop.view

import javafx.event.EventHandler
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.input.TransferMode

internal class TreeDragStartHandler<T>(private val view: DragDropTreeView<T>): EventHandler<MouseEvent> {

    override fun handle(event: MouseEvent) {
        // Read before clearing, since clearSelection leaves selectedItem null.
        val selected = view.selectionModel.selectedItem.value
        // remove selection
        view.selectionModel.clearSelection()
        val db = view.startDragAndDrop(TransferMode.COPY)
        // The drag image is requested at 100 by 50 pixels.
        db.dragView = view.createDragImage(selected, 100, 50)
        val cc = ClipboardContent()
        cc.putString(view.createDragText(selected))
        db.setContent(cc)
        event.consume()
    }

}
