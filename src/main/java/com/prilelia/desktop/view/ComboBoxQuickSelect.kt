/*
 * Keeps the typed prefix and the time of the last key between events; each KEY_TYPED event extends
 * or restarts the prefix and selects the first matching item.
 */
package com.prilelia.desktop.view

import javafx.scene.control.ComboBox
import javafx.scene.input.KeyEvent
import javafx.stage.Window

/**
 * Typing while a combo box has the focus selects the first item whose text starts with the typed
 * letters.
 */
class ComboBoxQuickSelect<T>(comboBox: ComboBox<T>, textOf: (T) -> String, window: Window?) {
    private var typed = ""
    private var lastKeyTime = 0L

    init {
        comboBox.addEventHandler(KeyEvent.KEY_TYPED) { event ->
            val now = System.currentTimeMillis()
            // A pause of a second starts a new search.
            typed = if (now - lastKeyTime > 1000) event.character else typed + event.character
            lastKeyTime = now
            // Matching ignores case, and when nothing matches the selection stays as it was;
            // typing b then e quickly searches for be.
            comboBox.items.firstOrNull { textOf(it).startsWith(typed, ignoreCase = true) }?.let {
                comboBox.selectionModel.select(it)
            }
        }
    }
}
