/*
 * Helpers for conference rows: a click handler that opens an entry point's uri in the system
 * browser, and a label decorator that puts a small icon before the label.
 */
package com.prilelia.desktop.view.detail

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.model.oauth2.EventListEntry
import java.net.URI
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * Opens the uri of a conference entry point in the browser.
 */
internal class UriLinkHandler(private val entryPoint: EventListEntry.ConferenceData.EntryPoints) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        // A null uri makes the click do nothing.
        entryPoint.uri?.let { Browser.openURLWithSystemBrowser(URI.create(it)) }
    }
}

/**
 * The label with the icon loaded from the uri before it (the label alone without one).
 */
internal fun javafx.scene.control.Label.withIcon(iconUri: String?): javafx.scene.Node {
    if (iconUri.isNullOrBlank()) {
        return this
    }
    // The image loads in the background, scaled to fit 16×16 while keeping its ratio, so the row
    // appears before the icon arrives.
    val image = javafx.scene.image.ImageView(javafx.scene.image.Image(iconUri, 16.0, 16.0, true, true, true))
    return javafx.scene.layout.HBox(5.0, image, this).apply { alignment = javafx.geometry.Pos.CENTER_LEFT }
}
