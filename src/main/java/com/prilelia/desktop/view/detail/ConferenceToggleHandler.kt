/*
 * Handles a click on the conference header by flipping the item's collapsed flag and rebuilding
 * its rows later on the JavaFX thread.
 */
package com.prilelia.desktop.view.detail

import javafx.application.Platform
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class ConferenceToggleHandler(private val item: ConferenceDetailViewItem) : EventHandler<Event> {
    override fun handle(event: Event) {
        event as MouseEvent
        item.collapsed = !item.collapsed
        event.consume()

        // Deferring the rebuild lets the current click finish dispatching before the header that
        // received it is replaced.
        Platform.runLater { rebuild(item) }
    }

    companion object {
        private fun rebuild(item: ConferenceDetailViewItem) {
            item.buildContent()
        }
    }
}
