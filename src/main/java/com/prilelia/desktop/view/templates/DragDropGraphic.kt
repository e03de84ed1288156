/*
 * Shows a drop marker around a cell graphic by inline border styles; setting pos restyles it at
 * once.
 */
package com.prilelia.desktop.view.templates

import javafx.scene.Node
import javafx.scene.layout.StackPane

/**
 * Wraps the graphic of a tree cell and marks where a drop would go: a line above or below the
 * cell, or the cell itself.
 */
class DragDropGraphic(node: Node, pos: DragDropGraphicPos) : StackPane(node) {

    var pos: DragDropGraphicPos = pos
        set(value) {
            field = value
            update()
        }

    /**
     * Needed because the constructor stores the initial value without running the setter.
     */
    init {
        update()
    }

    private fun update() {
        style = when (pos) {
            // ABOVE draws a 2-pixel accent line on the top edge only, BELOW on the bottom edge
            // only, ONTO a 1-pixel accent frame all round, and NONE clears the inline style.
            DragDropGraphicPos.ABOVE -> "-fx-border-color: -fx-accent transparent transparent transparent; -fx-border-width: 2 0 0 0;"
            DragDropGraphicPos.BELOW -> "-fx-border-color: transparent transparent -fx-accent transparent; -fx-border-width: 0 0 2 0;"
            DragDropGraphicPos.ONTO -> "-fx-border-color: -fx-accent; -fx-border-width: 1;"
            DragDropGraphicPos.NONE -> ""
        }
    }
}
