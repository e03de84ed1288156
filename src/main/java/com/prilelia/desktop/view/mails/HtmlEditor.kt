/*
 * Declares the operations of an HTML editor shown in a JavaFX WebView: preparing HTML, inserting
 * and tagging links, and installing a script bridge.
 */
package com.prilelia.desktop.view.mails

import javafx.scene.web.WebView
import org.jsoup.nodes.Document

interface HtmlEditor {

    var executeInWebView: WebScriptBridge

    fun prepareHtml(html: String?, webView: WebView): String?

    fun insertLink(selectedText: String)

    fun setCancelLoadOnChange(cancelLoadOnChanged: Boolean)

    fun getRemoveFontSizeScript() : String

    fun assignLinkIds(doc: Document)

    fun installJavaBridge(webview: WebView)

}
