/*
 * On a mouse event, opens the provider's privacy address in the system browser; nothing opens when
 * the provider has none, and a malformed address makes URI.create throw.
 */
package com.prilelia.desktop.view.edit

import com.prilelia.desktop.controller.Browser
import com.prilelia.desktop.model.json.AvailableLocationServicesItem
import java.net.URI
import javafx.event.EventHandler
import javafx.scene.input.MouseEvent

/**
 * Opens the privacy policy of the location search provider.
 */
class PrivacyLinkHandler(private val dialog: LocationSearchDialog, private val provider: AvailableLocationServicesItem.Provider) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        provider.privacyUrl?.let { Browser.openURLWithSystemBrowser(URI.create(it)) }
    }
}
