package com.prilelia.desktop.controller.contacts

import javafx.scene.control.Button
import javafx.scene.input.MouseEvent

/**
 * A tuple of two screen coordinates, taken from a mouse event or from the position of a button.
 */
class ScreenPoint {
  val screenX: Double
  val screenY: Double

  constructor(mouseEvent: MouseEvent) {
    screenX = mouseEvent.screenX
    screenY = mouseEvent.screenY
  }

  constructor(button: Button) {
    // Uses the button's top-left corner. localToScreen returns null while the button is not shown
    // in a window.
    val point = button.localToScreen(0.0, 0.0)
    screenX = point.x
    screenY = point.y
  }
}
