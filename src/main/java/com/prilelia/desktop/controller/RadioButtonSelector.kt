package com.prilelia.desktop.controller

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.control.RadioButton

/**
 * Select a radio button.
 *
 * @property button RadioButton to change.
 */
internal class RadioButtonSelector<T : Event>(private val button: RadioButton) : EventHandler<T> {

    override fun handle(event: T?) {
        // The event is ignored; this only selects and never deselects the button.
        this.button.isSelected = true
    }

}
