package com.prilelia.desktop.controller.contacts

import javafx.scene.layout.Pane

/**
 * A part of the edit dialog, e.g. phone numbers.
 */
class EntrySection<T>(
  val pane: Pane,
  val onCreate: () -> Unit
)
