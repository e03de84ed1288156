/*
 * Handles a bounds change by sizing the one DropMenu.menu from its CSS, then shifting it left or
 * up so that it ends at the pane's edge.
 */
package com.prilelia.desktop.view

import javafx.beans.value.ChangeListener
import javafx.beans.value.ObservableValue
import javafx.geometry.Bounds
import javafx.scene.control.Button
import javafx.scene.layout.Pane

/**
 * Once the drop menu knows its size, moves it back inside the pane where it would stick out.
 */
internal class LayoutBoundsListener(
    private val button: Button,
    private val showsCopyRecurrent: Boolean,
    private val pane: Pane
) : ChangeListener<Bounds> {
    override fun changed(observable: ObservableValue<out Bounds>?, oldValue: Bounds?, newValue: Bounds?) {
        // Nothing to place while DropMenu.menu is null.
        val menu = DropMenu.menu ?: return
        // CSS and autosize run first so width and height are real before the overflow tests.
        menu.applyCss()
        menu.autosize()
        if (menu.layoutX + menu.width > pane.width) {
            // Clamped at 0: a menu 300 wide in a 200-wide pane goes to x 0 and still reaches past
            // the right edge.
            menu.layoutX = Math.max(0.0, pane.width - menu.width)
        }
        if (menu.layoutY + menu.height > pane.height) {
            menu.layoutY = Math.max(0.0, pane.height - menu.height)
        }
    }
}
