/*
 * Handles key presses in a task's text field. Enter asks the edit view for another task row and
 * consumes the event, so the field does nothing else with that key. Every other key passes through
 * untouched.
 */
package com.prilelia.desktop.view.edit

import javafx.event.EventHandler
import javafx.scene.input.KeyCode
import javafx.scene.input.KeyEvent

/**
 * Enter in the text of an event task adds the next task row and moves the focus there.
 */
class TaskKeyHandler(private val view: EditView) : EventHandler<KeyEvent> {
    override fun handle(event: KeyEvent) {
        if (event.code == KeyCode.ENTER) {
            view.addTaskRow(true)
            event.consume()
        }
    }
}
