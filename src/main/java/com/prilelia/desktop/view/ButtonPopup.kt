/*
 * Each press builds a new popover and a new node from the factory, so content is never reused
 * between showings; the constructor replaces any action the button already had.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import javafx.scene.Node
import javafx.scene.control.Button

/**
 * Shows the node the factory builds in a popover below the button whenever it is pressed.
 */
class ButtonPopup(private val button: Button, private val contentFactory: () -> Node) {
    init {
        button.setOnAction {
            val popOver = DialogUtils.createPopOver()
            popOver.contentNode = contentFactory()
            popOver.show(button)
        }
    }
}
