package com.prilelia.desktop.view

import javafx.scene.control.TreeItem
import javafx.scene.control.TreeView
import javafx.scene.image.Image

abstract class DragDropTreeView<T>(root: TreeItem<T>? = null): TreeView<T>(root) {

    /**
     * Every subclass starts drags from the selected item and accepts copy or move on drag over.
     */
    init {
        onDragDetected = TreeDragStartHandler(this)
        onDragOver = AcceptCopyOrMoveHandler
    }

    /**
     * Creates the image shown while dragging the given object, with the desired pixel size.
     */
    abstract fun createDragImage(obj: T, width: Int, height: Int): Image

    /**
     * Text put on the drag clipboard as a plain string.
     */
    abstract fun createDragText(obj: T): String
}
