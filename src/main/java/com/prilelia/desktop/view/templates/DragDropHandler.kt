/*
 * Attaches drag handlers to one tree cell and tracks where a drag sits relative to it. Drag-over
 * asks the data source what the cell allows and picks a position, drag exit resets it, and a drop
 * hands the last position to the data source. The position is copied onto the graphic created by
 * the latest wrapNode call, so the cell's content must be wrapped for the indicator to show.
 */
package com.prilelia.desktop.view.templates

import javafx.scene.Node
import javafx.scene.control.TreeCell
import javafx.scene.input.DragEvent
import javafx.scene.input.TransferMode

/**
 * Class that enables drag / drop for a tree view.
 */
class DragDropHandler<T>(
  treeCell: TreeCell<T>,
  dataSource: DragDropDataSource<T>,
) {
  /**
   * Where it is positioned related to the cell.
   */
  private var pos = DragDropGraphicPos.NONE

  /**
   * The graphic that should be modified, when drag / drop is modified.
   */
  private var graphic: DragDropGraphic? = null

  private fun updatePos(value: DragDropGraphicPos) {
    pos = value
    // Only the most recently wrapped graphic is kept in sync.
    graphic?.pos = value
  }

  fun wrapNode(node: Node?): Node? {
    if (node == null) {
      return null
    }

    // The new graphic starts at the current position, so rewrapping during a drag keeps the
    // indicator.
    val g = DragDropGraphic(node, pos)
    graphic = g
    return g
  }

  private fun handleDragOver(
    dataSource: DragDropDataSource<T>,
    cell: TreeCell<T>,
    handler: DragDropHandler<T>,
    event: DragEvent,
  ) {
    val state = dataSource.stateOf(cell)
    // When no insertion is allowed, only a drop onto the cell or a refusal remains.
    if (!state.canDropAbove && !state.canDropBelow) {
      // It's not allowed to insert any object. Just allow a drop on.
      if (state.canDropOnto) {
        event.acceptTransferModes(*TransferMode.COPY_OR_MOVE)
        handler.updatePos(DragDropGraphicPos.ONTO)
        return
      } else {
        event.acceptTransferModes(*TransferMode.NONE)
        return
      }
    }

    // It's allowed to insert.
    event.acceptTransferModes(*TransferMode.COPY_OR_MOVE)

    if (state.canDropOnto) {
      // With onto allowed, the cell is split into thirds. For a height of 30, y 5 gives ABOVE, y
      // 25 gives BELOW and y 15 gives ONTO, and ONTO is also used when above or below is not
      // allowed.
      if (event.y < cell.height / 3.0 && state.canDropAbove) {
        handler.updatePos(DragDropGraphicPos.ABOVE)
        return
      } else if (event.y > 2 * (cell.height / 3.0) && state.canDropBelow) {
        handler.updatePos(DragDropGraphicPos.BELOW)
        return
      } else {
        handler.updatePos(DragDropGraphicPos.ONTO)
        return
      }
    } else {
      // Without onto, the cell is split in half. If neither branch applies, for example y 20 of 30
      // with below not allowed, the position keeps its previous value.
      if (event.y < cell.height / 2.0 && state.canDropAbove) {
        handler.updatePos(DragDropGraphicPos.ABOVE)
        return
      } else if (state.canDropBelow) {
        handler.updatePos(DragDropGraphicPos.BELOW)
        return
      }
    }
  }

  private fun handleDragExit(
    handler: DragDropHandler<T>,
    event: DragEvent,
  ) {
    handler.updatePos(DragDropGraphicPos.NONE)
  }

  private fun handleDragDrop(
    dataSource: DragDropDataSource<T>,
    handler: DragDropHandler<T>,
    dragEvent: DragEvent,
  ) {
    // The drop uses whatever position the last drag-over left.
    dataSource.drop(handler.pos, dragEvent)
  }

  init {
    treeCell.setOnDragOver {
      handleDragOver(dataSource, treeCell, this, it)
    }
    treeCell.setOnDragExited {
      handleDragExit(this, it)
    }
    treeCell.setOnDragDropped {
      handleDragDrop(dataSource, this, it)
    }
  }
}
