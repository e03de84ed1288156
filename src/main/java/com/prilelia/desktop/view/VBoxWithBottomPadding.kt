/*
 * Keeps the bottom padding at 5 while there are children and at 0 when empty, recomputed on each
 * children change.
 */
package com.prilelia.desktop.view

import javafx.collections.ListChangeListener
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.layout.VBox

class VBoxWithBottomPadding(space: Double): VBox(space) {

    companion object {
        private fun updatePadding(padding: VBoxWithBottomPadding, change: ListChangeListener.Change<out Node>) {
            // Insets take top, right, bottom, left, so the other three sides stay as they were.
            padding.padding = Insets(padding.padding.top, padding.padding.right, if (padding.children.isEmpty()) 0.0 else 5.0, padding.padding.left)
        }

    }

    init {
        children.addListener(ListChangeListener { c -> updatePadding(this, c) })
    }
}
