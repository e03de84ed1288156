/*
 * These are the two types a drag-and-drop handler needs from its tree: stateOf() answers, per
 * cell, which of three drop positions are allowed, and drop() carries out a drop at the chosen
 * position.
 */
package com.prilelia.desktop.view.templates

import javafx.scene.control.TreeCell
import javafx.scene.input.DragEvent

/**
 * Where the dragged entry may be dropped relative to a cell.
 */
class DropState(val canDropAbove: Boolean, val canDropBelow: Boolean, val canDropOnto: Boolean)

/**
 * The tree behind a DragDropHandler: which drops a cell allows and what a drop does.
 */
interface DragDropDataSource<T> {
    fun stateOf(cell: TreeCell<T>): DropState

    fun drop(pos: DragDropGraphicPos, event: DragEvent)
}
