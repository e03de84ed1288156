/*
 * Shows a floating row of buttons at a point in a pane to choose move, copy (or single versus
 * recurring copy), or cancel, and tracks the shown row in the companion's menu field. show first
 * removes any previous row through hide, then builds the new one unmanaged and adds it to the
 * pane. Both companion functions are synchronized on the companion object. The instance side only
 * fills text with the color given at construction.
 */
package com.prilelia.desktop.view

import com.prilelia.desktop.foundation.DialogUtils
import com.prilelia.desktop.foundation.TextStyle2
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.control.Button
import javafx.scene.layout.Pane
import javafx.scene.text.Text

class DropMenu(color: Int) : TextStyle2 {
    private val textColor: Int = color

    companion object {
        @JvmStatic
        @Synchronized
        fun hide() {
            // menu is cleared only when the tracked box is still attached to a parent; a detached
            // box stays referenced.
            menu?.let {
                if(it.parent != null) {
                    (it.parent as Pane).children.remove(it)
                    menu = null
                }
            }
        }

        /**
         * In the shown code it is written only by show and hide, under the companion's lock.
         */
        internal var menu: MyUnmanagedHBox? = null

        /**
         * @param oncopyrecurring Shown if [showsCopyRecurrent].
         */
        @JvmStatic
        @Synchronized
        fun show(pane: Pane, x: Double, y: Double, bundle: ResourceBundle, onmove: EventHandler<ActionEvent>, oncopy: EventHandler<ActionEvent>, oncancel: EventHandler<ActionEvent>, showsCopyRecurrent: Boolean, oncopyrecurring: EventHandler<ActionEvent>) {
            DropMenu.hide()
            MyUnmanagedHBox(2.0).apply {
                menu = this

                // Unmanaged, so the parent's layout neither positions nor resizes it; relocate
                // below sets its place.
                isManaged = false
                style = "-fx-background-color: darkgray; -fx-background-radius: 3px; -fx-padding: 5px;"

                children.add(Button(bundle.getString("move")).apply {
                    onAction = onmove
                })
                // With recurring copy offered there are four buttons, otherwise three.
                if(showsCopyRecurrent) {
                    children.add(Button(bundle.getString("copysingle")).apply {
                        onAction = oncopy
                    })
                    children.add(Button(bundle.getString("copyrecurring")).apply {
                        onAction = oncopyrecurring
                    })
                } else {
                    children.add(Button(bundle.getString("copy")).apply {
                        onAction = oncopy
                    })
                }
                children.add(Button(bundle.getString("cancel")).apply {
                    onAction = oncancel

                    // Relocate the menu when the size is known.
                    layoutBoundsProperty().addListener(LayoutBoundsListener(this, showsCopyRecurrent, pane))
                })

                relocate(x, y)
                layoutX = x
                layoutY = y
                pane.children.add(this)
            }

        }
    }

    override fun applyStyle(text: Text) {
        text.fill = DialogUtils.toColor(textColor)
    }

}
