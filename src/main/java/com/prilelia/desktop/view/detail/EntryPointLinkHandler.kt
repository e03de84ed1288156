/*
 * Handles a click on an entry point's type label: it opens the entry point's URI in the system
 * browser, then expands the conference item and rebuilds it later on the JavaFX thread.
 */
package com.prilelia.desktop.view.detail

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.model.oauth2.EventListEntry
import java.net.URI
import javafx.application.Platform
import javafx.event.Event
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

internal class EntryPointLinkHandler(private val points: EventListEntry.ConferenceData.EntryPoints, private val item: ConferenceDetailViewItem) : EventHandler<Event> {
    override fun handle(event: Event) {
        event as MouseEvent
        event.consume()
        // If uri is malformed, URI.create throws before the item is expanded.
        Browser.openURLWithSystemBrowser(URI.create(points.uri))

        item.collapsed = false
        Platform.runLater { rebuild(item) }
    }

    companion object {
        private fun rebuild(item: ConferenceDetailViewItem) {
            item.buildContent()
        }
    }
}
