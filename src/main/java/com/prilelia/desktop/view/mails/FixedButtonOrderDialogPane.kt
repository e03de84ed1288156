/*
 * Sets the button bar's order to BUTTON_ORDER_NONE so buttons keep their insertion order. A bar
 * that is not a ButtonBar is returned unchanged.
 */
package com.prilelia.desktop.view.mails

import javafx.scene.Node
import javafx.scene.control.ButtonBar
import javafx.scene.control.DialogPane

/**
 * A dialog pane that shows its buttons in the order they were added, whatever the platform's
 * button order.
 */
class FixedButtonOrderDialogPane : DialogPane() {
    override fun createButtonBar(): Node {
        val bar = super.createButtonBar()
        (bar as? ButtonBar)?.buttonOrder = ButtonBar.BUTTON_ORDER_NONE
        return bar
    }
}
