/*
 * Applies topPadding as the top inset while the box has children and 0 when it is empty, leaving
 * the other insets unchanged.
 */
package com.prilelia.desktop.view

import javafx.collections.ListChangeListener
import javafx.geometry.Insets
import javafx.scene.Node
import javafx.scene.layout.VBox

class VBoxWithTopPadding(spacing: Double,
                         val topPadding: Double): VBox(spacing) {

    companion object {
        private fun updatePadding(padding: VBoxWithTopPadding, change: ListChangeListener.Change<out Node>) {
            if (padding.children.isEmpty()) {
                padding.padding = Insets(0.0, padding.padding.right, padding.padding.bottom, padding.padding.left)
            } else {
                padding.padding = Insets(padding.topPadding, padding.padding.right, padding.padding.bottom, padding.padding.left)
            }
        }
    }

    init {
        // The listener runs only on changes, so topPadding appears once the first child is added,
        // not at construction.
        children.addListener(ListChangeListener { c -> updatePadding(this, c) })
    }
}
