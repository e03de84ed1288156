package com.prilelia.desktop.view.templates

/**
 * Where the drag/drop is positioned.
 */
enum class DragDropGraphicPos {
  /**
   * It is not over another entry.
   */
  NONE,

  /** Above this cell. */
  ABOVE,

  /** Below this cell. */
  BELOW,

  /** Onto the cell. */
  ONTO,
}
