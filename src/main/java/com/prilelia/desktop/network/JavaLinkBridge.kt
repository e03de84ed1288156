/*
 * Forwards link clicks from a web page to the callback given to the bridge.
 */
package com.prilelia.desktop.network

import java.util.ResourceBundle
import javafx.application.Platform
import javafx.scene.web.WebView

/**
 * The object a web view's page reaches as window.javalink: a click on a link of the page hands the
 * link's id to the callback on the FX thread.
 */
class JavaLinkBridge(private val webView: WebView, private val bundle: ResourceBundle, private val onLinkClicked: (String) -> Unit) {

    fun clickedOnLink(id: String) {
        // The callback is queued with Platform.runLater and runs after this call returns.
        Platform.runLater { onLinkClicked(id) }
    }
}
