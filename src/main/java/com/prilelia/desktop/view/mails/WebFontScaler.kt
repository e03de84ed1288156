/*
 * Applies the stored composer font scale to the editor's embedded WebView on each redraw.
 */
package com.prilelia.desktop.view.mails

import com.prilelia.desktop.persistency.PropertyUtils
import com.prilelia.desktop.persistency.Redrawable

import javafx.scene.web.WebView

class WebFontScaler internal constructor(private val composerView: MailComposerView) : Redrawable {

    override fun redraw() {
        val webView: WebView = composerView.htmlEditor.lookup("WebView") as WebView
        val scale: Int = PropertyUtils.getIntegerProperty("emailfontscalecomposer", 100)
        // The property is a percentage: the default 100 gives a factor of 1.0, and 125 gives 1.25.
        val factor: Double = scale.toDouble() / 100.0
        webView.fontScale = factor
    }
}
