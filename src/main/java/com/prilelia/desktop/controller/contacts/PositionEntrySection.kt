package com.prilelia.desktop.controller.contacts

import javafx.scene.layout.Pane

/**
 * A part of the edit dialog, e.g. phone numbers, with the ability to be created,
 * taking a location into account.
 */
internal class PositionEntrySection<T>(
  val pane: Pane,
  val onCreate: (ScreenPoint) -> Unit
)
