/*
 * One flag, set by apply and cleared by reset, records whether apply has run since the last reset.
 */
package com.prilelia.desktop.view.mails

import javafx.scene.web.WebView

/**
 * Whether the shown message has been rendered in the web view since it was chosen.
 */
class RenderState {

    var rendered = false
        private set

    fun reset() {
        rendered = false
    }

    fun apply(webView: WebView) {
        rendered = true
    }
}
