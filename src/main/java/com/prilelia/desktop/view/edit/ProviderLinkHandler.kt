/*
 * On a mouse event, opens the provider's web address in the system browser; with no address
 * nothing opens, and a malformed one makes URI.create throw.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.model.json.AvailableLocationServicesItem
import java.net.URI
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * Opens the web page of the location search provider.
 */
class ProviderLinkHandler(private val provider: AvailableLocationServicesItem.Provider) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        provider.url?.let { Browser.openURLWithSystemBrowser(URI.create(it)) }
    }
}
