/*
 * A mouse handler that ignores every event except secondary-button ones and passes those to
 * onSecondaryClick, which does nothing unless a subclass overrides it.
 */
package com.prilelia.desktop.foundation

import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

/**
 * Passes secondary (right) clicks to onSecondaryClick.
 */
open class MouseClickHandler : EventHandler<MouseEvent> {

    override fun handle(event: MouseEvent) {
        // Acts on every secondary-button event delivered to it, so if it is registered for
        // presses, releases and clicks it can run several times for a single click.
        if (event.button == MouseButton.SECONDARY) onSecondaryClick(event)
    }

    open fun onSecondaryClick(event: MouseEvent) {
    }
}
