/*
 * A mouse handler for a MailLabelsBox: a primary click opens its label chooser, a secondary click
 * is consumed so it goes no further, and other buttons pass through.
 */
package com.prilelia.desktop.view.mails

import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseButton
import javafx.scene.input.MouseEvent

internal class MailLabelsClickHandler(
    private val labelsBox: MailLabelsBox
) : EventHandler<Event> {

    override fun handle(event: Event) {
        // The cast fails for events that are not mouse events.
        event as MouseEvent

        when (event.button) {
            MouseButton.PRIMARY -> {
                labelsBox.showLabelMenu()
                event.consume()
            }

            MouseButton.SECONDARY -> {
                // Swallow secondary clicks
                event.consume()
            }

            else -> {
                // Do nothing for unsupported buttons
            }
        }
    }
}
