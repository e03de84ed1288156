/*
 * Mouse click handler that clears the owning time popup's combo box value and then hides the
 * popup.
 */
package com.prilelia.desktop.view.edit

import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class ClearAndHideHandler(private val owner: NoTimePopupContent): EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        owner.comboBox.value = null
        owner.hide()
    }

}
